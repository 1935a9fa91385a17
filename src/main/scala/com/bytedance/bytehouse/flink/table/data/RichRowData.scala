package com.bytedance.bytehouse.flink.table.data

import com.bytedance.bytehouse.sql.Ddl
import com.bytedance.bytehouse.table.QualifiedTableName
import com.esotericsoftware.kryo.{DefaultSerializer, Kryo, Serializer}
import com.esotericsoftware.kryo.io.{Input, Output}
import org.apache.flink.table.data._
import org.apache.flink.types.RowKind
import org.apache.flink.util.InstantiationUtil

import java.util
import scala.collection.JavaConverters._

/**
 * A row that reads as rowData does, with the table it goes to. A row that carries a DDL statement
 * is a DDL row, whose fields mean nothing; the update columns are the columns a partial update
 * writes; a provided bucket id of -1 means none.
 */
@DefaultSerializer(classOf[RichRowData.KryoSerializer])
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

  /** The same row of the same table, DDL, bucket and update columns, with the fields of `other`. */
  def withRowData(other: GenericRowData): RichRowData = {
    val row = new RichRowData(database, tableName, other, ddlOpt, providedBucketId)
    row.setUpdateColumns(updateColumnSet)
    row
  }

  override def toString: String = s"$qualifiedTableName $rowData"
}

object RichRowData {

  /**
   * How Kryo, which Flink keeps these rows with where it has no serializer of their own (as in the
   * multi-table sink's state), writes and copies them. Left to itself, Kryo would make Scala
   * singletons (None, an empty Set) anew, and making one replaces the singleton everywhere.
   */
  final class KryoSerializer extends Serializer[RichRowData] {

    override def write(kryo: Kryo, out: Output, row: RichRowData): Unit = {
      out.writeString(row.database)
      out.writeString(row.tableName)
      kryo.writeObject(out, row.rowData)
      val ddl = if (row.isDdl) InstantiationUtil.serializeObject(row.ddl) else Array.emptyByteArray
      out.writeInt(ddl.length)
      out.writeBytes(ddl)
      out.writeInt(row.getProvidedBucketId)
      out.writeInt(row.updateColumns.size)
      row.updateColumns.foreach(out.writeString)
    }

    override def read(kryo: Kryo, in: Input, cls: Class[RichRowData]): RichRowData = {
      val (database, tableName) = (in.readString(), in.readString())
      val rowData = kryo.readObject(in, classOf[GenericRowData])
      val ddl = in.readBytes(in.readInt())
      val ddlOpt = if (ddl.isEmpty) None else Some(InstantiationUtil.deserializeObject[Ddl](ddl, classOf[Ddl].getClassLoader))
      val row = new RichRowData(database, tableName, rowData, ddlOpt, in.readInt())
      row.setUpdateColumns(Seq.fill(in.readInt())(in.readString()).toSet)
      row
    }

    override def copy(kryo: Kryo, row: RichRowData): RichRowData = row.withRowData(kryo.copy(row.rowData))
  }
}
