/*
 * Defines three final async batch writers for a ClickHouse sink. All three share the same async
 * writer base and default checkpointing over State[A], and each mixes in a different batching
 * trait: plain insert, separate insert, update and delete handlers, or a single unified upsert
 * handler. Each takes handler factories, an optional partitioner and metrics, a row-validity
 * predicate and a config. Each checks its sink mode when constructed and fails with
 * IllegalArgumentException on a mismatch.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseBatchWriter.Config
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseCheckpointing.State
import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.AbstractClickHouseShardMetrics
import com.bytedance.bytehouse.flink.connector.jdbc.JdbcBatchFlushOperationHandler
import com.bytedance.bytehouse.flink.table.RowKindUtils
import org.apache.flink.table.data.RowData

object ClickHouseAsyncBatchWriters {

  /**
   * Insert takes no sink mode parameter, so sinkMode comes from the mixed-in traits. The require
   * below runs in the class body after those traits are initialized, so it sees the inherited
   * value.
   */
  final class Insert[A <: RowData](
      override protected val newBatchInsertHandler: () => JdbcBatchFlushOperationHandler[A],
      override protected val partitionerOpt: Option[ClickHousePartitioner[A]],
      override protected val isValidRow: A => Boolean,
      override protected val flushAttemptCountTriggerValidation: Int,
      override protected val config: Config,
      override protected val metricsOpt: Option[AbstractClickHouseShardMetrics]
  ) extends ClickHouseAsyncBatchWriter[A, State[A]]
      with ClickHouseBatchInsertWriterLike[A, State[A]]
      with ClickHouseCheckpointing.DefaultAsyncWriterCheckpointing[A, State[A]] {
    require(
      sinkMode == RowKindUtils.SinkMode.Insert,
      s"Invalid sink mode for INSERT: $sinkMode"
    )
  }

  /**
   * Upsert receives sinkMode through an implicit second parameter list that overrides the
   * inherited member. Its three factories supply separate handlers for inserted, deleted and
   * updated rows.
   */
  final class Upsert[A <: RowData](
      override protected val newBatchInsertHandler: () => JdbcBatchFlushOperationHandler[A],
      override protected val newBatchDeleteHandler: () => JdbcBatchFlushOperationHandler[A],
      override protected val newBatchUpdateHandler: () => JdbcBatchFlushOperationHandler[A],
      override protected val partitionerOpt: Option[ClickHousePartitioner[A]],
      override protected val isValidRow: A => Boolean,
      override protected val flushAttemptCountTriggerValidation: Int,
      override protected val config: Config,
      override protected val metricsOpt: Option[AbstractClickHouseShardMetrics]
  )(override implicit val sinkMode: RowKindUtils.SinkMode)
      extends ClickHouseAsyncBatchWriter[A, State[A]]
      with ClickHouseBatchIndependentUpsertWriterLike[A, State[A]]
      with ClickHouseCheckpointing.DefaultAsyncWriterCheckpointing[A, State[A]] {
    // Accepts any mode for which isUpsert returns true, unlike Insert's exact equality check.
    require(
      RowKindUtils.SinkMode.isUpsert(sinkMode),
      s"Invalid sink mode for UPSERT: $sinkMode"
    )
  }

  /**
   * Works like Upsert, but one handler factory serves every row kind instead of three.
   */
  final class UnifiedUpsert[A <: RowData](
      override protected val newBatchUpsertHandler: () => JdbcBatchFlushOperationHandler[A],
      override protected val partitionerOpt: Option[ClickHousePartitioner[A]],
      override protected val isValidRow: A => Boolean,
      override protected val flushAttemptCountTriggerValidation: Int,
      override protected val config: Config,
      override protected val metricsOpt: Option[AbstractClickHouseShardMetrics]
  )(override implicit val sinkMode: RowKindUtils.SinkMode)
      extends ClickHouseAsyncBatchWriter[A, State[A]]
      with ClickHouseBatchUnifiedUpsertWriterLike[A, State[A]]
      with ClickHouseCheckpointing.DefaultAsyncWriterCheckpointing[A, State[A]] {
    require(
      RowKindUtils.SinkMode.isUpsert(sinkMode),
      s"Invalid sink mode for UNIFIED_UPSERT: $sinkMode"
    )
  }
}
