/*
 * Turns Canal change-capture JSON into Flink GenericRowData rows shaped by a RowType. A raw JSON
 * string is parsed into a CanalJsonEvent and dispatched by op type to the insert, update or delete
 * builders of CdcJsonRowDataConstructor. The overrides below convert each (name, Json) column pair
 * into the Flink internal value for its logical type. Canal carries numbers, dates and decimals as
 * JSON strings, so most converters read a string and parse it. A value that is not a JSON string,
 * or fails to parse, raises IllegalArgumentException. The companion builds instances from field
 * names and types, a resolved schema or a column list.
 */
package com.bytedance.bytehouse.flink.table.data

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.flink.table.RowTypeUtils
import com.bytedance.bytehouse.flink.table.cdc.canal.CanalJsonEvent
import com.bytedance.bytehouse.flink.table.cdc.canal.CanalJsonEvent.OpType
import io.circe.Json
import org.apache.flink.formats.common.TimeFormats.SQL_TIMESTAMP_FORMAT
import org.apache.flink.table.catalog.{Column, ResolvedSchema}
import org.apache.flink.table.data.{GenericRowData, TimestampData}
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.RowType
import org.apache.logging.log4j.LogManager

import java.time.format.DateTimeFormatter
import java.time.{Duration, LocalDate, LocalDateTime, LocalTime}
import scala.collection.JavaConverters._
import scala.util.Try

