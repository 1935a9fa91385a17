package com.bytedance.bytehouse.flink.table

import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.RowType

import scala.collection.JavaConverters._

object RowTypeUtils {

  /**
   * Pairs names and types by position; differing lengths fail with IllegalArgumentException.
   */
  def rowTypeOf(fieldNames: Array[String], fieldTypes: Array[DataType]): RowType = {
    require(
      fieldNames.length == fieldTypes.length,
      s"Mismatching numbers of field names (${fieldNames.length}) and number of field types (${fieldTypes.length})"
    )
    RowType.of(fieldTypes.map(_.getLogicalType), fieldNames)
  }

  /**
   * Every column of the schema, physical or not, in the schema's order.
   */
  def rowTypeOf(schema: ResolvedSchema): RowType =
    rowTypeOf(schema.getColumnNames.asScala.toArray, schema.getColumnDataTypes.asScala.toArray)
}
