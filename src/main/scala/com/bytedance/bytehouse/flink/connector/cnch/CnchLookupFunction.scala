/*
 * Groups three CNCH lookup functions that share one constructor shape and all mix in
 * CnchLookupFunctionBase. They differ only in which ClickHouse lookup base class they extend, so
 * choosing a class chooses the sync, async or async batch lookup style.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.flink.connector.clickhouse._
import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.AbstractClickHouseLookupMetrics
import org.apache.flink.table.types.DataType

object CnchLookupFunction {

  /**
   * Each constructor parameter overrides a protected member of the base class and trait.
   * metricsOpt defaults to None, so callers can omit metrics.
   */
  final class Sync(
      override protected val config: CnchConfig,
      override protected val fieldNames: Array[String],
      override protected val fieldTypes: Array[DataType],
      override protected val keyNames: Array[String],
      override protected val metricsOpt: Option[AbstractClickHouseLookupMetrics] = None
  ) extends AbstractClickHouseLookupFunction
      with CnchLookupFunctionBase

  /**
   * Takes the same arguments as Sync but extends the async lookup base.
   */
  final class Async(
      override protected val config: CnchConfig,
      override protected val fieldNames: Array[String],
      override protected val fieldTypes: Array[DataType],
      override protected val keyNames: Array[String],
      override protected val metricsOpt: Option[AbstractClickHouseLookupMetrics] = None
  ) extends AbstractClickHouseAsyncLookupFunction
      with CnchLookupFunctionBase

  /**
   * Keeps the parameter list of the other two, so a caller can switch variants without changing
   * its arguments.
   */
  final class AsyncBatch(
      override protected val config: CnchConfig,
      override protected val fieldNames: Array[String],
      override protected val fieldTypes: Array[DataType],
      override protected val keyNames: Array[String],
      override protected val metricsOpt: Option[AbstractClickHouseLookupMetrics] = None
  ) extends AbstractClickHouseAsyncBatchLookupFunction
      with CnchLookupFunctionBase
}
