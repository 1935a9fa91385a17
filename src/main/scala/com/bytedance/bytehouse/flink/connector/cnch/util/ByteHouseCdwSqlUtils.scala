/*
 * Builds insert, upsert and lookup SQL text for CNCH tables from a CnchConfig. Insert and upsert
 * statements take an insert-or-ignore flag parsed from the custom JDBC settings. They combine
 * settings derived from the config with the user's resolved query settings. Lookups instead use a
 * fixed low-parallelism settings set followed by the query settings.
 */
package com.bytedance.bytehouse.flink.connector.cnch.util

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils.SettingsClauseSetting
import com.bytedance.bytehouse.clickhouse.{
  ClickHouseSetting,
  ClickHouseSqlUtils,
  ClickhouseUpsertPartialSqlUtils,
  UniqueKeyTableSqlUtils
}
import com.bytedance.bytehouse.clickhouse.ClickHouseSettings.MaxThreads
import com.bytedance.bytehouse.cnch.CnchSettings.{
  EnableStagingAreaForWrite,
  MaxPartitionsPerInsertBlock,
  MaxThreadsForCnchDump,
  PreloadChecksumsAndPrimaryIndexCache,
  SendCacheableTableDefinitions
}
import com.bytedance.bytehouse.cnch.{CnchSettings, CnchSqlUtils}
import com.bytedance.bytehouse.flink.connector.cnch.CnchConfig

object ByteHouseCdwSqlUtils {

  /**
   * A partial upsert writes only the given fields. A full upsert goes through the unique-key
   * builder with no condition. Derived settings always come before resolvedQuerySettings.
   */
  def sqlUpsert(fieldNames: Array[String], config: CnchConfig, isPartial: Boolean): String = {
    if (isPartial) {
      ClickhouseUpsertPartialSqlUtils.sqlUpsertPartial(
        config.tableName,
        fieldNames,
        insertOrIgnore = getInsertOrIgnore(config),
        insertSettings(config) ++ config.resolvedQuerySettings
      )
    } else {
      UniqueKeyTableSqlUtils.sqlUpsert(
        config.tableName,
        fieldNames,
        condition = None,
        insertOrIgnore = getInsertOrIgnore(config),
        insertSettings(config) ++ config.resolvedQuerySettings
      )
    }
  }

  private def getInsertOrIgnore(config: CnchConfig): Boolean = (
    config.jdbcCustomSettings flatMap {
      // Example: Some("a=1, dedup_key_mode='ignore'") is split on commas and trimmed. The text
      // after the first "=" is trimmed and its single quotes are stripped, giving "ignore", which
      // yields true. A missing key or None gives "", which yields false.
      _.split(",").map(_.trim).find(_.startsWith("dedup_key_mode")).map(_.split("=")(1).trim.replace("\'", ""))
    } getOrElse ""
  ) == "ignore"

  private def insertSettings(config: CnchConfig): Seq[ClickHouseSetting[_]] = {
    // Starting from Nil keeps the result a Seq. Settings are ordered as dump parallelism,
    // partitions per batch, then staging area.
    Nil ++
      dumpParallelismSettingsBy(config) ++
      maxPartitionsPerBatchSettingsBy(config) ++
      enableStagingAreaForWriteSettingsBy(config)
  }

  private def dumpParallelismSettingsBy(config: CnchConfig): TraversableOnce[ClickHouseSetting[_]] = {
    // A parallelism of 1 or less adds nothing. A value of 8 adds disabled checksum/index
    // preloading and MaxThreadsForCnchDump(8). Any value above 32 fails the require.
    Option(config.dumpParallelism).filter(_ > 1).map { dumpParallelism =>
      require(dumpParallelism <= 32)
      Seq(
        PreloadChecksumsAndPrimaryIndexCache.Disable,
        new MaxThreadsForCnchDump(dumpParallelism)
      )
    } getOrElse Nil
  }

  private def maxPartitionsPerBatchSettingsBy(config: CnchConfig): TraversableOnce[ClickHouseSetting[_]] = {
    // If the Option is None, no setting is added.
    config.maxPartitionsPerBatch.map(MaxPartitionsPerInsertBlock)
  }

  private def enableStagingAreaForWriteSettingsBy(config: CnchConfig): TraversableOnce[ClickHouseSetting[_]] = {
    config.enableStagingAreaForWrite.map(EnableStagingAreaForWrite.by(_))
  }

  def sqlInsert(
    tableName: String,
    fieldNames: Array[String],
    dumpParallelism: Int,
    maxPartitionsPerBatch: Option[Int] = None
  ): String = {
    // This overload ignores config settings. Example: 1 gives a plain insert, 4 gives a
    // parallel-dump insert, and 0 or 33 throw.
    dumpParallelism match {
      case 1 =>
        ClickHouseSqlUtils.sqlInsert(tableName, fieldNames)
      case n if 1 < n && n <= 32 =>
        CnchSqlUtils.sqlInsertWithParallelDump(tableName, fieldNames, n, maxPartitionsPerBatch)
      case illegal =>
        throw new IllegalArgumentException(s"Invalid dump parallelism: ${illegal}")
    }
  }

  def sqlInsert(
    fieldNames: Array[String],
    config: CnchConfig
  ): String = {
    CnchSqlUtils.sqlInsertWithSettings(
      config.tableName,
      fieldNames,
      insertOrIgnore = getInsertOrIgnore(config),
      insertSettings(config) ++ config.resolvedQuerySettings
    )
  }

  def sqlLookup(
    fieldNames: Array[String],
    keyNames: Array[String],
    config: CnchConfig
  ): String = {
    ClickHouseSqlUtils.sqlLookupWithSettings(
      config.tableName,
      fieldNames,
      keyNames,
      commonLookupSettings ++ config.resolvedQuerySettings
    )
  }

  /**
   * Built once on first use and shared by every lookup. It caps threads at 1 and enables plan
   * caching and shard skipping.
   */
  lazy val commonLookupSettings = SettingsClauseSetting.of(
    CnchSettings.EnablePlanCache.Enable,
    CnchSettings.EnablePruneSourcePlanSegment.Enable,
    CnchSettings.EnableTableScanBuildPipelineOptimization.Enable,
    new CnchSettings.ExchangeSourcePipelineThreads(1),
    new CnchSettings.LogQueriesMinType("QUERY_FINISH"),
    new MaxThreads(1),
    CnchSettings.OptimizeSkipUnusedShards.Enable,
    CnchSettings.QueryWorkerFaultTolerance.Disable,
    SendCacheableTableDefinitions.Enable
  )
}