final class CanalJsonRowDataConstructor(rowType: RowType)
  extends CdcJsonRowDataConstructor[CanalJsonEvent](rowType) {
  /**
   * Being transient and lazy, the logger is left out of serialization and is recreated on first
   * use after the instance is deserialized.
   */
  @transient
  private lazy val log = LogManager.getLogger()

  /**
   * Booleans must be real JSON booleans; the string "true" is rejected.
   */
  override protected def constructBoolean(x: (String, Json)): Boolean =
    x._2.asBoolean
      .getOrElse(throw new IllegalArgumentException(s"Failed to parse JSON value as Boolean: $x"))

  /**
   * A JSON number such as 5 fails asString and raises the exception below. A non-numeric or
   * out-of-range string raises NumberFormatException from toLong. The other integer and floating
   * converters follow the same rule.
   */
  override protected def constructBigInt(x: (String, Json)): Long =
    x._2.asString
      .map(_.toLong)
      .getOrElse(throw new IllegalArgumentException(s"Failed to parse JSON value as Long: $x"))

  override protected def constructInt(x: (String, Json)): Integer =
    x._2.asString
      .map(_.toInt)
      .getOrElse(throw new IllegalArgumentException(s"Failed to parse JSON value as Int: $x"))

  override protected def constructSmallInt(x: (String, Json)): Short =
    x._2.asString
      .map(_.toShort)
      .getOrElse(throw new IllegalArgumentException(s"Failed to parse JSON value as Short: $x"))

  override protected def constructTinyInt(x: (String, Json)): Byte =
    x._2.asString
      .map(_.toByte)
      .getOrElse(throw new IllegalArgumentException(s"Failed to parse JSON value as Byte: $x"))

  override protected def constructDouble(x: (String, Json)): Double =
    x._2.asString
      .map(_.toDouble)
      .getOrElse(throw new IllegalArgumentException(s"Failed to parse JSON value as Double: $x"))

  override protected def constructFloat(x: (String, Json)): Float =
    x._2.asString
      .map(_.toFloat)
      .getOrElse(throw new IllegalArgumentException(s"Failed to parse JSON value as Float: $x"))

  /**
   * Returns days since the epoch, so the day after 1970-01-01 yields 1.
   */
  override protected def constructDate(x: (String, Json)): Integer = {
    x._2.asString
      .map(LocalDate.parse)
      .map(_.toEpochDay.toInt)
      .getOrElse(throw new IllegalArgumentException(s"Failed to parse (String, Json) value as Date: $x"))
  }

  /**
   * The text is read as an ISO local time and stored as milliseconds of the day, so 00:00:01.5
   * yields 1500; parseUnix is not consulted.
   */
  override protected def constructTime(parseUnix: Long => Any)(x: (String, Json)): Integer = {
    import com.bytedance.bytehouse.commons.Implicits._
    x._2.asString
      .map(LocalTime.parse(_, DateTimeFormatter.ISO_LOCAL_TIME))
      .map(_.toMillisOfDay)
      .getOrElse(throw new IllegalArgumentException(s"Failed to parse JSON value as Timestamp: $x"))
  }

  /**
   * Three formats are tried in order: Flink's SQL timestamp format with a space separator, then
   * ISO with a T, then a bare date taken as midnight. Only if all three fail is the exception
   * raised.
   */
  override protected def constructTimestamp(parseUnix: Long => Try[TimestampData])(x: (String, Json)): TimestampData =
    x._2.asString
      .map(timestamp =>
        Try(LocalDateTime.parse(timestamp, SQL_TIMESTAMP_FORMAT))
          .recover { case _ => LocalDateTime.parse(timestamp) } // Parse ISO-formatted timestamp
          .recover { case _ => LocalDate.parse(timestamp, DateTimeFormatter.ISO_LOCAL_DATE).atStartOfDay } // Parse date-only timestamp
      )
      .flatMap(_.toOption)
      .map(TimestampData.fromLocalDateTime)
      .getOrElse(throw new IllegalArgumentException(s"Failed to parse JSON value as Timestamp: $x"))

  override protected def constructTimestampWithTimeZone(x: (String, Json)): TimestampData =
    throw new NotImplementedError("Canal do not support constructing TIMESTAMP_WITH_TIME_ZONE")

  override protected def constructIntervalDayTime(x: (String, Json)): Duration =
    throw new NotImplementedError("Canal do not support constructing INTERVAL_DAY_TIME")

  /**
   * setScale pads to the column scale, so "1.5" with scale 3 becomes 1.500.
   */
  override protected def getBigDecimal(x: (String, Json), scale: Int): BigDecimal =
    x._2.asString
      .map(BigDecimal(_))
      .map(_.setScale(scale))
      .getOrElse(throw new IllegalArgumentException(s"Failed to parse JSON value as Decimal: $x"))

  /**
   * An unparseable payload raises RuntimeException carrying the full JSON text.
   */
  def construct(json: String): Array[GenericRowData] = {
    CanalJsonEvent.parse(json)
      .map(construct)
      .getOrElse(throw new RuntimeException(s"Failed to parse Canal JSON:\n$json"))
  }

  /**
   * Any op type other than insert, update or delete is logged and yields no rows rather than
   * failing.
   */
  override def construct(cdcEvent: CanalJsonEvent): Array[GenericRowData] = cdcEvent.opType match {
    case OpType.Insert => constructInsert(cdcEvent)
    case OpType.Update => constructUpdate(cdcEvent)
    case OpType.Delete => constructDelete(cdcEvent)
    case otherOpType =>
      log.warn(s"Ignored op type: $otherOpType")
      Array.empty
  }
}

object CanalJsonRowDataConstructor extends Serializable {
  def apply(fieldNames: Array[String], fieldTypes: Array[DataType]): CanalJsonRowDataConstructor =
    RowTypeUtils.rowTypeOf(fieldNames, fieldTypes).pipe(new CanalJsonRowDataConstructor(_))

  def apply(fieldTypes: Array[DataType]): CanalJsonRowDataConstructor =
    // Generated names are positional, so three types produce columns _c0, _c1 and _c2.
    apply(fieldTypes.indices.map("_c" + _).toArray, fieldTypes)

  def apply(schema: ResolvedSchema): CanalJsonRowDataConstructor =
    RowTypeUtils.rowTypeOf(schema).pipe(new CanalJsonRowDataConstructor(_))

  /**
   * Wraps the columns in a ResolvedSchema and reuses the schema overload.
   */
  def apply(columns: List[Column]): CanalJsonRowDataConstructor = {
    apply(ResolvedSchema.of(columns.asJava))
  }
}
