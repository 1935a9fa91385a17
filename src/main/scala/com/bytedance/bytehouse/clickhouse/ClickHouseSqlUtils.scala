/*
 * Builds ClickHouse SQL text as plain strings and pulls clause payloads back out of existing DDL
 * with regular expressions. Builders check their name arguments with require, pass identifiers
 * through backQuotedIfNot or backQuoted, and leave out optional clauses: either they skip empty
 * Options or they call blankLinesRemoved so clauses that render empty drop out. CREATE TABLE
 * output comes from implSqlCreateTable, with the engine clause supplied by an implicit
 * TableEngineType. The capture helpers all go through captureRegexPayload, which returns an empty
 * string when nothing matches. Writer statements use positional "?" placeholders that callers bind
 * in the order the fields are given.
 */
package com.bytedance.bytehouse.clickhouse

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils._
import com.bytedance.bytehouse.commons._
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.table.SqlUtilsBase
import com.bytedance.bytehouse.table.TableSchema.{BasicTableSchema, BasicTableSchemaOps}

import scala.util.matching.Regex

/** Utilities for handling ClickHouse SQL. */
object ClickHouseSqlUtils extends SqlUtilsBase {

  def sqlDropTable(clusterName: String, dbName: String, tableName: String): String = {
    require(clusterName.nonBlank, "Missing cluster name (non-blank)")
    require(dbName.nonBlank, "Missing database name (non-blank)")
    require(tableName.nonBlank, "Missing table name (non-blank)")
    // SYNC is appended so the drop statement is issued in its synchronous form; the blank checks
    // above reject the call with an IllegalArgumentException before any SQL text is built.
    s"""DROP TABLE ${dbName.backQuotedIfNot}.${tableName.backQuotedIfNot}
       |ON CLUSTER ${clusterName.backQuotedIfNot} SYNC""".stripMargin
  }

  def sqlDropTableIfExists(clusterName: String, dbName: String, tableName: String): String = {
    require(clusterName.nonBlank, "Missing cluster name (non-blank)")
    require(dbName.nonBlank, "Missing database name (non-blank)")
    require(tableName.nonBlank, "Missing table name (non-blank)")
    // Same text as sqlDropTable, but with IF EXISTS.
    s"""DROP TABLE IF EXISTS ${dbName.backQuotedIfNot}.${tableName.backQuotedIfNot}
       |ON CLUSTER ${clusterName.backQuotedIfNot} SYNC""".stripMargin
  }

  /**
   * The setting renders itself through toSqlString; nothing is checked or quoted here.
   */
  def sqlSet[T](setting: ClickHouseSetting[T]): String = s"""SET ${setting.toSqlString}"""

  def sqlShowTables(dbName: String): String = {
    require(dbName.nonBlank)
    s"""SHOW TABLES FROM ${dbName.backQuotedIfNot}"""
  }

  /** Truncate local table or distributed table on specific cluster
   *
   * {{{TRUNCATE TABLE [db.]name [ON CLUSTER cluster]}}}
   * {{{TRUNCATE TABLE db.name_local ON CLUSTER cluster}}}
   */
  def sqlTruncateTable(dbName: String, tableName: String): String = {
    require(dbName.nonBlank, "Missing database name (non-blank)")
    require(tableName.nonBlank, "Missing table name (non-blank)")
    // This overload has no ON CLUSTER clause, so the statement applies only to the table on the
    // server that runs it.
    s"""TRUNCATE TABLE ${dbName.backQuotedIfNot}.${tableName.backQuotedIfNot}"""
  }

  /** Truncate local table or distributed table on specific cluster
   *
   * {{{TRUNCATE TABLE [db.]name [ON CLUSTER cluster]}}}
   * {{{TRUNCATE TABLE db.name_local ON CLUSTER cluster}}}
   */
  def sqlTruncateTable(clusterName: String, dbName: String, tableName: String): String = {
    require(clusterName.nonBlank, "Missing cluster name (non-blank)")
    require(dbName.nonBlank, "Missing database name (non-blank)")
    require(tableName.nonBlank, "Missing table name (non-blank)")
    s"""TRUNCATE TABLE ${dbName.backQuotedIfNot}.${tableName.backQuotedIfNot}
       |ON CLUSTER ${clusterName.backQuotedIfNot}""".stripMargin
  }

