package com.bytedance.bytehouse.flink.table.data

import com.bytedance.bytehouse.commons.Base64Utils
import com.bytedance.bytehouse.flink.table.cdc.CdcJsonEventLike
import io.circe.Json
import org.apache.flink.table.data.{DecimalData, GenericRowData, StringData, TimestampData}
import org.apache.flink.table.types.logical.LogicalTypeRoot._
import org.apache.flink.table.types.logical.{DecimalType, LogicalType, RowType, TimeType, TimestampType}
import org.apache.flink.types.RowKind

import java.time.Duration
import scala.collection.JavaConverters._
import scala.collection.immutable.ListMap
import scala.util.Try

/**
 * Builds rows of rowType from the row images of a CDC JSON event. Each field takes the image's
 * value of the same name; a missing or JSON null value gives a null field. How a JSON value
 * becomes a field of a given type is left to the format (the `construct...` members), except
 * for strings, bytes (Base64) and decimals (their precision and scale come from the type).
 *
 * A field type with no reading here (arrays, maps, rows, ...) fails the constructor with
 * UnsupportedOperationException.
 */
abstract class CdcJsonRowDataConstructor[E <: CdcJsonEventLike](rowType: RowType) extends Serializable {

  protected def constructBoolean(x: (String, Json)): Boolean

  protected def constructBigInt(x: (String, Json)): Long

  protected def constructInt(x: (String, Json)): Integer

  protected def constructSmallInt(x: (String, Json)): Short

  protected def constructTinyInt(x: (String, Json)): Byte

  protected def constructDouble(x: (String, Json)): Double

  protected def constructFloat(x: (String, Json)): Float

  /** Days since 1970-01-01. */
  protected def constructDate(x: (String, Json)): Integer

  /**
   * Milliseconds of the day. parseUnix turns an integral value of the field's precision
   * (milliseconds up to 3, microseconds up to 6, else nanoseconds) into a boxed Long of
   * milliseconds.
   */
  protected def constructTime(parseUnix: Long => Any)(x: (String, Json)): Integer

  /**
   * parseUnix reads an integral epoch value of the field's precision (milliseconds up to 3,
   * microseconds up to 6, else nanoseconds).
   */
  protected def constructTimestamp(parseUnix: Long => Try[TimestampData])(x: (String, Json)): TimestampData

  protected def constructTimestampWithTimeZone(x: (String, Json)): TimestampData

  protected def constructIntervalDayTime(x: (String, Json)): Duration

  /** The value as a decimal of the given scale. */
  protected def getBigDecimal(x: (String, Json), scale: Int): BigDecimal

  /** The rows of the event, each with the row kind of its change. */
  def construct(cdcEvent: E): Array[GenericRowData]

  def constructInsert(cdcEvent: E): Array[GenericRowData] = cdcEvent.afterChanges.map(construct(RowKind.INSERT, _))

  /**
   * Each row before the change followed by the same row after it.
   */
  def constructUpdate(cdcEvent: E): Array[GenericRowData] = {
    val before = constructUpdateBefore(cdcEvent)
    val after = constructUpdateAfter(cdcEvent)
    (0 until math.max(before.length, after.length)).flatMap(i => before.lift(i) ++ after.lift(i)).toArray
  }

  def constructUpdateBefore(cdcEvent: E): Array[GenericRowData] =
    cdcEvent.beforeChanges.map(construct(RowKind.UPDATE_BEFORE, _))

  def constructUpdateAfter(cdcEvent: E): Array[GenericRowData] =
    cdcEvent.afterChanges.map(construct(RowKind.UPDATE_AFTER, _))

  def constructDelete(cdcEvent: E): Array[GenericRowData] = cdcEvent.beforeChanges.map(construct(RowKind.DELETE, _))

  private val fieldConstructors: Vector[(String, ((String, Json)) => AnyRef)] =
    rowType.getFields.asScala.map(field => field.getName -> fieldConstructorOf(field.getType)).toVector

  protected final def construct(rowKind: RowKind, change: ListMap[String, Json]): GenericRowData = {
    val row = new GenericRowData(rowKind, fieldConstructors.size)
    for (((name, toInternal), i) <- fieldConstructors.zipWithIndex; value <- change.get(name) if !value.isNull) {
      row.setField(i, toInternal(name -> value))
    }
    row
  }

  private def fieldConstructorOf(logicalType: LogicalType): ((String, Json)) => AnyRef = logicalType.getTypeRoot match {
    case BOOLEAN => x => Boolean.box(constructBoolean(x))
    case TINYINT => x => Byte.box(constructTinyInt(x))
    case SMALLINT => x => Short.box(constructSmallInt(x))
    case INTEGER => constructInt
    case BIGINT => x => Long.box(constructBigInt(x))
    case FLOAT => x => Float.box(constructFloat(x))
    case DOUBLE => x => Double.box(constructDouble(x))
    case DECIMAL =>
      val decimalType = logicalType.asInstanceOf[DecimalType]
      val (precision, scale) = (decimalType.getPrecision, decimalType.getScale)
      x => DecimalData.fromBigDecimal(getBigDecimal(x, scale).bigDecimal, precision, scale)
    case CHAR | VARCHAR => constructString
    case BINARY | VARBINARY => constructBytes
    case DATE => constructDate
    case TIME_WITHOUT_TIME_ZONE => constructTime(parseUnixTime(logicalType.asInstanceOf[TimeType].getPrecision))
    case TIMESTAMP_WITHOUT_TIME_ZONE =>
      constructTimestamp(parseUnixTimestamp(logicalType.asInstanceOf[TimestampType].getPrecision))
    case TIMESTAMP_WITH_TIME_ZONE | TIMESTAMP_WITH_LOCAL_TIME_ZONE => constructTimestampWithTimeZone
    case INTERVAL_DAY_TIME => x => Long.box(constructIntervalDayTime(x).toMillis)
    case _ => throw new UnsupportedOperationException(s"Unsupported data type: $logicalType")
  }

  private def constructString(x: (String, Json)): StringData =
    x._2.asString
      .map(StringData.fromString)
      .getOrElse(throw new IllegalArgumentException(s"Failed to parse JSON value as String: $x"))

  private def constructBytes(x: (String, Json)): Array[Byte] =
    x._2.asString
      .flatMap(Base64Utils.decodeAsBytes(_).toOption)
      .getOrElse(throw new IllegalArgumentException(s"Failed to parse JSON value as Base64 bytes: $x"))

  /** Boxed milliseconds of the day from a value of the given precision. */
  private def parseUnixTime(precision: Int): Long => Any =
    if (precision <= 3) Long.box(_)
    else if (precision <= 6) micros => Long.box(Math.floorDiv(micros, 1000L))
    else nanos => Long.box(Math.floorDiv(nanos, 1000000L))

  private def parseUnixTimestamp(precision: Int): Long => Try[TimestampData] =
    if (precision <= 3) millis => Try(TimestampData.fromEpochMillis(millis))
    else if (precision <= 6) micros => Try(TimestampData.fromEpochMillis(Math.floorDiv(micros, 1000L), Math.floorMod(micros, 1000L).toInt * 1000))
    else nanos => Try(TimestampData.fromEpochMillis(Math.floorDiv(nanos, 1000000L), Math.floorMod(nanos, 1000000L).toInt))
}
