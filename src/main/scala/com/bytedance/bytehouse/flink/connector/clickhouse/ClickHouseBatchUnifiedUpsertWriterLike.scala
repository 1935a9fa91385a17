package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.connector.jdbc.JdbcBatchFlushOperationHandler
import com.bytedance.bytehouse.flink.table.RichBatch
import org.apache.flink.api.common.state.State
import org.apache.flink.table.data.RowData

/**
 * Writes every row, in its order, by one upsert handler, whose statement inserts, replaces or
 * deletes by the row's kind; a partition at a time where a partitioner is given.
 */
trait ClickHouseBatchUnifiedUpsertWriterLike[A <: RowData, -C <: State] extends ClickHouseBatchWriter[A, C] {

  protected val newBatchUpsertHandler: () => JdbcBatchFlushOperationHandler[A]

  @transient private lazy val batchUpsertHandler = newBatchUpsertHandler()

  override protected def partitionAndFlushRows(batch: RichBatch[A], isRetryable: Boolean): Unit =
    partitioned(batch).foreach(batchUpsertHandler.flushRows(_, isRetryable))

  override def close(): Unit =
    try super.close()
    finally batchUpsertHandler.close()
}