  def sqlSelect(
      dbName: String,
      tableName: String,
      columnNamesIncluded: Seq[String],
      filterCondition: Option[String],
      querySettings: Option[String]): String = {

    val fieldExpr =
      // Names are trimmed before quoting, so " id " becomes id passed through backQuotedIfNot; an
      // empty list selects every column with "*".
      if (columnNamesIncluded.isEmpty) "*" else columnNamesIncluded.map(_.trim.backQuotedIfNot).mkString(", ")

    // A WHERE or SETTINGS clause is appended only when its Option holds non-blank text. For
    // example, filterCondition Some("x > 1") with querySettings None gives "... FROM db.t WHERE x
    // > 1".
    s"SELECT $fieldExpr FROM ${dbName.backQuotedIfNot}.${tableName.backQuotedIfNot}" +
      filterCondition.filter(_.nonBlank).map(" WHERE " + _).getOrElse("") +
      querySettings.filter(_.nonBlank).map(" SETTINGS " + _).getOrElse("")
  }

  def sqlCountDistinctShards(clusterName: String): String = {
    require(clusterName.nonBlank, "Missing cluster name (non-blank)")
    // The cluster name is single-quoted as a string literal, and the template is piped through
    // this object's own compact override, so the result is one normalized line.
    s"""SELECT count(DISTINCT shard_num) as shard_count
       |FROM system.clusters
       |WHERE cluster = ${clusterName.singleQuoted}
       |GROUP BY cluster
       |""".stripMargin |> compact
  }

  /** Replace the table name in CREATE TABLE DDL with the given name, dropping its UUID and UNIQUE KEY clauses */
  def replaceTableDdl(ddl: String, newTableName: String): String =
    // The CREATE TABLE target name is replaced first, and the assertion fails if that replacement
    // changed nothing. Only then is the first UUID '...' literal (with one trailing whitespace
    // character) removed, and after that the first UNIQUE KEY clause.
    ddl.replaceFirst("""(?i)(?<=CREATE\sTABLE\s)([0-9a-zA-Z_\-\s.`]+\.[0-9a-zA-Z_\-\s.`]+)(?i)(?=\s[UUID])""", newTableName)
      .tap(it => assert(it != ddl))
      .replaceFirst("""UUID\s+'[a-zA-Z0-9_\-]+'\s""", "")
      .replaceFirst(UniqueKeyPattern, "")

  /**
   * Matches UNIQUE KEY followed by one of three forms: a bare word not followed by "(", a
   * back-quoted name, or a parenthesised list (optionally prefixed by a word) of words, one-level
   * calls or back-quoted names. For example "UNIQUE KEY (id, sipHash64(name))" captures "(id,
   * sipHash64(name))".
   */
  private final val UniqueKeyPattern: String =
    """UNIQUE\s+KEY\s+(\w+\b(?!\()|`[^`]+`|(?:\w+)?\((?:\w+(?:\([^)]+\))?|`[^`]+`)(?:\s*,\s*(?:\w+(?:\([^)]+\))?|`[^`]+`))*\))"""

  /**
   * The surrounding ".*" lets the single capture group match anywhere, because the Regex extractor
   * used in captureRegexPayload must match the whole string.
   */
  private final val CaptureUniqueKeyPattern = s""".*$UniqueKeyPattern.*""".r

  /**
   * Returns the captured UNIQUE KEY expression, or "" when the DDL has none.
   */
  def captureUniqueKey(ddl: String): String = captureRegexPayload(ddl, CaptureUniqueKeyPattern)

  /** Returns `numBuckets` clause in DDL, if applicable. */
  def resolvedNumBuckets(numBuckets: Int): Option[Int] =
    // Non-positive counts mean no bucketing: 0 gives None and 8 gives Some(8).
    Option(numBuckets).filter(_ > 0)

  /** Returns `bucketKey` clause in DDL, if applicable. */
  def resolvedBucketKey(colNamesClusterBy: String): Option[String] =
    // Empty or null input gives None. Otherwise the variables found by
    // ClickHouseExpr.extractVariables are joined with ", ".
    Option(colNamesClusterBy)
      .filter(_.nonEmpty)
      .map(ClickHouseExpr.extractVariables)
      .map(_.mkString(", "))

