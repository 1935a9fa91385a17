package com.bytedance.bytehouse.cnch

import com.bytedance.bytehouse.clickhouse.{ClickHouseSetting, ClickHouseSqlUtils}
import com.bytedance.bytehouse.cnch.CnchConstants.{TableSettingFields, UpsertKeyFields}
import com.bytedance.bytehouse.cnch.CnchSettings._
import com.bytedance.bytehouse.commons._
import com.bytedance.bytehouse.table.SqlUtilsBase

/** Utilities for handling CNCH SQL. */
object CnchSqlUtils extends SqlUtilsBase {

  override def sqlShowDatabases(): String = super.sqlShowDatabases

  /** The partition and unique keys of a table of the current database. */
  def sqlShowTableKeys(tableName: String): String = {
    require(tableName.nonBlank, "Missing table name (non-blank)")
    s"SELECT ${UpsertKeyFields.mkString(", ")} FROM system.cnch_tables " +
      s"WHERE database = currentDatabase() AND name = ${tableName.singleQuoted}"
  }

  /** The settings of a table of the current database, a row each. */
  def sqlShowTableSettings(tableName: String): String = {
    require(tableName.nonBlank, "Missing table name (non-blank)")
    val (nameField, valueField) = TableSettingFields
    s"SELECT $nameField, $valueField FROM system.cnch_table_settings " +
      s"WHERE database = currentDatabase() AND table = ${tableName.singleQuoted}"
  }

  /**
   * An INSERT with its settings; with insertOrIgnore, rows whose unique key is already in the table
   * are ignored (dedup_key_mode = 'ignore', ahead of the given settings).
   */
  def sqlInsertWithSettings(
    tableName: String,
    fieldNames: Array[String],
    insertOrIgnore: Boolean = false,
    settings: TraversableOnce[ClickHouseSetting[_]]): String = {
    val dedupSettings = if (insertOrIgnore) Seq(DedupKeyMode("ignore")) else Seq.empty
    ClickHouseSqlUtils.sqlInsertWithSettings(tableName, fieldNames, dedupSettings ++ settings)
  }

  /** An INSERT that dumps its parts with `dumpParallelism` threads. */
  def sqlInsertWithParallelDump(
    tableName: String,
    fieldNames: Array[String],
    dumpParallelism: Int,
    maxPartitionsPerBatch: Option[Int]): String =
    sqlInsertWithSettings(
      tableName,
      fieldNames,
      settings = Seq(PreloadChecksumsAndPrimaryIndexCache.Disable, MaxThreadsForCnchDump(dumpParallelism)) ++
        maxPartitionsPerBatch.map(MaxPartitionsPerInsertBlock)
    )

  // Interactive transactions (the session must enable InteractiveTransaction first)

  def sqlTransactionBegin: String = "BEGIN TRANSACTION"

  def sqlTransactionCommit: String = "COMMIT"

  def sqlTransactionRollback: String = "ROLLBACK"

  /** The ID of the transaction the session is in, as column `colName`. */
  def sqlGetCurrentTransactionId(colName: String): String = {
    require(colName.nonBlank, "Missing column name (non-blank)")
    s"SELECT currentTransactionID() AS ${colName.backQuotedIfNot}"
  }

  /** The commit timestamp of a transaction that is still listed: 0 while it runs. */
  def sqlGetTransactionStatus(txnId: String): String = {
    require(txnId.nonBlank, "Missing transaction ID (non-blank)")
    s"SELECT commit_ts FROM system.cnch_transactions WHERE txn_id = ${txnId.singleQuoted}"
  }
}
