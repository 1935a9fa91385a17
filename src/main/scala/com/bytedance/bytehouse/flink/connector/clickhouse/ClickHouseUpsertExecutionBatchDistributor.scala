/*
 * Splits a batch of change rows into insert, update and delete batches: rows are grouped by
 * primary key and replayed in batch order through FiniteStateMachine, and only each key's final
 * state is kept. Keys ending in any other state are logged and dropped.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import scala.collection.mutable.{ListBuffer, Map}

import org.apache.flink.table.data.RowData
import org.apache.flink.table.data.RowData.FieldGetter
import org.apache.logging.log4j.LogManager

import com.bytedance.bytehouse.flink.table.RichBatch

object ClickHouseUpsertExecutionBatchDistributor {

  @transient
  lazy private val log = LogManager.getLogger

  def apply[A <: RowData](batch: RichBatch[A], primaryKeyGetters: Array[FieldGetter]): ClickHouseUpsertExecutionBatch[A] = {

    val insert = ListBuffer.empty[A]
    val update = ListBuffer.empty[A]
    val delete = ListBuffer.empty[A]

    // Final state of each primary key after replaying the batch
    val rowStates = Map.empty[PrimaryKeyHash, WrappedRowData[A]]

    batch.records.foreach { rowData =>
      val primaryKeyHash = PrimaryKeyHash(rowData, primaryKeyGetters)
      // A key's first row starts from NotExists; each later row continues from the stored state
      // and overwrites the entry.
      val currentState = if (rowStates.contains(primaryKeyHash))
        rowStates(primaryKeyHash).state
      else
        RowStates.NotExists
      rowStates += (primaryKeyHash -> FiniteStateMachine(currentState, rowData))
    }

    // The mutable Map is hash-based, so output rows follow no input order across keys.
    rowStates.values.foreach { row =>
      row.state match {
        case RowStates.Delete =>
          delete.append(row.data)
        case RowStates.Update =>
          update.append(row.data)
        case RowStates.Insert =>
          insert.append(row.data)
        case _ =>
          log.debug("Row {} ignored", row.data)
      }
    }

    new ClickHouseUpsertExecutionBatch(
      insertExecution = batch.copyWith(records = insert.toList),
      updateExecution = batch.copyWith(records = update.toList),
      deleteExecution = batch.copyWith(records = delete.toList))
  }

}