  /** Returns `bucketKey` value in DDL, if applicable. */
  def resolvedBucketKeyExpression(isClusterByExplicitExpression: Boolean, exprClusterBy: String): Option[String] =
    // With an implicit expression the value is wrapped in sipHash64 by getBucketExpression; with
    // an explicit one it is returned as is. Either way, empty or null input gives None.
    if (!isClusterByExplicitExpression) getBucketExpression(exprClusterBy)
    else {
      Option(exprClusterBy).filter(_.nonEmpty)
      // `CLUSTER BY Expression` should be directly resolved to `BUCKET BY Expression` without modification
    }

  /** Define the hash function for internal bucketing.
   *
   *  Returns `exprClusterBy` with `sipHash64` applied.
   */
  def getBucketExpression(exprClusterBy: String): Option[String] = {
    Option(exprClusterBy)
      .filter(_.nonEmpty)
      .map {
        // An input already in parentheses is not wrapped twice: "(a, b)" becomes "sipHash64(a, b)"
        // and "a" becomes "sipHash64(a)".
        case it if it.startsWith("(") && it.endsWith(")") => s"sipHash64$it"
        case it => s"sipHash64($it)"
      }
  }

  /** Returns the variables of the sharding key of a Distributed engine in DDL, if applicable */
  def resolvedShardingKey(ddl: String): Option[String] = {
    // An empty capture means no sharding key, and so does an empty variable list after extraction;
    // in both cases the result is None.
    Option(captureRegexPayload(ddl, CaptureShardingKeyPattern))
      .filter(_.nonEmpty)
      .map(ClickHouseExpr.extractVariables)
      .filter(_.nonEmpty)
      .map(_.mkString(", "))
  }

  /** Returns the sharding key expression of a Distributed engine in DDL, if applicable */
  def resolvedShardingExpression(ddl: String): Option[String] = {
    // Returns the fourth Distributed argument exactly as captured, without extracting variables.
    Option(captureRegexPayload(ddl, CaptureShardingKeyPattern))
      .filter(_.nonEmpty)
  }

  /**
   * Matches a case-insensitive ENGINE = Distributed( with three comma-free arguments, and captures
   * the fourth. For "Distributed(c, db, t, sipHash64(`c_str`))" the capture is
   * "sipHash64(`c_str`)"; for a bare "rand()" the first alternative matches.
   */
  private final val ShardingKeyPattern: String =
    """(?i)ENGINE\s*=\s*Distributed\([^,]+,\s*[^,]+,\s*[^,]+,\s*(\w+\([^)]*\)|\([^)]*\)|\w+|`[^`]+`|(?:\w+)?\((?:\w+(?:\([^\)]+\))?|`[^`]+`)(?:\s*,\s*(?:\w+(?:\([^\)]+\))?|`[^`]+`))*\))\)"""

  /**
   * Wrapped in ".*" so the whole-string match in captureRegexPayload can find the clause anywhere
   * in the flattened DDL.
   */
  private final val CaptureShardingKeyPattern =
    s""".*$ShardingKeyPattern.*""".r

  def captureSettingsPayload(ddl: String): String =
    // Returns everything after the last "SETTINGS " in the flattened DDL, or "" if there is none.
    captureRegexPayload(ddl, CaptureSettingsPattern)

  def capturePartialUpdateMode(ddl: String): Option[Int] = {
    // Only the digits 0 and 1 are accepted, so toInt cannot fail: "enable_unique_partial_update =
    // 1" gives Some(1), and an absent setting gives None.
    CapturePartialUpdateModePattern.findFirstMatchIn(ddl).map(_.group(1).toInt)
  }

  /**
   * The greedy leading ".*" makes the capture begin after the last occurrence of "SETTINGS ", and
   * it runs to the end of the input.
   */
  private final val CaptureSettingsPattern =
    """^.*SETTINGS (.*)$""".r

  private final val CapturePartialUpdateModePattern =
    """enable_unique_partial_update\s*=\s*([01])""".r

  /**
   * The DDL is flattened to one line first, because "." does not match line breaks. A non-matching
   * string throws a MatchError, which Try turns into "", so callers test for emptiness rather than
   * catching errors.
   */
  private def captureRegexPayload(ddl: String, regex: Regex): String = {
    scala.util.Try(ddl.flattenToSingleLine match {
      case regex(payload) => payload
    }).getOrElse("")
  }

