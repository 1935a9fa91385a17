package com.bytedance.bytehouse.flink.connector.clickhouse.jdbc

import java.sql.PreparedStatement

import com.bytedance.bytehouse.commons.CallByLambdaOperable0
import com.bytedance.bytehouse.flink.table.catalog.FlinkToClickHouseDataTypeAdapter
import com.bytedance.bytehouse.flink.table.jdbc.RowSerializer
import com.bytedance.bytehouse.jdbc.LazyConnection
import org.apache.flink.table.data.RowData
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.LogicalType
import org.apache.flink.table.types.utils.TypeConversions
import org.apache.flink.types.RowKind

import scala.concurrent.duration.Duration

/**
 * Binds the fields of a row in order and, with `useDeleteFlag`, one more parameter after them: the
 * delete flag of the upsert SQL, 1 for a retracting row (DELETE, UPDATE_BEFORE) and 0 otherwise.
 */
abstract class AbstractClickHouseUpsertRowSerializer(
    fieldNames: Array[String],
    fieldTypes: Array[DataType],
    timestampOffset: Option[Duration],
    useDeleteFlag: Boolean
  )(implicit conn: CallByLambdaOperable0[LazyConnection])
  extends RowSerializer(fieldNames, fieldTypes, timestampOffset.map(_.toMillis)) {

  /**
   * The ClickHouse type name of an array's element type.
   */
  override protected def nameOf(dataType: LogicalType): String =
    FlinkToClickHouseDataTypeAdapter.adapt(TypeConversions.fromLogicalToDataType(dataType))

  override def serialize(rowData: RowData, preparedStmt: PreparedStatement): PreparedStatement = {
    super.serialize(rowData, preparedStmt)
    if (useDeleteFlag) {
      val isRetraction = rowData.getRowKind == RowKind.DELETE || rowData.getRowKind == RowKind.UPDATE_BEFORE
      preparedStmt.setInt(fieldLength + 1, if (isRetraction) 1 else 0)
    }
    preparedStmt
  }
}
