package com.bytedance.bytehouse.flink.table.util

import com.bytedance.bytehouse.flink.table.data.RowDataUtils.fieldGetterOf
import org.apache.flink.table.data.{GenericRowData, RowData}
import org.apache.flink.table.types.DataType

/** Takes the `keyNames` fields of a row, in that order, into a row of their own. */
final class RowDataExtractor(fieldNames: Array[String], fieldTypes: Array[DataType], keyNames: Array[String])
  extends Serializable {

  @transient private lazy val getters = keyNames.map(fieldGetterOf(_, fieldNames, fieldTypes.map(_.getLogicalType)))

  def extract(row: RowData): GenericRowData = GenericRowData.of(getters.map(_.getFieldOrNull(row)): _*)
}
