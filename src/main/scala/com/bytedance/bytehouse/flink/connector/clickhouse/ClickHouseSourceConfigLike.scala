package com.bytedance.bytehouse.flink.connector.clickhouse

import scala.concurrent.duration.Duration

/**
 * How a lookup function caches rows.
 */
sealed trait ClickHouseLookupCacheMode extends Serializable

object ClickHouseLookupCacheMode {

  case object NoneCaching extends ClickHouseLookupCacheMode

  /** Caches at most maxRows rows, each for ttl. */
  final case class PartialCaching(maxRows: Long, ttl: Duration) extends ClickHouseLookupCacheMode

  /** Loads the whole table and reloads it every ttl. */
  final case class FullCaching(ttl: Duration) extends ClickHouseLookupCacheMode
}

/**
 * The lookup settings of a ClickHouse source.
 */
trait ClickHouseSourceConfigLike {
  val lookupAsyncScaleFactor: Int
  val lookupMaxBatchSize: Int
  val lookupMaxBatchInterval: Duration
  /** Negative: the whole table is cached; zero: nothing is cached. */
  val lookupCacheMaxRows: Long
  val lookupCacheTtl: Option[Duration]
  val lookupCacheSkipMissingKey: Boolean
  val lookupMaxRetries: Int

  /**
   * Chosen by the sign of lookupCacheMaxRows; without a TTL, cached rows never expire.
   */
  def lookupCacheMode: ClickHouseLookupCacheMode = {
    val ttl = lookupCacheTtl.getOrElse(Duration.Inf)
    if (lookupCacheMaxRows < 0) ClickHouseLookupCacheMode.FullCaching(ttl)
    else if (lookupCacheMaxRows == 0) ClickHouseLookupCacheMode.NoneCaching
    else ClickHouseLookupCacheMode.PartialCaching(lookupCacheMaxRows, ttl)
  }
}
