package com.bytedance.bytehouse.flink.table.jdbc

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.Implicits._
import com.bytedance.bytehouse.commons.{CallByLambdaOperable0, DateUtils, TimeUtils}
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfigLike
import com.bytedance.bytehouse.flink.table.jdbc.RowSerializer.RowFieldSerializerLike
import com.bytedance.bytehouse.flink.table.util.RowFieldGetter
import com.bytedance.bytehouse.jdbc.LazyConnection
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.data.{ArrayData, DecimalData, MapData, RowData, TimestampData}
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.LogicalTypeRoot._
import org.apache.flink.table.types.logical._
import org.apache.flink.table.types.logical.utils.LogicalTypeChecks
import org.apache.logging.log4j.LogManager

import java.sql.{Array => SqlArray, Date, PreparedStatement, Timestamp}
import java.time.{Instant, LocalTime => JLocalTime}
import scala.collection.JavaConverters._
import scala.util.Try

/** Base class for row data internal serialization scheme, which communicates between Flink internal data structure and
  * JDBC (for sending data), according to ClickHouse column types derived from Flink [[DataType]]s [[fieldTypes]] of
  * corresponding fields as declared in the Sink [[org.apache.flink.table.catalog.ResolvedCatalogTable]]
  *
  * <p> An internal row data serializer is composed of a vector of individual serializers for its specific
  * row fields, each of which extends [[RowFieldSerializerLike]] base trait, and implements method `#serialize` according
  * to their declared lexical field type
  *
  * <p> Each individual serialization builds a reflection of [[RowData]]'s getter method, with a type signature
  * [[RowFieldSerializerLike#serialize]]. Type information of the getter method is derived from the declared field
  * type in source Table's schema ([[org.apache.flink.table.catalog.ResolvedCatalogTable]])
  *
  * @param fieldNames
  *   Array of field names from Flink [[org.apache.flink.table.catalog.ResolvedCatalogTable]]
  * @param fieldTypes
  *   Corresponding field types declared for the Table
  * @param timestampOffsetMillis
  *   Time difference (in milliseconds) between server datetime and session timezone's datetime
  */
