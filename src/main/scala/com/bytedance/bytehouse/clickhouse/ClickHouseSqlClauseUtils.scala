package com.bytedance.bytehouse.clickhouse

import com.bytedance.bytehouse.table.TableSchema.BasicTableSchema

/** The optional clauses of the statements ClickHouseSqlUtils builds; an unset clause renders as "". */
object ClickHouseSqlClauseUtils {

  /** One key column stands bare, several go in parentheses: `a` or (`a`, `b`). */
  private def keyExpression(colNames: Seq[String]): Option[String] = colNames match {
    case Seq() => None
    case Seq(colName) => Some(colName)
    case _ => Some(colNames.mkString("(", ", ", ")"))
  }

  /** Without columns it orders by the default, tuple(), which a MergeTree table needs at least. */
  final case class OrderByClauseSetting(colNames: Seq[String], default: Option[String] = Some("tuple()")) {
    def toClause: String = keyExpression(colNames).orElse(default).map("ORDER BY " + _).getOrElse("")
  }

  object OrderByClauseSetting {
    /** No ORDER BY clause at all, as for a Distributed table. */
    val NilWithoutDefault: OrderByClauseSetting = OrderByClauseSetting(Seq.empty, default = None)
  }

  final case class UniqueKeyClauseSetting(colNames: Seq[String]) {
    def toClause: String = keyExpression(colNames).map("UNIQUE KEY " + _).getOrElse("")
  }

  /** The clauses after ENGINE in a CREATE TABLE, one a line. */
  final case class CreateTableClauseSettings(
    orderBy: OrderByClauseSetting = OrderByClauseSetting(Seq.empty),
    uniqueKey: UniqueKeyClauseSetting = UniqueKeyClauseSetting(Seq.empty),
  ) {
    /** The clauses are given whole; the schema of the table they are for is not read. */
    def toClauses(schema: BasicTableSchema): String =
      Seq(orderBy.toClause, uniqueKey.toClause).filter(_.nonEmpty).mkString("\n")
  }

  object CreateTableClauseSettings {
    val default: CreateTableClauseSettings = CreateTableClauseSettings()
  }

  /** Conditions joined by spaces, so each one after the first brings its own AND or OR. */
  final case class WhereClauseSetting(conditions: Seq[String]) {
    def toClause: String = if (conditions.isEmpty) "" else conditions.mkString("WHERE ", " ", "")
  }

  object WhereClauseSetting {
    val Nil: WhereClauseSetting = WhereClauseSetting(Seq.empty)

    def of(conditions: Seq[String]): WhereClauseSetting = WhereClauseSetting(conditions)
  }

  final case class LimitClauseSetting(limit: Option[Long]) {
    def toClause: String = limit.map(n => s"LIMIT $n").getOrElse("")
  }

  object LimitClauseSetting {
    val Nil: LimitClauseSetting = LimitClauseSetting(None)
  }

  final case class OffsetClauseSetting(offset: Option[Long]) {
    def toClause: String = offset.map(n => s"OFFSET $n").getOrElse("")
  }

  object OffsetClauseSetting {
    val Nil: OffsetClauseSetting = OffsetClauseSetting(None)
  }

  /** The SETTINGS clause of a query, in the order the settings are given. */
  final class SettingsClauseSetting(settings: TraversableOnce[ClickHouseSetting[_]]) extends Serializable {

    private val settingList: List[ClickHouseSetting[_]] = settings.toList

    def ++(more: TraversableOnce[ClickHouseSetting[_]]): SettingsClauseSetting =
      new SettingsClauseSetting(settingList ++ more)

    def toClause: String =
      if (settingList.isEmpty) "" else settingList.map(_.toSqlString).mkString("SETTINGS ", ", ", "")
  }

  object SettingsClauseSetting {
    def of(settings: ClickHouseSetting[_]*): SettingsClauseSetting = new SettingsClauseSetting(settings)
  }
}
