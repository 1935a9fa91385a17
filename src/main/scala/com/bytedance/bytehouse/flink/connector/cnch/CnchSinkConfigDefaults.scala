/*
 * Default CNCH sink settings added to the shared ClickHouse defaults: the at-least-once strategy
 * name, and direct flushing to workers switched on.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseSinkConfigCommonDefaults

trait CnchSinkConfigDefaults extends ClickHouseSinkConfigCommonDefaults {
  final val DefaultSinkStrategy: String = CnchSinkStrategies.AtLeastOnce.name
  final val DefaultIsFlushWorkerDirect = true
}

object CnchSinkConfigDefaults extends CnchSinkConfigDefaults
