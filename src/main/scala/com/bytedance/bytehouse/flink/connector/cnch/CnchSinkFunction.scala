/*
 * Connects a CNCH output format to Flink's checkpointed sink function. Records pass straight to
 * the format. Checkpoint completion and abort are forwarded to it. The format is opened once, by
 * whichever of `initializeState` or `open` runs first, and a flag records that. Each snapshot
 * first clears the operator state and then has the format write its pending rows into it.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseCheckpointing.{State, StateInitializationOps}
import org.apache.flink.api.common.functions.OpenContext
import org.apache.flink.api.common.state.CheckpointListener
import org.apache.flink.runtime.state.{FunctionInitializationContext, FunctionSnapshotContext}
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction
import org.apache.flink.streaming.api.functions.sink.{RichSinkFunction, SinkFunction}
import org.apache.flink.table.data.RowData

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * Writes each record through a [[CnchShardOutputFormat]], which it opens with its runtime context
 * when its state is set up. A checkpoint keeps the rows not yet written in operator state, after
 * draining the buffer first where the config says so; a restored sink writes them again.
 */
abstract class CnchSinkFunction[A <: RowData](protected val outputFormat: CnchShardOutputFormat[A])
  extends RichSinkFunction[A] with CheckpointedFunction with CheckpointListener {

  /**
   * A right entry holds a row, and any other entry ends the batch being collected (see
   * `onRestore`).
   */
  @transient private var unflushedRows: State[A] = _

  @transient private var isOutputFormatOpen = false

  /**
   * Guarded so the format opens only once, because both `initializeState` and `open` call this.
   */
  private def openOutputFormat(): Unit = if (!isOutputFormatOpen) {
    outputFormat.setRuntimeContext(getRuntimeContext)
    outputFormat.open(getRuntimeContext.getIndexOfThisSubtask, getRuntimeContext.getNumberOfParallelSubtasks)
    isOutputFormatOpen = true
  }

  override def open(openContext: OpenContext): Unit = openOutputFormat()

  override def invoke(value: A, context: SinkFunction.Context): Unit = outputFormat.writeRecord(value)

  override def initializeState(ctx: FunctionInitializationContext): Unit = {
    // The state must exist before the format opens and before a restore reads from it.
    unflushedRows = ctx.initState("unflushed-rows", outputFormat.internalRowTypeInfo)
    openOutputFormat()
    if (ctx.isRestored) onRestore()
  }

  /** Writes the batches carried in state, each as it was. */
  protected def onRestore(): Unit = {
    val batch = mutable.ArrayBuffer.empty[A]
    // Example: entries row1, row2, end, row3 give the batches [row1, row2] and then [row3]. If the
    // last entry is an end marker, the final call gets an empty batch.
    unflushedRows.get.asScala.foreach { entry =>
      if (entry.isRight) batch += entry.right()
      else {
        outputFormat.writeRestoredBatch(batch.toVector)
        batch.clear()
      }
    }
    outputFormat.writeRestoredBatch(batch.toVector)
  }

  override def snapshotState(ctx: FunctionSnapshotContext): Unit = {
    // Clearing first leaves in state only what this checkpoint records. Where configured, the
    // buffer is drained before the format records the rows it still holds.
    unflushedRows.clear()
    if (outputFormat.isCheckpointDrainBuffer) outputFormat.drainBuffer()
    outputFormat.checkpoint(ctx.getCheckpointId, unflushedRows)
  }

  override def notifyCheckpointComplete(checkpointId: Long): Unit = outputFormat.notifyCheckpointComplete(checkpointId)

  override def notifyCheckpointAborted(checkpointId: Long): Unit = outputFormat.notifyCheckpointAborted(checkpointId)

  override def close(): Unit =
    // The format is closed only if it was opened, and `super.close()` runs even when closing the
    // format throws.
    try if (isOutputFormatOpen) outputFormat.close()
    finally super.close()
}

object CnchSinkFunction {

  class Insert[A <: RowData](override protected val outputFormat: CnchShardOutputFormat.Insert[A])
    extends CnchSinkFunction[A](outputFormat)

  class Upsert[A <: RowData](override protected val outputFormat: CnchShardOutputFormat.Upsert[A])
    extends CnchSinkFunction[A](outputFormat)
}
