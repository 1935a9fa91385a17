package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.table.{BatchBuffer, RichBatch}
import org.apache.flink.api.common.state.{ListState, ListStateDescriptor}
import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.api.java.typeutils.EitherTypeInfo
import org.apache.flink.runtime.state.FunctionInitializationContext
import org.apache.flink.table.data.{RowData, StringData}
import org.apache.flink.table.runtime.typeutils.StringDataTypeInfo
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

  implicit final class StateInitializationOps(private val ctx: FunctionInitializationContext) extends AnyVal {

    /** The operator's list state named `name`, its rows kept by `rowTypeInfo`. */
    def initState[A](name: String, rowTypeInfo: TypeInformation[A]): State[A] =
      ctx.getOperatorStateStore.getListState(new ListStateDescriptor[Either[StringData, A]](
        name, new EitherTypeInfo(StringDataTypeInfo.INSTANCE, rowTypeInfo)))
  }

  /**
   * Writes the rows gathered in `buffer`, a batch restored from a checkpoint, as one batch, and
   * empties the buffer. The batch's `label` is not carried on: a restored batch is written anew.
   */
  def writeRestoredBatch[A <: RowData](
      label: StringData,
      outputFormat: AbstractClickHouseShardOutputFormat[A, _],
      buffer: BatchBuffer[A]): Unit = {
    outputFormat.writeRestoredBatch(buffer.toBatch)
    buffer.clear()
  }
}
