/*
 * Builds the query that reads a table's UUID, keys and CREATE statement from system.tables. The
 * SELECT lists TableDdlFields in their order, so a reader can take the columns by that position.
 */
package com.bytedance.bytehouse.ce

import com.bytedance.bytehouse.commons._

object CeSqlUtils {

  /** The columns of system.tables that sqlGetTableDefinition reads, in this order. */
  final val TableDdlFields: Seq[String] =
    Seq("uuid", "partition_key", "sorting_key", "primary_key", "sampling_key", "create_table_query")

  def sqlGetTableDefinition(dbName: String, tableName: String): String = {
    // Blank names are rejected before any SQL is built, so no query is made with an empty WHERE
    // value.
    require(dbName.nonBlank, "Missing database name (non-blank)")
    require(tableName.nonBlank, "Missing table name (non-blank)")
    s"SELECT ${TableDdlFields.mkString(", ")} FROM system.tables " +
      s"WHERE database = ${dbName.singleQuoted} AND name = ${tableName.singleQuoted}"
  }
}
