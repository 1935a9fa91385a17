package com.bytedance.bytehouse.sql

import com.bytedance.bytehouse.commons.DataTypeAdapter

/**
 * A column's ClickHouse data type and the constraint tokens it was declared with; rendered as SQL
 * it is the type, wrapped in Nullable unless the column is NOT NULL.
 */
final case class ColumnDefinition(dataType: String, constraintTokens: Seq[String], nullable: Boolean) {
  override def toString: String = if (nullable) s"Nullable($dataType)" else dataType
}

object ColumnDefinition {

  /**
   * Adapts the source data type, e.g. MySQL "varchar(64)" to ClickHouse "String". The column is
   * nullable unless its tokens say NOT NULL; null tokens count as none.
   */
  def apply(dataType: String, constraintTokens: Seq[String])(
    implicit dataTypeAdapter: DataTypeAdapter[String, String]): ColumnDefinition = {
    val tokens = Option(constraintTokens).getOrElse(Seq.empty)
    ColumnDefinition(dataTypeAdapter.adapt(dataType), tokens, nullable = !containsPhrase(tokens, "NOT NULL"))
  }

  /** Whether the tokens hold the words of `phrase` in a row, in any letter case. */
  private[sql] def containsPhrase(tokens: Seq[String], phrase: String): Boolean =
    tokens.map(_.toUpperCase).mkString(" ", " ", " ").contains(s" $phrase ")
}
