package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.connector.jdbc.JdbcBatchFlushOperationHandler
import com.bytedance.bytehouse.flink.table.RichBatch
import org.apache.flink.api.common.state.State
import org.apache.flink.table.data.RowData
import org.apache.flink.types.RowKind

/**
 * Writes inserted, updated and deleted rows by a handler each: the rows go in their order, each
 * run of rows of one kind in one flush; an UPDATE_BEFORE row needs no write of its own.
 */
trait ClickHouseBatchIndependentUpsertWriterLike[A <: RowData, -C <: State] extends ClickHouseBatchWriter[A, C] {

  protected val newBatchInsertHandler: () => JdbcBatchFlushOperationHandler[A]
  protected val newBatchDeleteHandler: () => JdbcBatchFlushOperationHandler[A]
  protected val newBatchUpdateHandler: () => JdbcBatchFlushOperationHandler[A]

  @transient private lazy val handlers: Map[RowKind, JdbcBatchFlushOperationHandler[A]] = Map(
    RowKind.INSERT -> newBatchInsertHandler(),
    RowKind.UPDATE_AFTER -> newBatchUpdateHandler(),
    RowKind.DELETE -> newBatchDeleteHandler())

  override protected def partitionAndFlushRows(batch: RichBatch[A], isRetryable: Boolean): Unit = {
    val rows = batch.records.filter(_.getRowKind != RowKind.UPDATE_BEFORE).toVector
    val runStarts = rows.indices.filter(i => i == 0 || rows(i).getRowKind != rows(i - 1).getRowKind) :+ rows.size
    runStarts.zip(runStarts.tail).foreach { case (from, until) =>
      handlers(rows(from).getRowKind).flushRows(batch.copyWith(rows.slice(from, until)), isRetryable)
    }
  }

  override def close(): Unit =
    try super.close()
    finally handlers.values.foreach(_.close())
}
