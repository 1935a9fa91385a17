package com.bytedance.bytehouse.flink.table.data

import com.bytedance.bytehouse.sql.Ddl
import com.bytedance.bytehouse.table.QualifiedTableName
import org.apache.flink.table.data._
import org.apache.flink.types.RowKind

import java.util
import scala.collection.JavaConverters._

/**
 * A row that reads as rowData does, with the table it goes to. A row that carries a DDL statement
 * is a DDL row, whose fields mean nothing; the update columns are the columns a partial update
 * writes; a provided bucket id of -1 means none.
 */
class RichRowData(val database: String,
                  val tableName: String,
                  val rowData: GenericRowData,
                  ddlOpt: Option[Ddl] = None,
                  providedBucketId: Int = -1) extends RowData with Serializable {

  private var updateColumnSet: Set[String] = Set.empty

  def qualifiedTableName: QualifiedTableName = QualifiedTableName(database, tableName)

  def isDdl: Boolean = ddlOpt.isDefined

  def ddl: Ddl = ddlOpt.getOrElse(throw new IllegalStateException(s"Not a DDL row: $this"))

  def updateColumns: Set[String] = updateColumnSet

  def setUpdateColumns(columns: Set[String]): Unit = updateColumnSet = columns

  def setUpdateColumns(columns: util.Set[String]): Unit = setUpdateColumns(columns.asScala.toSet)

  def getProvidedBucketId: Int = providedBucketId

  override def getArity: Int = rowData.getArity
  override def getRowKind: RowKind = rowData.getRowKind
  override def setRowKind(kind: RowKind): Unit = rowData.setRowKind(kind)
  override def isNullAt(pos: Int): Boolean = rowData.isNullAt(pos)
  override def getBoolean(pos: Int): Boolean = rowData.getBoolean(pos)
  override def getByte(pos: Int): Byte = rowData.getByte(pos)
  override def getShort(pos: Int): Short = rowData.getShort(pos)
  override def getInt(pos: Int): Int = rowData.getInt(pos)
  override def getLong(pos: Int): Long = rowData.getLong(pos)
  override def getFloat(pos: Int): Float = rowData.getFloat(pos)
  override def getDouble(pos: Int): Double = rowData.getDouble(pos)
  override def getString(pos: Int): StringData = rowData.getString(pos)
  override def getDecimal(pos: Int, precision: Int, scale: Int): DecimalData = rowData.getDecimal(pos, precision, scale)
  override def getTimestamp(pos: Int, precision: Int): TimestampData = rowData.getTimestamp(pos, precision)
  override def getRawValue[T](pos: Int): RawValueData[T] = rowData.getRawValue(pos)
  override def getBinary(pos: Int): Array[Byte] = rowData.getBinary(pos)
  override def getArray(pos: Int): ArrayData = rowData.getArray(pos)
  override def getMap(pos: Int): MapData = rowData.getMap(pos)
  override def getRow(pos: Int, numFields: Int): RowData = rowData.getRow(pos, numFields)

  override def toString: String = s"$qualifiedTableName $rowData"
}