  def captureCommonTableMode(ddl: String): Option[Int] = {
    // Same scheme as capturePartialUpdateMode: Some(0) or Some(1), or None when the setting is
    // absent.
    CaptureCommonTableModePattern.findFirstMatchIn(ddl).map(_.group(1).toInt)
  }

  private final val CaptureCommonTableModePattern =
    """enable_common_table_mode\s*=\s*([01])""".r

 /**
  * Generates DDL such as
  * {{{
  * CREATE TABLE `db_pqfozinking2w`.`bmutil_48ac27f1` ON CLUSTER `default` (
  *   `c_str` Nullable(String) DEFAULT 'default' CODEC(LZ4),
  *   `c_bool` Nullable(UInt8) MATERIALIZED 0 CODEC(LZ4),
  *   `c_decimal` Nullable(Decimal(38, 10)) ALIAS 0 CODEC(LZ4)
  * ) ENGINE = Distributed(`default`, `db_pqfozinking2w`, `test_tab_local`, sipHash64(`c_str`))
  * SETTINGS index_granularity = 555
  * COMMENT 'ByteHouse Spark Integration: table auto created by unit test'
  * }}}
   *
   * @param clusterName
   *   Cluster of the `ON CLUSTER` clause; required unless the engine is `CnchMergeTree`.
  */
  def sqlCreateTable(
      dbName: String,
      tableName: String,
      schema: BasicTableSchema,
      clusterName: Option[String] = None,
      clauseSettings: CreateTableClauseSettings = CreateTableClauseSettings.default,
  )(implicit engine: TableEngineType): String = {
    // Defaults to the plain CREATE TABLE keyword; the engine is resolved from the implicit scope.
    implSqlCreateTable("CREATE TABLE")(dbName, tableName, schema, clusterName, clauseSettings)
  }

  /** @see [[sqlCreateTable]] */
  def sqlCreateTableIfNotExists(
      dbName: String,
      tableName: String,
      schema: BasicTableSchema,
      clusterName: Option[String] = None,
      clauseSettings: CreateTableClauseSettings = CreateTableClauseSettings.default,
  )(implicit engine: TableEngineType): String = {
    // Differs from sqlCreateTable only in the keyword passed on.
    implSqlCreateTable("CREATE TABLE IF NOT EXISTS")(dbName, tableName, schema, clusterName, clauseSettings)
  }

  /**
   * Each engine supplies only its argument text in setting; toClause adds the "ENGINE = " prefix,
   * and implSqlCreateTable places that clause in the DDL.
   */
  sealed trait TableEngineType {
    def setting: String
    final def toClause: String = s"ENGINE = $setting"
  }
  object TableEngineTypes {
    /**
     * The ZooKeeper path is built from the database and table names; {shard} and {replica} stay as
     * literal braces, since the s-interpolator only expands "$" references.
     */
    final case class HaUniqueMergeTree(dbName: String, tableName: String) extends TableEngineType {
      override lazy val setting: String = {
        s"HaUniqueMergeTree('/clickhouse/$dbName/$tableName/{shard}', '{replica}')"
      }
    }
    final case class CnchS3(
        tableSchema: BasicTableSchema,
        s3Url: String,
        s3Ak: String,
        s3Sk: String,
        s3FileFormat: String,
        s3FileCompression: String,
    ) extends TableEngineType {
      /**
       * All six values are single-quoted, including the schema string and the credentials, in the
       * order URL, schema, format, compression, access key, secret key. Each value sits on its own
       * line, indented two spaces, inside "CnchS3(" and ")".
       */
      override lazy val setting: String = {
        val schema = tableSchema.map { case (n, t) => s"${n.backQuotedIfNot} $t" }.mkString(", ")
        Seq(s3Url, schema, s3FileFormat, s3FileCompression, s3Ak, s3Sk)
          .map(_.singleQuoted)
          .mkString(s"CnchS3(\n${CnchS3.indent}", s",\n${CnchS3.indent}", s"\n)")
      }
    }
    object CnchS3 {
      private val indent = Seq.fill(2)(" ").mkString
    }
    final case class DistributedTable(clusterName: String, dbName: String, localTableName: String, shardingKey: String = "rand()")
        extends TableEngineType {
      /**
       * The cluster, database and local table are quoted as string literals, but the sharding key
       * is inserted as a raw expression, so a default gives "Distributed('c', 'db', 't', rand())".
       */
      override lazy val setting: String = Seq(clusterName.singleQuoted, dbName.singleQuoted, localTableName.singleQuoted, shardingKey)
        .mkString("Distributed(", ", ", ")")
    }
    case object CnchMergeTree extends TableEngineType {
      /**
       * This is the only engine that implSqlCreateTable builds without an ON CLUSTER clause.
       */
      override lazy val setting: String = "CnchMergeTree()"
    }
  }

