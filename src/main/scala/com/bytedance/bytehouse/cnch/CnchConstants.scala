package com.bytedance.bytehouse.cnch

object CnchConstants {

  /** The name and value columns of the rows CnchSqlUtils.sqlShowTableSettings reads. */
  final val TableSettingFields: (String, String) = ("name", "value")

  /** The columns CnchSqlUtils.sqlShowTableKeys reads: the keys that decide which row an upsert replaces. */
  final val UpsertKeyFields: Seq[String] = Seq("partition_key", "unique_key")
}
