package com.bytedance.bytehouse.clickhouse

import com.bytedance.bytehouse.cnch.CnchSqlUtils

/**
 * Upserts into a table with a UNIQUE KEY: an inserted row replaces the row with the same key, and
 * one whose delete flag is 1 deletes it.
 */
object UniqueKeyTableSqlUtils {

  /** The column that marks a row as a delete, bound after the fields. */
  final val DeleteFlagColumn = "_delete_flag_"

  /**
   * An INSERT of the fields and the delete flag. A condition on the upsert is not supported: only
   * None is taken.
   */
  def sqlUpsert(
    tableName: String,
    fieldNames: Array[String],
    condition: Option[String],
    insertOrIgnore: Boolean,
    settings: TraversableOnce[ClickHouseSetting[_]]): String = {
    require(condition.isEmpty, s"Unsupported upsert condition: ${condition.get}")
    CnchSqlUtils.sqlInsertWithSettings(tableName, fieldNames :+ DeleteFlagColumn, insertOrIgnore, settings)
  }
}