abstract class RowSerializer(fieldNames: Array[String], fieldTypes: Array[DataType], timestampOffsetMillis: Option[Long])(
  implicit conn: CallByLambdaOperable0[LazyConnection]
) {

  /**
   * A transient lazy logger is skipped when the serializer is serialized and is fetched again on
   * first use.
   */
  @transient
  protected lazy val log = LogManager.getLogger

  final protected val fieldLength = fieldNames.length
  require(
    fieldLength == fieldTypes.length,
    s"Mismatching numbers of field names (${fieldNames.length}) and number of field types (${fieldTypes.length})"
  )

  /**
   * Every field's serializer is built once, in field order, so an unsupported type fails
   * construction rather than the first row.
   */
  final protected val serializers: Vector[(RowFieldSerializerLike, Int)] =
    fieldTypes.map(_.getLogicalType).map(serializerOf).zipWithIndex.toVector

  /**
   * Overriding subclasses are still seen, because this flag is read only inside the per-field
   * closures at serialization time, after construction has finished.
   */
  protected val clampDateAndDateTime: Boolean = false

  /** For each external row of [[RowData]], serialize to [[PreparedStatement]] for sending via Flink Connector
    *
    * @param rowData
    *   Row data
    * @param preparedStmt
    *   JDBC prepared statement
    * @return
    *   A serialized prepared statement that is ready to be sent
    */
  def serialize(rowData: RowData, preparedStmt: PreparedStatement): PreparedStatement =
    preparedStmt tap { stmt =>
      for ((toExternal, i) <- serializers)
        // JDBC parameters are 1-based while RowData fields are 0-based, so field 0 binds to
        // parameter 1.
        serialize(rowData, i, stmt, i + 1, toExternal)
    }

  /** Serialize a single field by field getter from [[RowData]] to setter for [[PreparedStatement]] */
  final protected def serialize(
    rowData: RowData,
    idxRowField: Int,
    preparedStmt: PreparedStatement,
    idxStmtParam: Int,
    fieldSerializer: RowFieldSerializerLike
  ): Unit =
    if (rowData.isNullAt(idxRowField)) {
      // Null fields are checked before any getter runs, so field serializers never see a null
      // value.
      preparedStmt.setObject(idxStmtParam, None.orNull)
    } else {
      try {
        fieldSerializer.serialize(rowData, idxRowField, preparedStmt, idxStmtParam)
      } catch {
        // The wrapper adds the column name, its index and its declared Flink type to any failure
        // from the field setter.
        case ex: Throwable =>
          throw new RuntimeException(
            s"Failed to serialize column `${fieldNames(idxRowField)}` @ index [$idxRowField]. Expected Flink data type (from sink table inference): ${fieldTypes(idxRowField)}",
            ex
          )
      }
    }

  /** Match a Flink internal serializer according to Flink Table field data types, forming a tree-like structure of
    * serializers.
    */
  final protected def serializerOf(dataType: LogicalType): RowFieldSerializerLike = dataType.getTypeRoot match {
    case BOOLEAN => (row, i, stmt, j) => stmt.setBoolean(j, RowFieldGetter.getBoolean(row, i))
    case BIGINT | INTERVAL_DAY_TIME => (row, i, stmt, j) => stmt.setLong(j, RowFieldGetter.getLong(row, i))
    case INTEGER | INTERVAL_YEAR_MONTH => (row, i, stmt, j) => stmt.setInt(j, RowFieldGetter.getInt(row, i))
    case SMALLINT => (row, i, stmt, j) => stmt.setShort(j, RowFieldGetter.getShort(row, i))
    case TINYINT => (row, i, stmt, j) => stmt.setByte(j, RowFieldGetter.getByte(row, i))
    case DOUBLE => (row, i, stmt, j) => stmt.setDouble(j, RowFieldGetter.getDouble(row, i))
    case FLOAT => (row, i, stmt, j) => stmt.setFloat(j, RowFieldGetter.getFloat(row, i))
    case VARCHAR => (row, i, stmt, j) => stmt.setString(j, RowFieldGetter.getString(row, i))

    case CHAR =>
      val length = dataType.asInstanceOf[CharType].getLength
      (row, i, stmt, j) =>
        // getChar may yield a String or raw bytes; any other result is rejected.
        RowFieldGetter.getChar(row, i, length) match {
          case s: String => stmt.setString(j, s)
          case b: Array[Byte] => stmt.setBytes(j, b)
          case illegal => throw new RuntimeException(s"Illegal value type for CHAR: ${illegal.getClass}")
        }

    case BINARY | VARBINARY => (row, i, stmt, j) => stmt.setBytes(j, RowFieldGetter.getBytes(row, i))
    case DECIMAL =>
      // Precision and scale are read from the type once and captured by the closure.
      val decimalType = dataType.asInstanceOf[DecimalType]
      val precision = decimalType.getPrecision
      val scale = decimalType.getScale
      (row, i, stmt, j) => stmt.setBigDecimal(j, RowFieldGetter.getBigDecimal(row, i, precision, scale))

    // Date and Time related
    // Represents #epochDays since 1970-01-01
    case DATE => (row, i, stmt, j) => stmt.setDate(j, getDate(RowFieldGetter.getEpochDay(row, i)))
    case TIME_WITHOUT_TIME_ZONE => (row, i, stmt, j) => stmt.setObject(j, RowFieldGetter.getLocalTime(row, i))

    case TIMESTAMP_WITHOUT_TIME_ZONE | TIMESTAMP_WITH_TIME_ZONE =>
      // The getter is chosen once per field when the serializer is built, not for each row.
      val fieldGetter: (RowData, Int, Int) => Timestamp = timestampOffsetMillis match {
        // An offset of zero is treated like no offset, so the plain getter is used and no shift is
        // applied.
        case Some(offsetMs) if offsetMs != 0 => RowFieldGetter.getShiftedTimestamp(offsetMs)
        case _ => RowFieldGetter.getTimestamp
      }
      val precision = LogicalTypeChecks.getPrecision(dataType)
      (row, i, stmt, j) => stmt.setTimestamp(j, getDateTime(fieldGetter(row, i, precision)))

    case TIMESTAMP_WITH_LOCAL_TIME_ZONE =>
      val precision = dataType.asInstanceOf[LocalZonedTimestampType].getPrecision
      (row, i, stmt, j) =>
        RowFieldGetter.getTimestampWithLocalTimeZone(row, i, precision)
          .pipe(ts => stmt.setTimestamp(j, getDateTime(ts)))

    case ARRAY =>
      val elemType = dataType.asInstanceOf[ArrayType].getElementType
      val elemTypeName = nameOf(elemType)
      (row, i, stmt, j) =>
        serialize(row.getArray(i), dataType) match {
          case scala.util.Success(obj) =>
            stmt.setArray(
              j,
              obj match {
                case arr: SqlArray => arr
                // serializeArray may return a finished SqlArray, or a plain object array that
                // still needs the connection to build the JDBC array.
                case arr: Array[AnyRef] => conn.op(_ => ())(_().createArrayOf(elemTypeName, arr))
                case illegal => throw new IllegalStateException(s"Illegal serialized ARRAY data type: ${illegal.getClass.getName}")
              }
            )
          case scala.util.Failure(ex) => throw new RuntimeException(s"Failed to serialize ARRAY field of row data: $row", ex)
        }

    case MAP =>
      (row, i, stmt, j) =>
        serialize(row.getMap(i), dataType) match {
          case scala.util.Success(obj) => stmt.setObject(j, obj)
          case scala.util.Failure(ex) => throw new RuntimeException(s"Failed to serialize MAP field of row data: $row", ex)
        }

    case NULL => (_, _, stmt, j) => stmt.setObject(j, None.orNull)
    case _ => throw new UnsupportedOperationException(s"Unsupported data type: $dataType")
  }

  /** Convert Flink Table API field types to connector-specific type string, which will later be used to create array of
    * corresponding type
    */
  protected def nameOf(dataType: LogicalType): String

  /** Serialize array into connector-specific array representation. Must override when extending with different connectors
    */
  protected def serializeArray(elemTypeName: String, arrObj: Array[AnyRef]): AnyRef

  /** Set elements of LogicalType, which is LogicalType[_ <: LogicalTypeRoot]#Conversion, also called
    * "external type" from [[DataType#getConversionClass]].
    *
    * <p> Please check [[org.apache.flink.table.data.RowData]] for types mappings.
    */
  private def serialize(value: Any, dataType: LogicalType): Try[AnyRef] = dataType.getTypeRoot match {
    case BOOLEAN | BIGINT | INTEGER | SMALLINT | TINYINT | DOUBLE | FLOAT => value.as[AnyRef]
    case CHAR | VARCHAR => Try(value.toString)
    case BINARY | VARBINARY => value.as[Array[Byte]]
    case DECIMAL => value.as[DecimalData].map(_.toBigDecimal)

    case DATE => value.as[Int].map(getDate)
    // Milliseconds of day times 1,000,000 gives nanos of day, e.g. 1500 becomes 1,500,000,000 ns,
    // which is 00:00:01.5.
    case TIME_WITHOUT_TIME_ZONE => value.as[Int].map(_ * 1e6.toLong).map(JLocalTime.ofNanoOfDay)
    case TIMESTAMP_WITHOUT_TIME_ZONE | TIMESTAMP_WITH_TIME_ZONE =>
      value.as[TimestampData].map(ts => getDateTime(ts.toTimestamp))
    // The value is taken as an instant before clamping, then converted back to a Timestamp for
    // JDBC.
    case TIMESTAMP_WITH_LOCAL_TIME_ZONE => value.as[TimestampData].map(ts => getDateTime(ts.toInstant)).map(Timestamp.from)
    // Months are an Integer, milliseconds a Long.
    case INTERVAL_YEAR_MONTH => value.as[Integer]
    case INTERVAL_DAY_TIME => value.as[java.lang.Long]

    case ARRAY =>
      value.as[ArrayData].flatMap { arr =>
        val elemType = dataType.asInstanceOf[ArrayType].getElementType
        val elemTypeName = nameOf(elemType)
        val elemGetter = ArrayData.createElementGetter(elemType)
        val getElem: Int => AnyRef = elemGetter.getElementOrNull(arr, _)

        def getSerializedElemObject(i: Int) =
          Option(getElem(i)) map { elem =>
            serialize(elem, elemType).getOrElseThrow {
              new RuntimeException(s"Failed to serialize ARRAY element: $elem", _)
            }
          }

        Array
          .ofDim[AnyRef](arr.size())
          .tap { arrObj =>
            for (i <- 0 until arr.size) {
              val elem = getSerializedElemObject(i)
              // This require sits inside Try.flatMap, so its IllegalArgumentException becomes a
              // Failure, which the ARRAY setter then wraps in a RuntimeException with the row.
              require(elem.isDefined || elemType.isNullable, "Illegal null value for ARRAY element")
              arrObj(i) = elem.orNull
            }
          }
          .pipe { arrObj => Try(serializeArray(elemTypeName, arrObj)) }
      }

    case MAP =>
      value.as[MapData].map { aMap =>
        import java.{util => ju}

        // MayNullVal only marks that values may be null; it is the same type.
        type UnderlyingMap = ju.HashMap[AnyRef, AnyRef]
        type MayNullVal[T] = T

        val mapType = dataType.asInstanceOf[MapType]
        val keyType = mapType.getKeyType
        val keys = aMap.keyArray
        val keyGetter = ArrayData.createElementGetter(keyType)
        val getKey: Int => AnyRef = keyGetter.getElementOrNull(keys, _)
        val valueType = mapType.getValueType
        val values = aMap.valueArray
        val valGetter = ArrayData.createElementGetter(valueType)
        val getValue: Int => AnyRef = valGetter.getElementOrNull(values, _)

        val sz = aMap.size()

        def getSerializedKeyObject(i: Int) = {
          val mapKey = getKey(i)
          // Keys get no null check, unlike values; a null key goes straight into serialize for its
          // key type.
          serialize(mapKey, keyType).getOrElseThrow {
            new RuntimeException(s"Failed to serialize key of MAP entry: $mapKey", _)
          }
        }

        def getSerializedValueObject(i: Int) =
          Option(getValue(i)) map { mapValue =>
            serialize(mapValue, valueType).getOrElseThrow {
              new RuntimeException(s"Failed to serialize value of MAP entry: $mapValue", _)
            }
          }

        // The capacity is the entry count. If two keys serialize to equal objects, the later entry
        // replaces the earlier one.
        new UnderlyingMap(sz)
          .tap { objMap: UnderlyingMap =>
            for (i <- 0 until sz) {
              val mapKey = getSerializedKeyObject(i)
              val mapValue = getSerializedValueObject(i)

              // A null value is allowed only when the declared value type is nullable. When
              // allowed, it is stored as a real null.
              require(mapValue.isDefined || valueType.isNullable, s"Illegal null value for MAP entry '$mapKey'")
              // Unwrap Option[V] as V to preserve null values into the underlying HashMap<AnyRef, AnyRef> container
              objMap.put(mapKey: AnyRef, mapValue.orNull: MayNullVal[AnyRef])
            }
          }
      }

    case NULL => scala.util.Success(None.orNull)
    case _ => scala.util.Failure(new UnsupportedOperationException(s"Unsupported data type: $dataType"))
  }

  private def getDate(epochDays: Int): Date = {
    // When clamping is enabled, epoch days are clamped to ClickHouse bounds before conversion.
    val finalEpochDays = if (clampDateAndDateTime) DateUtils.clampToClickHouseBounds(epochDays) else epochDays
    DateUtils.epochDaysToSqlDate(finalEpochDays)
  }

  private def getDateTime(ts: Timestamp): Timestamp =
    if (clampDateAndDateTime) TimeUtils.clampToClickHouseBounds(ts) else ts

  private def getDateTime(instant: Instant): Instant =
    if (clampDateAndDateTime) TimeUtils.clampToClickHouseBounds(instant) else instant
}

object RowSerializer {

  trait RowFieldSerializerLike {
    def serialize(rowData: RowData, idxRowField: Int, preparedStmt: PreparedStatement, idxStmtParam: Int): Unit
  }

  trait ConstructorLike[+T <: RowSerializer] {

    def apply(fieldNames: Array[String], fieldTypes: Array[DataType], config: ClickHouseConfigLike, useDeleteFlag: Boolean)(
      implicit conn: CallByLambdaOperable0[LazyConnection]
    ): T

    /**
     * Names and types come from the same schema in column order, so entry i of each refers to the
     * same column. The constructor requires the two lengths to match.
     */
    final def apply(schema: ResolvedSchema, config: ClickHouseConfigLike, useDeleteFlag: Boolean)(
      implicit conn: CallByLambdaOperable0[LazyConnection]
    ): T = apply(schema.getColumnNames.asScala.toArray, schema.getColumnDataTypes.asScala.toArray, config, useDeleteFlag)
  }
}