  private def implSqlCreateTable(keyword: String)(
      dbName: String,
      tableName: String,
      schema: BasicTableSchema,
      clusterName: Option[String],
      clauseSettings: CreateTableClauseSettings,
  )(implicit engine: TableEngineType): String = {
    // The table name must not be blank and the schema must not be empty; the database name is not
    // checked here.
    require(tableName.nonBlank)
    require(schema.nonEmpty)

    val onClusterClause: String =
      // For any engine other than CnchMergeTree, clusterName.get throws if no cluster was given.
      if (engine == TableEngineTypes.CnchMergeTree) ""
      else s"ON CLUSTER `${clusterName.get}`"

    // Guards that only the two public wrappers' keywords reach the template.
    assert(keyword.startsWith("CREATE TABLE"))
    // The template starts with a newline and may render empty lines for empty settings clauses;
    // blankLinesRemoved strips both, so columns are indented two spaces and separated by ",\n".
    s"""
       |${keyword} ${dbName.backQuotedIfNot}.${tableName.backQuotedIfNot} $onClusterClause (
       |${schema.toSqlColumns.toSeq.withIndent(2).mkString(",\n")}
       |)
       |${engine.toClause}
       |${clauseSettings.toClauses(schema)}""".stripMargin.blankLinesRemoved
  }

  def sqlDescribeTable(tableName: String): String = {
    require(tableName.nonBlank, "Missing table name")
    // This form names no database, so the table is resolved against the session's current
    // database.
    s"DESCRIBE TABLE ${tableName.backQuotedIfNot}"
  }

  def sqlDescribeTable(dbName: String, tableName: String): String = {
    require(dbName.nonBlank, "Missing database name")
    require(tableName.nonBlank, "Missing table name")
    s"DESCRIBE TABLE ${dbName.backQuotedIfNot}.${tableName.backQuotedIfNot}"
  }

