/*
 * Batches RowData rows for asynchronous insertion through handlers built by the
 * newBatchInsertHandler factory, optionally routed by a partitioner, with checkpoint state of type
 * State[A] provided by the default async checkpointing trait.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseAsyncBatchWriter
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseBatchWriter.Config
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseCheckpointing.{DefaultAsyncWriterCheckpointing, State}
import com.bytedance.bytehouse.flink.connector.clickhouse.{ClickHouseBatchInsertWriterLike, ClickHousePartitioner}
import com.bytedance.bytehouse.flink.connector.jdbc.{JdbcBatchFlushOperationHandler => BatchInsertHandler}
import org.apache.flink.table.data.RowData

final class CnchAsyncBatchExactlyOnceTransactionInsertWriter[A <: RowData](
  override protected val newBatchInsertHandler: () => BatchInsertHandler[A],
  override protected val partitionerOpt: Option[ClickHousePartitioner[A]],
  override protected val config: Config
) extends ClickHouseAsyncBatchWriter[A, State[A]]
  with ClickHouseBatchInsertWriterLike[A, State[A]]
  with DefaultAsyncWriterCheckpointing[A, State[A]] {

  /**
   * Completes the checkpoint, then switches to a fresh insert handler.
   */
  override def notifyCheckpointComplete(checkpointId: Long): Unit = {
    super.notifyCheckpointComplete(checkpointId)
    // Refreshing only after super means the inherited completion logic still acts on the handler
    // used up to this checkpoint.
    refreshBatchInsertHandler()
  }

  /**
   * Overrides the inherited flush attempt count setting with the fixed value 2.
   */
  override protected val flushAttemptCountTriggerValidation: Int = 2
}
