/*
 * Turns the current row of a JDBC ResultSet into a Flink GenericRowData, or into an external Row,
 * using one getter per field that is chosen once from that field's logical type. The constructor
 * checks that names and types pair up and then builds the getters. construct runs each getter in
 * field order against the current cursor position. The convenience methods only fix the RowKind,
 * and the Row variants also pass the result through a lazily built converter. The companion
 * creates instances from bare types with generated names, or from a ResolvedSchema.
 */
package com.bytedance.bytehouse.flink.table.util

import com.bytedance.bytehouse.commons.Implicits._
import com.bytedance.bytehouse.flink.table.data.RowDataUtils
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.data._
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.{ArrayType => ArrayLogicalType, DecimalType => DecimalLogicalType, MapType => MapLogicalType, _}
import org.apache.flink.types.{Row, RowKind}

import java.lang.{Boolean => JBoolean, Byte => JByte, Double => JDouble, Float => JFloat, Integer => JInt, Long => JLong, Short => JShort}
import java.sql.{ResultSet, Array => SQLArray}
import scala.collection.JavaConverters._

/**
  * A class used to construct [[GenericRowData]] from [[ResultSet]].
  */
final class ResultSetRowDataConstructor(
    fieldNames: Array[String],
    fieldTypes: Array[DataType]
) extends Serializable {
  // Names and types are read by position, so a length mismatch fails here at construction, before
  // any getter is built.
  require(
    fieldNames.length == fieldTypes.length,
    s"Mismatching numbers of field names (${fieldNames.length}) and number of field types (${fieldTypes.length})"
  )

  private val numFields: Int = fieldNames.length

  /**
    * The getter for each `ResultSet` column, built in advance per field.
    */
  private val fieldConstructors: Vector[((ResultSet, Int) => AnyRef, Int)] =
    // Getter selection happens once per instance. Any type root without a case in constructValue
    // throws UnsupportedOperationException here, not when a row is read. zipWithIndex pairs each
    // getter with its 0-based field position.
    fieldTypes
      .map(_.getLogicalType)
      .map(constructValue)
      .zipWithIndex
      .toVector

  def construct(rowKind: RowKind, rs: ResultSet): GenericRowData = {
    val rowData = createRowData(rowKind)

    fieldConstructors.foreach {
      // JDBC columns are 1-based, so field i reads column i + 1. For example, a three-field row
      // reads columns 1, 2 and 3.
      case (toInternal, i) => setRowField(rowData, i, toInternal(rs, i + 1))
    }
    rowData
  }

  private def createRowData(rowKind: RowKind): GenericRowData =
    new GenericRowData(rowKind, numFields)

  private def setRowField(rowData: GenericRowData, i: Int, value: AnyRef): Unit =
    rowData.setField(i, value)

  /**
   * TIME, TIMESTAMP, DECIMAL, ARRAY and MAP take parameters from the concrete logical type and
   * return curried functions. The other roots map straight to a fixed getter.
   */
  private def constructValue(dataType: LogicalType): (ResultSet, Int) => AnyRef =
    dataType.getTypeRoot match {
      case LogicalTypeRoot.BOOLEAN     => constructBoolean
      case LogicalTypeRoot.BIGINT      => constructBigInt
      case LogicalTypeRoot.INTEGER     => constructInt
      case LogicalTypeRoot.SMALLINT    => constructSmallInt
      case LogicalTypeRoot.TINYINT     => constructTinyInt
      case LogicalTypeRoot.DOUBLE      => constructDouble
      case LogicalTypeRoot.FLOAT       => constructFloat
      case LogicalTypeRoot.CHAR        => constructChar
      case LogicalTypeRoot.VARCHAR     => constructVarChar
      case LogicalTypeRoot.BINARY      => constructBinary
      case LogicalTypeRoot.VARBINARY   => constructVarBinary
      case LogicalTypeRoot.DATE        => constructDate
      case LogicalTypeRoot.TIMESTAMP_WITH_TIME_ZONE         => constructTimestampWithTimeZone
      case LogicalTypeRoot.TIMESTAMP_WITH_LOCAL_TIME_ZONE   => constructTimestampWithLocalTimeZone
      case LogicalTypeRoot.TIME_WITHOUT_TIME_ZONE           =>
        val precision = dataType.asInstanceOf[TimeType].getPrecision
        constructTime(precision)
      case LogicalTypeRoot.TIMESTAMP_WITHOUT_TIME_ZONE      =>
        val precision = dataType.asInstanceOf[TimestampType].getPrecision
        constructTimestamp(precision)
      case LogicalTypeRoot.DECIMAL                          =>
        val decimalType = dataType.asInstanceOf[DecimalLogicalType]
        val (precision, scale) = (decimalType.getPrecision, decimalType.getScale)
        constructDecimal(precision, scale)
      case LogicalTypeRoot.ARRAY               =>
        val elemType = dataType.asInstanceOf[ArrayLogicalType].getElementType
        constructArray(elemType)
      case LogicalTypeRoot.MAP                 =>
        val mapType = dataType.asInstanceOf[MapLogicalType]
        val (keyType, valueType) = (mapType.getKeyType, mapType.getValueType)
        constructMap(keyType, valueType)

      case _ =>
        throw new UnsupportedOperationException(s"Unsupported data type: $dataType")
    }

  /**
   * The primitive getters box whatever JDBC returns. For an SQL NULL that is false or 0, not null,
   * unlike the Option-wrapped getters below.
   */
  private def constructBoolean(rs: ResultSet, i: Int): JBoolean = rs.getBoolean(i)

  private def constructBigInt(rs: ResultSet, i: Int): JLong = rs.getLong(i)

  private def constructInt(rs: ResultSet, i: Int): JInt = rs.getInt(i)

  private def constructSmallInt(rs: ResultSet, i: Int): JShort = rs.getShort(i)

  private def constructTinyInt(rs: ResultSet, i: Int): JByte = rs.getByte(i)

  private def constructDouble(rs: ResultSet, i: Int): JDouble = rs.getDouble(i)

  private def constructFloat(rs: ResultSet, i: Int): JFloat = rs.getFloat(i)

  private def constructChar(rs: ResultSet, i: Int): StringData = constructVarChar(rs, i)

  private def constructVarChar(rs: ResultSet, i: Int): StringData =
    // An SQL NULL string becomes a null field instead of a StringData.
    Option(rs.getString(i)).map(StringData.fromString).orNull

  private def constructBinary(rs: ResultSet, i: Int): Array[Byte] = rs.getBytes(i)

  private def constructVarBinary(rs: ResultSet, i: Int): Array[Byte] = constructBinary(rs, i)

  private def constructTime(precision: Int)(rs: ResultSet, i: Int): JInt = {
    // Precision is ignored
    Option(rs.getTime(i)).map(_.toLocalTime.toMillisOfDay).map(Int.box).orNull
  }

  private def constructDate(rs: ResultSet, i: Int): JInt =
    // A NULL date stays null.
    Option(rs.getDate(i)).map(_.toEpochDay).map(Int.box).orNull

  private def constructTimestamp(precision: Int)(rs: ResultSet, i: Int): TimestampData =
    // An SQL NULL timestamp stays null. A present timestamp is converted directly with
    // TimestampData.fromTimestamp.
    Option(rs.getTimestamp(i)).map(TimestampData.fromTimestamp).orNull

  /**
   * java.sql.Timestamp.toLocalDateTime gives the wall-clock fields in the JVM default time zone.
   * Those fields are then stored as a TimestampData.
   */
  private def constructTimestampWithTimeZone(rs: ResultSet, i: Int): TimestampData = {
    Option(rs.getTimestamp(i)).map(_.toLocalDateTime).map(TimestampData.fromLocalDateTime).orNull
  }

  private def constructTimestampWithLocalTimeZone(rs: ResultSet, i: Int): TimestampData =
    // Both zoned timestamp roots share the same wall-clock conversion.
    constructTimestampWithTimeZone(rs, i)

  private def constructDecimal(precision: Int, scale: Int)(rs: ResultSet, i: Int): DecimalData =
    // The target precision and scale come from the declared DECIMAL type, not from the value read.
    Option(rs.getBigDecimal(i)).map(x => DecimalData.fromBigDecimal(x, precision, scale)).orNull

  private def constructArray(elemType: LogicalType)(rs: ResultSet, i: Int): ArrayData = {
    // elemType is not used; elements are converted by their runtime class
    Option(rs.getArray(i))
      .map(x => new GenericArrayData(parseArray(x)))
      .orNull
  }

  /**
   * Unwraps the JDBC array into a Java object array and hands it to the element-level conversion.
   */
  private def parseArray(arr: SQLArray): Array[AnyRef] =
    parseArray(arr.getArray.asInstanceOf[Array[AnyRef]])

  /**
   * Works by runtime class and recurses for nesting. Both SQL arrays and object arrays become
   * GenericArrayData, strings become StringData, and other values pass unchanged. For example,
   * {{"a","b"}} becomes a GenericArrayData holding one GenericArrayData of two StringData.
   */
  private def parseArray[A <: AnyRef](arr: Array[A]): Array[AnyRef] = {
    arr.map {
      case x: SQLArray         => new GenericArrayData(parseArray(x))
      case x: Array[AnyRef]    => new GenericArrayData(parseArray(x))
      case x: String           => StringData.fromString(x)
      case x                   => x
    }
  }

  /**
   * MAP fields pass getter selection, but reading one throws on the first row.
   */
  private def constructMap(keyType: LogicalType, valueType: LogicalType)(
      rs: ResultSet,
      i: Int): MapData = throw new UnsupportedOperationException("Map type is currently not supported")

  /**
    * Construct [[GenericRowData]] with [[RowKind#INSERT]]
    */
  def construct(rs: ResultSet): Array[GenericRowData] = Array(constructInsert(rs))

  /**
    * Construct [[GenericRowData]] with [[RowKind#UPDATE_AFTER]]
    */
  def constructUpdate(rs: ResultSet): Array[GenericRowData] = Array(constructUpdateAfter(rs))

  /**
   * The four RowKind variants fill the fields identically and differ only in the kind stamped on
   * the row.
   */
  def constructInsert(rs: ResultSet): GenericRowData = construct(RowKind.INSERT, rs)

  def constructDelete(rs: ResultSet): GenericRowData = construct(RowKind.DELETE, rs)

  def constructUpdateBefore(rs: ResultSet): GenericRowData = construct(RowKind.UPDATE_BEFORE, rs)

  def constructUpdateAfter(rs: ResultSet): GenericRowData = construct(RowKind.UPDATE_AFTER, rs)

  /**
   * Marked transient and lazy, so the converter is never serialized with the instance. It is
   * rebuilt from fieldNames and fieldTypes on first use, including after deserialization.
   */
  @transient
  lazy val rowRowConverter = RowDataUtils.createRowRowConverter(fieldNames, fieldTypes)

  /**
   * toExternal maps internal values back to external Java objects, for example StringData back to
   * String.
   */
  def toRow(rowData: RowData): Row = rowRowConverter.toExternal(rowData)

  /**
   * Builds the internal row first and then converts it, so the Row variants share every getter
   * rule above.
   */
  def constructRow(rowKind: RowKind, rs: ResultSet): Row = toRow(construct(rowKind, rs))

  def constructInsertRow(rs: ResultSet): Row = constructRow(RowKind.INSERT, rs)

  def constructDeleteRow(rs: ResultSet): Row = constructRow(RowKind.DELETE, rs)

  def constructUpdateBeforeRow(rs: ResultSet): Row = constructRow(RowKind.UPDATE_BEFORE, rs)

  def constructUpdateAfterRow(rs: ResultSet): Row = constructRow(RowKind.UPDATE_AFTER, rs)

}

object ResultSetRowDataConstructor extends Serializable {

  /**
   * Generates positional names, so two types yield the fields "_c0" and "_c1".
   */
  def apply(fieldTypes: Array[DataType]): ResultSetRowDataConstructor = {
    val fieldNames = fieldTypes.indices.map(i => s"_c$i").toArray
    new ResultSetRowDataConstructor(fieldNames, fieldTypes)
  }

  /**
   * Column order in the schema decides both field order and the JDBC column each field reads.
   */
  def apply(schema: ResolvedSchema): ResultSetRowDataConstructor = new ResultSetRowDataConstructor(
    fieldNames = schema.getColumnNames.asScala.toArray,
    fieldTypes = schema.getColumnDataTypes.asScala.toArray
  )

}
