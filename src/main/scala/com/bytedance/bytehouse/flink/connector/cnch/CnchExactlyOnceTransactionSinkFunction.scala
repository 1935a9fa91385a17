package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.commons.ChainingOps
import org.apache.flink.api.common.state.{ListState, ListStateDescriptor}
import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.runtime.state.FunctionInitializationContext
import org.apache.flink.table.data.RowData
import scala.collection.JavaConverters._

import ChainingOps._
import CnchShardOutputFormat._

class CnchExactlyOnceTransactionSinkFunction[A <: RowData](override protected val outputFormat: Insert[A])
    extends CnchSinkFunction.Insert[A](outputFormat) {

  @transient
  private var sinkInstanceLastCheckpointUnionList: ListState[Long] = _

  override def notifyCheckpointComplete(checkpointId: Long): Unit = {
    // TODO: how do we ensure that the commit of this round completes before the next round's commit
    if (outputFormat.isTxnCoordinator)
      outputFormat.bufferTableMerger.asyncMergeBufferTables(checkpointId)
    // After checkpoint N completes, new rows go to the slot for N + 1, emptied of the rows its
    // group merged at N - 1.
    outputFormat.bufferTable.setSlotFor(checkpointId + 1)
    outputFormat.bufferTable.truncateTable()
    super.notifyCheckpointComplete(checkpointId)
    // update replaces the list, so it always holds just the latest completed checkpoint ID.
    sinkInstanceLastCheckpointUnionList update List(checkpointId).asJava
  }

  override def initializeState(ctx: FunctionInitializationContext): Unit = {
    val operatorStateStore = ctx.getOperatorStateStore
    // The state name carries the subtask index, so under each name only that subtask writes.
    sinkInstanceLastCheckpointUnionList = new ListStateDescriptor[Long](
      s"job-last-checkpoint-map-${getRuntimeContext.getIndexOfThisSubtask}",
      TypeInformation.of(classOf[Long])
    ) |> (operatorStateStore.getUnionListState(_))

    // onRestore reads this handle, so it is obtained before the parent initializes.
    super.initializeState(ctx)
    // A new job starts as if checkpoint 0 had completed.
    if (!ctx.isRestored) {
      outputFormat.bufferTable.setSlotFor(1)
      sinkInstanceLastCheckpointUnionList update List(0L).asJava
    }
  }

  override protected def onRestore() = {
    sinkInstanceLastCheckpointUnionList.get.asScala.headOption match {
      case Some(checkpointId) =>
        // On restore the slot is the last completed checkpoint itself, not N + 1.
        outputFormat.bufferTable.setSlotFor(checkpointId)
        super.onRestore()
      case None =>
        // With no stored checkpoint there is no slot to resume, so restore fails.
        throw new RuntimeException(s"missing checkpoint state of this instance ${getRuntimeContext.getIndexOfThisSubtask}")
    }
  }

}
