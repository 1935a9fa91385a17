package com.bytedance.bytehouse.flink.connector.jdbc

import java.sql.PreparedStatement

import com.bytedance.bytehouse.commons.CallByLambdaOperable0
import com.bytedance.bytehouse.flink.connector.clickhouse.jdbc.AbstractClickHouseUpsertRowSerializer
import com.bytedance.bytehouse.flink.table.data.RichRowData
import com.bytedance.bytehouse.jdbc.LazyConnection
import org.apache.flink.table.data.{GenericRowData, RowData}
import org.apache.flink.table.types.DataType
import org.apache.flink.types.RowKind

import scala.concurrent.duration.Duration

/**
 * Binds a row for the partial-update upsert SQL: the fields, then the columns to update (comma
 * separated), then the delete flag. A [[RichRowData]] updates its update columns, any other row
 * every column; the upsert key columns are always among them. With `isUpsertWithDeleteToNull`, a
 * retracting row is not deleted but has its other columns set to null.
 */
abstract class UpsertPartialRowSerializer(
    fieldNames: Array[String],
    fieldTypes: Array[DataType],
    timestampOffset: Option[Duration],
    isUpsertWithDeleteToNull: Boolean,
    upsertKey: Set[String]
  )(implicit conn: CallByLambdaOperable0[LazyConnection])
  extends AbstractClickHouseUpsertRowSerializer(fieldNames, fieldTypes, timestampOffset, useDeleteFlag = false) {

  override def serialize(rowData: RowData, preparedStmt: PreparedStatement): PreparedStatement = {
    val isRetraction = rowData.getRowKind == RowKind.DELETE || rowData.getRowKind == RowKind.UPDATE_BEFORE
    val (row, updateColumns) =
      if (isRetraction && isUpsertWithDeleteToNull) (nullifiedExceptKey(rowData), fieldNames.toSeq)
      else rowData match {
        case rich: RichRowData if rich.updateColumns.nonEmpty =>
          (rowData, fieldNames.toSeq.filter(name => rich.updateColumns.contains(name) || upsertKey.contains(name)))
        case _ => (rowData, fieldNames.toSeq)
      }
    super.serialize(row, preparedStmt)
    preparedStmt.setString(fieldLength + 1, updateColumns.mkString(","))
    preparedStmt.setInt(fieldLength + 2, if (isRetraction && !isUpsertWithDeleteToNull) 1 else 0)
    preparedStmt
  }

  private def nullifiedExceptKey(rowData: RowData): RowData = {
    val nullified = new GenericRowData(RowKind.UPDATE_AFTER, fieldLength)
    for (i <- 0 until fieldLength if upsertKey.contains(fieldNames(i)) && !rowData.isNullAt(i))
      nullified.setField(i, RowData.createFieldGetter(fieldTypes(i).getLogicalType, i).getFieldOrNull(rowData))
    nullified
  }
}
