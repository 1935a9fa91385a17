package com.bytedance.bytehouse.clickhouse

import com.bytedance.bytehouse.clickhouse.UniqueKeyTableSqlUtils.DeleteFlagColumn
import com.bytedance.bytehouse.cnch.CnchSqlUtils

/**
 * Partial upserts into a table with a UNIQUE KEY and enable_unique_partial_update = 1: a row
 * updates only the columns its update-columns value names, comma-separated.
 */
object ClickhouseUpsertPartialSqlUtils {

  /** The column that names the columns a row updates, bound after the fields. */
  final val UpdateColumnsColumn = "_update_columns_"

  /** An INSERT of the fields, the update columns and the delete flag. */
  def sqlUpsertPartial(
    tableName: String,
    fieldNames: Array[String],
    insertOrIgnore: Boolean,
    settings: TraversableOnce[ClickHouseSetting[_]]): String =
    CnchSqlUtils.sqlInsertWithSettings(
      tableName, fieldNames ++ Seq(UpdateColumnsColumn, DeleteFlagColumn), insertOrIgnore, settings)
}
