package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.table.RichBatch
import org.apache.flink.api.common.state.ListState
import org.apache.flink.table.data.{RowData, StringData}
import org.apache.flink.types.Either

object ClickHouseCheckpointing {

  /**
   * The rows a writer carries over a checkpoint: each batch's rows (`Right`), then a `Left` that
   * ends the batch and holds its label ("" without one).
   */
  type State[A] = ListState[Either[StringData, A]]

  trait DefaultAsyncWriterCheckpointing[A <: RowData, C <: State[A]] extends ClickHouseAsyncBatchWriter[A, C] {

    override protected def addCheckpointState(richBatch: RichBatch[A], state: C): Unit = {
      richBatch.records.foreach(row => state.add(Either.Right(row)))
      state.add(Either.Left(StringData.fromString(richBatch.label.getOrElse(""))))
    }
  }
}
