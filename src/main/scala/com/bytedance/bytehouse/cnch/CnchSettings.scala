package com.bytedance.bytehouse.cnch

import com.bytedance.bytehouse.clickhouse.ClickHouseSetting
import com.bytedance.bytehouse.clickhouse.ClickHouseSetting.Toggle

/** Settings of CNCH queries, sessions and tables. */
object CnchSettings {

  object InteractiveTransaction extends Toggle("enable_interactive_transaction")

  /** A table setting: inserts may update only some columns of a row with the same unique key. */
  object EnableUniquePartialUpdate extends Toggle("enable_unique_partial_update")

  object PreloadChecksumsAndPrimaryIndexCache extends Toggle("preload_checksums_and_primary_index_cache")

  object EnableStagingAreaForWrite extends Toggle("enable_staging_area_for_write")

  object SendCacheableTableDefinitions extends Toggle("send_cacheable_table_definitions")

  object EnablePlanCache extends Toggle("enable_plan_cache")

  object EnablePruneSourcePlanSegment extends Toggle("enable_prune_source_plan_segment")

  object EnableTableScanBuildPipelineOptimization extends Toggle("enable_table_scan_build_pipeline_optimization")

  object OptimizeSkipUnusedShards extends Toggle("optimize_skip_unused_shards")

  object QueryWorkerFaultTolerance extends Toggle("query_worker_fault_tolerance")

  final case class MaxThreadsForCnchDump(numThreads: Int)
    extends ClickHouseSetting[Int]("max_threads_for_cnch_dump", numThreads)

  final case class MaxPartitionsPerInsertBlock(numPartitions: Int)
    extends ClickHouseSetting[Int]("max_partitions_per_insert_block", numPartitions)

  final case class ExchangeSourcePipelineThreads(numThreads: Int)
    extends ClickHouseSetting[Int]("exchange_source_pipeline_threads", numThreads)

  final case class LogQueriesMinType(queryLogType: String)
    extends ClickHouseSetting[String]("log_queries_min_type", queryLogType)

  /** What an insert does with a row whose unique key is already in the table, e.g. "ignore" it. */
  final case class DedupKeyMode(mode: String) extends ClickHouseSetting[String]("dedup_key_mode", mode)
}
