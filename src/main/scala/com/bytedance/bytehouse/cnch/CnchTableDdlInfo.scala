package com.bytedance.bytehouse.cnch

import com.bytedance.bytehouse.commons._

import java.util.Optional

/**
 * The keys of a CNCH table, read from its `SHOW CREATE TABLE` text: the expressions of the
 * PARTITION BY, CLUSTER BY, PRIMARY KEY, ORDER BY and UNIQUE KEY clauses after ENGINE, and the
 * columns each names. An absent clause gives "" and no columns; the primary key, absent, is the
 * sorting key.
 *
 * CLUSTER BY takes columns, `CLUSTER BY (a, b) INTO 8 BUCKETS`, or an explicit expression,
 * `CLUSTER BY EXPRESSION cityHash64(a) % 8 INTO 8 BUCKETS`.
 */
final case class CnchTableDdlInfo(ddl: String) {
  import CnchTableDdlInfo._

  private val clauses: String = {
    val flattened = Option(ddl).getOrElse("").flattenToSingleLine
    EnginePattern.findFirstMatchIn(flattened).map(m => flattened.substring(m.start)).getOrElse(flattened)
  }

  val exprPartitionBy: String = clauseOf("PARTITION BY")

  val exprOrderBy: String = clauseOf("ORDER BY")

  val exprPrimaryKey: String = Some(clauseOf("PRIMARY KEY")).filter(_.nonEmpty).getOrElse(exprOrderBy)

  val exprUniqueKey: String = clauseOf("UNIQUE KEY")

  val (exprClusterBy: String, isClusterByExplicitExpression: Boolean, numBuckets: Int) =
    clauseOf("CLUSTER BY") match {
      case ClusterByPattern(explicit, expr, buckets) => (expr, explicit != null, buckets.toInt)
      case expr => (expr, false, 0)
    }

  val colNamesPartitionBy: Seq[String] = columnNamesIn(exprPartitionBy)

  val colNamesOrderBy: Seq[String] = columnNamesIn(exprOrderBy)

  val colNamesPrimaryKey: Seq[String] = columnNamesIn(exprPrimaryKey)

  val colNamesUniqueKey: Seq[String] = columnNamesIn(exprUniqueKey)

  val colNamesClusterBy: Seq[String] = columnNamesIn(exprClusterBy)

  /** The partition columns joined by ", ", if any. */
  def optionalColNamesPartitionBy(): Optional[String] =
    Optional.ofNullable(Some(colNamesPartitionBy).filter(_.nonEmpty).map(_.mkString(", ")).orNull)

  def optionalExprPartitionBy(): Optional[String] =
    Optional.ofNullable(Some(exprPartitionBy).filter(_.nonEmpty).orNull)

  /** The text after `keyword` up to the next clause keyword or the end. */
  private def clauseOf(keyword: String): String =
    s"""(?i)\\b${keyword.replace(" ", "\\s+")}\\s+(.+?)\\s*(?=\\b(?:$ClauseKeywords)\\b|$$)""".r
      .findFirstMatchIn(clauses).map(_.group(1)).getOrElse("")
}

object CnchTableDdlInfo {

  private val EnginePattern = """(?i)\bENGINE\s*=""".r

  private val ClauseKeywords =
    Seq("PARTITION BY", "CLUSTER BY", "PRIMARY KEY", "ORDER BY", "UNIQUE KEY", "SAMPLE BY", "TTL", "SETTINGS", "COMMENT")
      .map(_.replace(" ", "\\s+")).mkString("|")

  private val ClusterByPattern = """(?i)(EXPRESSION\s+)?(.+?)\s+INTO\s+(\d+)\s+BUCKETS""".r

  /** A back-quoted name, or a bare name not called as a function; string literals are skipped. */
  private val ColumnNamePattern = """`([^`]+)`|\b([A-Za-z_]\w*)\b(?!\s*\()""".r

  private def columnNamesIn(expr: String): Seq[String] =
    ColumnNamePattern.findAllMatchIn(expr.replaceAll("'[^']*'", "''"))
      .map(m => Option(m.group(1)).getOrElse(m.group(2)))
      .toList.distinct
}
