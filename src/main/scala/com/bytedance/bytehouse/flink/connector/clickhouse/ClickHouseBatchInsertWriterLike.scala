package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.connector.jdbc.JdbcBatchFlushOperationHandler
import com.bytedance.bytehouse.flink.table.RichBatch
import com.bytedance.bytehouse.flink.table.RowKindUtils.SinkMode
import org.apache.flink.api.common.state.State
import org.apache.flink.table.data.RowData

/**
 * Writes every row by one insert handler, a partition at a time where a partitioner is given. The
 * handler is made on first use, and made anew by `refreshBatchInsertHandler`.
 */
trait ClickHouseBatchInsertWriterLike[A <: RowData, -C <: State] extends ClickHouseBatchWriter[A, C] {

  protected val newBatchInsertHandler: () => JdbcBatchFlushOperationHandler[A]

  override implicit def sinkMode: SinkMode = SinkMode.Insert

  @volatile private var batchInsertHandlerOpt: Option[JdbcBatchFlushOperationHandler[A]] = None

  private def batchInsertHandler: JdbcBatchFlushOperationHandler[A] = synchronized {
    batchInsertHandlerOpt.getOrElse {
      refreshBatchInsertHandler()
      batchInsertHandlerOpt.get
    }
  }

  protected final def refreshBatchInsertHandler(): Unit = synchronized {
    batchInsertHandlerOpt = Some(newBatchInsertHandler())
  }

  override protected def partitionAndFlushRows(batch: RichBatch[A], isRetryable: Boolean): Unit =
    partitioned(batch).foreach(batchInsertHandler.flushRows(_, isRetryable))

  override def close(): Unit =
    try super.close()
    finally batchInsertHandlerOpt.foreach(_.close())
}
