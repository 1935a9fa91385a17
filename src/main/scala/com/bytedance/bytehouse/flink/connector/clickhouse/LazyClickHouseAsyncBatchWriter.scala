package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.commons.wrapper.LazyClosableWrapperLike
import org.apache.flink.api.common.state.State
import org.apache.flink.table.data.RowData

/**
 * A writer made on first use, so that a shard no row goes to opens no connection.
 */
final class LazyClickHouseAsyncBatchWriter[A <: RowData, C <: State](newWriter: () => ClickHouseAsyncBatchWriter[A, C])
  extends LazyClosableWrapperLike[ClickHouseAsyncBatchWriter[A, C]] {

  override protected def instantiate(): ClickHouseAsyncBatchWriter[A, C] = newWriter()

  /** Runs `f` on the writer only if it has been made. */
  def foreachInstantiated(f: ClickHouseAsyncBatchWriter[A, C] => Unit): Unit = if (isInstantiated) f(apply())
}
