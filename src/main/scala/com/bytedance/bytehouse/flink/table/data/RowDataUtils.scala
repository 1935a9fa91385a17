package com.bytedance.bytehouse.flink.table.data

import org.apache.flink.table.api.DataTypes
import org.apache.flink.table.data.conversion.RowRowConverter
import org.apache.flink.table.data.{GenericRowData, RowData}
import org.apache.flink.table.data.RowData.FieldGetter
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.LogicalType

object RowDataUtils {

  /**
   * Reads the named field, found by its position in fieldNames, as fieldTypes says; an unknown
   * name fails with IllegalArgumentException.
   */
  def fieldGetterOf(fieldName: String, fieldNames: Array[String], fieldTypes: Array[LogicalType]): FieldGetter = {
    val i = fieldNames.indexOf(fieldName)
    require(i >= 0, s"Field `$fieldName` not found in [${fieldNames.mkString(", ")}]")
    RowData.createFieldGetter(fieldTypes(i), i)
  }

  /**
   * A converter, opened and ready, between internal rows and external Rows of the given fields.
   */
  def createRowRowConverter(fieldNames: Array[String], fieldTypes: Array[DataType]): RowRowConverter = {
    require(
      fieldNames.length == fieldTypes.length,
      s"Mismatching numbers of field names (${fieldNames.length}) and number of field types (${fieldTypes.length})"
    )
    val rowType = DataTypes.ROW(fieldNames.zip(fieldTypes).map { case (name, dataType) => DataTypes.FIELD(name, dataType) }: _*)
    val converter = RowRowConverter.create(rowType)
    converter.open(getClass.getClassLoader)
    converter
  }

  implicit class RowDataOps(val row: RowData) extends AnyVal {
    /**
     * The field as it is held, whatever its type; only a GenericRowData (or a RichRowData over
     * one) holds fields this way, other rows fail with UnsupportedOperationException.
     */
    def getGenericField(i: Int): Any = row match {
      case genericRow: GenericRowData => genericRow.getField(i)
      case richRow: RichRowData => richRow.rowData.getField(i)
      case _ => throw new UnsupportedOperationException(s"Cannot read a generic field from ${row.getClass.getName}")
    }
  }
}