  override def compact(sql: String): String = {
    // After the base compaction, any spacing around the engine name is normalised: "engine  =
    // MergeTree (" becomes "ENGINE = MergeTree(". Only the word ENGINE is matched
    // case-insensitively.
    super.compact(sql)
      .replaceAll("""(?i)\bENGINE\b(?-i)\s*=\s*(\w+)\s*\(""", "ENGINE = $1(")
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // System Tables
  ////////////////////////////////////////////////////////////////////////////////////////////////

  def sqlSelect(
      fieldNames: Array[String] = Array.empty,
  )(
      dbName: String,
      tableName: String,
      where: WhereClauseSetting = WhereClauseSetting.Nil,
      limit: LimitClauseSetting = LimitClauseSetting.Nil,
      offset: OffsetClauseSetting = OffsetClauseSetting.Nil,
  ): String = {
    // Unlike the first sqlSelect, the names here are quoted with backQuoted, and each field name
    // must be non-blank.
    require(dbName.nonBlank)
    require(tableName.nonBlank)

    val fieldsStr = if (fieldNames.nonEmpty) {
      require(fieldNames.forall(_.nonBlank))
      prepareSqlColumnName(fieldNames).colNames
    } else "*"

    // WHERE, LIMIT and OFFSET clauses that render empty leave blank lines, which blankLinesRemoved
    // drops.
    s"""SELECT $fieldsStr
       |FROM ${dbName.backQuoted}.${tableName.backQuoted}
       |${where.toClause}
       |${limit.toClause}
       |${offset.toClause}""".stripMargin.blankLinesRemoved
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // CnchTable
  ////////////////////////////////////////////////////////////////////////////////////////////////

  /** Generates `SELECT` statement with specified settings
   *
   * {{{
   * SELECT f1, f2
   * FROM tableName
   * WHERE condition
   * SETTINGS settings
   * }}}
   *
   * @param settings SettingsClauseSetting
   * @return generated SQL string
   */
  def sqlSelectWithSettings(
      tableName: String,
      fieldNames: Array[String],
      filterCondition: Option[String],
      settings: SettingsClauseSetting,
  ): String = {
    // Uses the three-argument sqlSelect inherited from SqlUtilsBase, appends the settings clause
    // on a new line, then flattens the result to one line.
    s"""${sqlSelect(tableName, fieldNames, filterCondition)}
       |${settings.toClause}""".stripMargin.flattenToSingleLine
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Writer
  ////////////////////////////////////////////////////////////////////////////////////////////////

  final case class PreparedColumnNames(colNames: String, placeholders: String)

  /**
   * Both strings have one entry per field, in the same order: ["a", "b"] gives the names a and b
   * (each through backQuotedIfNot) and the placeholders "?, ?".
   */
  def prepareSqlColumnName(fields: Array[String]): PreparedColumnNames = PreparedColumnNames(
    // for all scenes, column names and update fields should be backquoted if not
    fields.map(_.backQuotedIfNot).mkString(", "),
    Seq.fill(fields.length)("?").mkString(", "))

  // Count all rows of table
  def sqlCountRows(table: String): String = {
    // No blank check is made here; the table name goes straight through backQuoted.
    s"""SELECT COUNT(*) AS total FROM ${table.backQuoted}"""
  }

  /** Generates native SQL string for INSERT */
  def sqlInsert(tableName: String, fieldNames: Array[String]): String = {
    require(tableName.nonBlank)
    require(fieldNames.nonEmpty && fieldNames.forall(_.nonBlank))
    // Destructures the prepared pair, so names and placeholders are guaranteed to match in count.
    val PreparedColumnNames(colNames, placeholders) = prepareSqlColumnName(fieldNames)
    s"INSERT INTO ${tableName.backQuoted} ($colNames) VALUES ($placeholders)"
  }

  /** Generates native SQL string for INSERT with specified settings
   * {{{
   * INSERT INTO tableName (f1, f2)
   * SETTINGS settings
   * FORMAT Values (?, ?)
   * }}}
   *
   * @param settings insert settings
   **/
  def sqlInsertWithSettings(
      tableName: String,
      fieldNames: Array[String],
      settings: TraversableOnce[ClickHouseSetting[_]]): String = {
    require(tableName.nonBlank)
    require(fieldNames.nonEmpty && fieldNames.forall(_.nonBlank))
    val PreparedColumnNames(colNames, placeholders) = prepareSqlColumnName(fieldNames)
    // With no settings, the output is the same as sqlInsert. Otherwise SETTINGS goes between the
    // column list and FORMAT Values, and the settings are joined with ", ".
    if (settings.isEmpty) {
      s"INSERT INTO ${tableName.backQuoted} ($colNames) VALUES ($placeholders)"
    } else {
      s"INSERT INTO ${tableName.backQuoted} ($colNames) " +
      s"SETTINGS ${settings.map(setting => setting.toSqlString).mkString(", ")} " +
      s"FORMAT Values ($placeholders)"
    }
  }

  /** Generates native SQL string for SELECT with given primary key order
   * {{{
   * SELECT f1, f2
   * FROM tableName
   * WHERE p2=? AND p1=? AND p3=?
   * ORDER BY p2, p1, p3
   * }}}
   */
  def sqlLookupWithSettings(
      tableName: String,
      fieldNames: Array[String],
      keyNames: Array[String],
      settings: TraversableOnce[ClickHouseSetting[_]]): String =
    // Wraps the raw settings in a SettingsClauseSetting and delegates to the overload below.
    sqlLookupWithSettings(tableName, fieldNames, keyNames, new SettingsClauseSetting(settings))

  /** Generates native SQL string for SELECT with given primary key order
   * {{{
   * SELECT f1, f2
   * FROM tableName
   * WHERE p2=? AND p1=? AND p3=?
   * ORDER BY p2, p1, p3
   * }}}
   */
  def sqlLookupWithSettings(
      tableName: String,
      fieldNames: Array[String],
      keyNames: Array[String],
      settings: SettingsClauseSetting,
  ): String = {
    // The key-ordered SELECT comes from the inherited sqlLookup; the settings are appended and the
    // result is flattened to one line.
    s"""${sqlLookup(tableName, fieldNames, keyNames)}
       |${settings.toClause}""".stripMargin.flattenToSingleLine
  }

  /** Generates native SQL string for ALTER DELETE */
  def sqlDelete(table: String, predicateFields: Array[String]): String = {
    require(table.nonBlank)
    require(predicateFields.nonEmpty && predicateFields.forall(_.nonBlank))

    // Each predicate is one equality with a placeholder, joined by AND: ["id", "ts"] gives id=?
    // AND ts=?, with each name passed through backQuoted.
    val predicates = predicateFields.map(_.backQuoted + "=?").mkString(" AND ")

    s"ALTER TABLE ${table.backQuoted} DELETE WHERE $predicates"
  }

  /**
   * Generates native SQL string for ALTER UPDATE
   */
  def sqlUpdate(table: String, updateFields: Array[String], predicateFields: Array[String]): String = {
    require(table.nonBlank)
    require(updateFields.nonEmpty && updateFields.forall(_.trim.nonBlank))
    require(predicateFields.nonEmpty && predicateFields.forall(_.trim.nonBlank))

    // The placeholders are positional, so callers bind all update values first and then the
    // predicate values, each in array order.
    val updates = updateFields.map(_.backQuoted + "=?").mkString(", ")
    val predicates = predicateFields.map(_.backQuoted + "=?").mkString(" AND ")

    s"ALTER TABLE ${table.backQuoted} UPDATE $updates WHERE $predicates"
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Table Schema Evolution
  ////////////////////////////////////////////////////////////////////////////////////////////////

  def sqlGetColumnIndex(dbName: String, tableName: String, columnName: String): String = {
    require(dbName.nonBlank, "Database name should not be blank")
    require(tableName.nonBlank, "Table name should not be blank")
    require(columnName.nonBlank, "Column name should not be blank")
    // The conditions carry their own leading AND because WhereClauseSetting.of is given them as
    // separate strings; the query reads the column's position from system.columns.
    sqlSelect(Array("position"))(
      "system",
      "columns",
      where = WhereClauseSetting.of(Seq(
        "database = " + dbName.singleQuoted,
        "AND table = " + tableName.singleQuoted,
        "AND name = " + columnName.singleQuoted,
      ))
    )
  }

  def sqlAlterTable(dbName: String, tableName: String, manipulation: String): String =
    // The manipulation text is appended as given, with no check or quoting.
    s"ALTER TABLE ${dbName.backQuotedIfNot}.${tableName.backQuotedIfNot} $manipulation"

  def sqlAddColumn(dbName: String, tableName: String, colName: String, colType: String, position: String = ""): String = {
    // trim drops the trailing space left by an empty position, so ("c", "Int32") gives ADD COLUMN
    // c Int32, with c passed through backQuotedIfNot.
    sqlAlterTable(dbName, tableName, s"ADD COLUMN ${colName.backQuotedIfNot} $colType $position".trim)
  }

  def sqlDropColumnIfExists(dbName: String, tableName: String, colName: String): String = {
    // IF EXISTS lets the statement run against a table that lacks the column.
    sqlAlterTable(dbName, tableName, s"DROP COLUMN IF EXISTS ${colName.backQuotedIfNot}")
  }

  def sqlRenameColumn(dbName: String, tableName: String, oldColName: String, newColName: String): String = {
    // Both the old and the new column name are passed through backQuotedIfNot.
    sqlAlterTable(dbName, tableName, s"RENAME COLUMN ${oldColName.backQuotedIfNot} TO ${newColName.backQuotedIfNot}")
  }

  def sqlModifyColumn(dbName: String, tableName: String, colName: String, colDef: String, position: String = ""): String = {
    // colDef is inserted raw, so it may hold a full definition; as in sqlAddColumn, an empty
    // position is trimmed away.
    sqlAlterTable(dbName, tableName, s"MODIFY COLUMN ${colName.backQuotedIfNot} $colDef $position".trim)
  }

}
