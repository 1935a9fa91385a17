/*
 * Declares the CNCH source's scan and lookup settings twice: as constants, and as Flink config
 * options whose defaults come from those constants, so the two stay equal. The scan options filter
 * the table and bound the rows in each split. The lookup options set async concurrency, batching,
 * caching and retries.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import java.lang.{Boolean => JBool, Integer => JInt, Long => JLong}

import scala.concurrent.duration._

import com.bytedance.bytehouse.flink.configuration.ConfigOptionUtils._
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseSourceConfigLike
import org.apache.flink.configuration.ConfigOption

trait CnchSourceConfigDefaults {
  /** Rows per scan split. */
  final val defaultScanMaxSplitSize: Long = 1000000L
  /** Async lookups need a factor above 1. */
  final val defaultLookupAsyncScaleFactor: Int = 2
  final val defaultLookupMaxBatchSize: Int = 1000
  final val defaultLookupMaxBatchInterval: FiniteDuration = 100.millis
  /** No caching. */
  final val defaultLookupCacheMaxRows: Long = 0L
  final val defaultLookupCacheSkipMissingKey: Boolean = false
  final val defaultLookupMaxRetries: Int = 3
}

object CnchSourceConfigDefaults extends CnchSourceConfigDefaults

trait CnchSourceConfig extends ClickHouseSourceConfigLike {
  /** A WHERE condition applied when scanning the table. */
  val filterCondition: Option[String]
  /**
   * Used as both the offset step and the limit of each split, so it must be positive: `0L until n
   * by 0` throws.
   */
  val scanMaxSplitSize: Long
}

trait CnchSourceConfigOptions extends ConfigOptionsLike {

  val filterCondition: ConfigOption[String] =
    stringOption("scan.filter-condition", None, Some("the condition rows of a scan must meet"))

  val scanMaxSplitSize: ConfigOption[JLong] =
    longOption("scan.max-split-size", Some(CnchSourceConfigDefaults.defaultScanMaxSplitSize), Some("the most rows in a scan split"))

  /**
   * Above 1, `CnchTableSource` picks an async lookup unless the cache mode is full caching.
   */
  val lookupAsyncScaleFactor: ConfigOption[JInt] =
    intOption(
      "lookup.async.scale-factor",
      Some(CnchSourceConfigDefaults.defaultLookupAsyncScaleFactor),
      Some("the number of concurrent async lookups per shard"))

  /**
   * With async lookups, a value above 1 selects batched lookups; at 1 each key is looked up alone.
   */
  val lookupMaxBatchSize: ConfigOption[JInt] =
    intOption("lookup.batch.max-size", Some(CnchSourceConfigDefaults.defaultLookupMaxBatchSize), Some("the most keys in a batch lookup"))

  val lookupMaxBatchInterval: ConfigOption[java.time.Duration] =
    durationOption(
      "lookup.batch.max-interval",
      Some(CnchSourceConfigDefaults.defaultLookupMaxBatchInterval),
      Some("the longest time keys wait before a batch lookup"))

  val lookupCacheMaxRows: ConfigOption[JLong] =
    longOption(
      "lookup.cache.max-rows",
      Some(CnchSourceConfigDefaults.defaultLookupCacheMaxRows),
      Some("the most rows cached; 0 caches nothing and a negative number caches the whole table"))

  val lookupCacheTtl: ConfigOption[java.time.Duration] =
    durationOption("lookup.cache.ttl", None, Some("the time a cached row lives"))

  /**
   * The default of false keeps missing keys cached, because `CnchTableSource` passes the negation
   * to `cacheMissingKey`.
   */
  val lookupCacheSkipMissingKey: ConfigOption[JBool] =
    booleanOption(
      "lookup.cache.skip-missing-key",
      Some(CnchSourceConfigDefaults.defaultLookupCacheSkipMissingKey),
      Some("not caching keys that found no row"))

  val lookupMaxRetries: ConfigOption[JInt] =
    intOption("lookup.max-retries", Some(CnchSourceConfigDefaults.defaultLookupMaxRetries), Some("the number of retries of a failed lookup"))
}
