package com.bytedance.bytehouse.flink.table.data

import org.apache.flink.table.data.GenericRowData
import org.apache.flink.types.RowKind

/**
 * The row kinds built from one input of type T; the one-argument `construct` gives an insert and
 * `constructUpdate` the row after the update.
 */
trait RowKindConstructorLike[T] extends Serializable {

  def construct(rowKind: RowKind, data: T): GenericRowData

  def construct(data: T): Array[GenericRowData] = Array(constructInsert(data))

  def constructUpdate(data: T): Array[GenericRowData] = Array(constructUpdateAfter(data))

  def constructInsert(data: T): GenericRowData = construct(RowKind.INSERT, data)

  def constructUpdateBefore(data: T): GenericRowData = construct(RowKind.UPDATE_BEFORE, data)

  def constructUpdateAfter(data: T): GenericRowData = construct(RowKind.UPDATE_AFTER, data)

  def constructDelete(data: T): GenericRowData = construct(RowKind.DELETE, data)
}
