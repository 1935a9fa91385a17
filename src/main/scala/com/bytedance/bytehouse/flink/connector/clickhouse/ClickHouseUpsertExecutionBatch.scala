package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.table.RichBatch
import org.apache.flink.table.data.RowData
import org.apache.flink.table.data.RowData.FieldGetter
import org.apache.flink.types.RowKind

/** The rows of a batch to insert, to update and to delete, one row per primary key. */
final class ClickHouseUpsertExecutionBatch[A](
    val insertExecution: RichBatch[A],
    val updateExecution: RichBatch[A],
    val deleteExecution: RichBatch[A])

/** A row's primary key values, compared by value. */
final case class PrimaryKeyHash(values: Seq[Any])

object PrimaryKeyHash {
  def apply(row: RowData, primaryKeyGetters: Array[FieldGetter]): PrimaryKeyHash =
    PrimaryKeyHash(primaryKeyGetters.map(_.getFieldOrNull(row)).toSeq)
}

/** What a batch does to a primary key, after that key's rows so far. */
sealed trait RowState

object RowStates {
  /** No row of the key yet. */
  case object NotExists extends RowState
  case object Insert extends RowState
  case object Update extends RowState
  case object Delete extends RowState
}

final case class WrappedRowData[A](state: RowState, data: A)

/**
 * The state a key reaches with its next row: the row's kind decides it, but an update of a key the
 * batch inserted is still an insert, and an UPDATE_BEFORE row retracts the key like a DELETE until
 * its UPDATE_AFTER row comes.
 */
object FiniteStateMachine {
  def apply[A <: RowData](current: RowState, row: A): WrappedRowData[A] = row.getRowKind match {
    case RowKind.INSERT => WrappedRowData(RowStates.Insert, row)
    case RowKind.UPDATE_AFTER if current == RowStates.Insert => WrappedRowData(RowStates.Insert, row)
    case RowKind.UPDATE_AFTER => WrappedRowData(RowStates.Update, row)
    case RowKind.DELETE | RowKind.UPDATE_BEFORE => WrappedRowData(RowStates.Delete, row)
  }
}
