package com.bytedance.bytehouse.flink.connector.clickhouse.metrics

import java.util.concurrent.atomic.AtomicLong

import org.apache.flink.metrics.{Counter, Gauge, MetricGroup}

/** The lookups a lookup function made, and how long its last one took, in `group`. */
abstract class AbstractClickHouseLookupMetrics(group: MetricGroup) {

  private val lookups: Counter = group.counter("lookups")

  private val lastLatencyMillis = new AtomicLong()
  group.gauge[java.lang.Long, Gauge[java.lang.Long]]("lookupLatencyMillis", new Gauge[java.lang.Long] {
    override def getValue: java.lang.Long = lastLatencyMillis.get
  })

  def incLookups(): Unit = lookups.inc()

  def reportLookupLatency(millis: Long): Unit = lastLatencyMillis.set(millis)
}
