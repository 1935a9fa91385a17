package com.bytedance.bytehouse.sql

/** The key constraints a column definition declares inline. */
final case class KeyConstraints(isPrimaryKey: Boolean)

object KeyConstraints {

  /** The type jsqlparser gives a table-level PRIMARY KEY index. */
  final val PrimaryKey = "PRIMARY KEY"

  /** Reads the constraint tokens of a column definition, e.g. ["NOT", "NULL", "PRIMARY", "KEY"]. */
  def apply(constraintTokens: Seq[String]): KeyConstraints =
    KeyConstraints(isPrimaryKey = ColumnDefinition.containsPhrase(constraintTokens, PrimaryKey))
}
