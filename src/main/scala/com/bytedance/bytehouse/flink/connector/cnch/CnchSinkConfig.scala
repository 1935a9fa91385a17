/*
 * Adds the CNCH sink's strategy name and flush routing to the shared sink settings, and resolves
 * the name to a strategy.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseSinkConfigLike

trait CnchSinkConfig extends ClickHouseSinkConfigLike {
  /** A [[CnchSinkStrategies]] name. */
  val sinkStrategy: String
  val isFlushWorkerDirect: Boolean

  /** An unknown name throws IllegalArgumentException. */
  def typedSinkStrategy: CnchSinkStrategy =
    CnchSinkStrategies
      .forName(sinkStrategy)
      .getOrElse(throw new IllegalArgumentException(s"Unknown sink strategy: $sinkStrategy"))
}
