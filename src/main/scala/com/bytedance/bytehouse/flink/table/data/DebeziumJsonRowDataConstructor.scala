/*
 * Turns Debezium change-event JSON into arrays of Flink GenericRowData shaped by the given
 * RowType. A JSON string is parsed into an event, with or without a schema envelope. The event's
 * op type then picks the inherited insert, update or delete builder, and the per-type construct
 * methods overridden here convert each field. A field of the wrong JSON shape raises
 * IllegalArgumentException, an unparseable document raises RuntimeException, and an unrecognised
 * op type is logged and yields an empty array. The companion object builds an instance from a
 * resolved schema or a column list.
 */
package com.bytedance.bytehouse.flink.table.data

import com.bytedance.bytehouse.commons.Base64Utils
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.flink.table.RowTypeUtils
import com.bytedance.bytehouse.flink.table.cdc.debezium.DebeziumJsonEvent.OpType
import com.bytedance.bytehouse.flink.table.cdc.debezium.{DebeziumJsonEvent, DebeziumJsonEventWithSchema}
import io.circe.Json
import org.apache.flink.table.catalog.{Column, ResolvedSchema}
import org.apache.flink.table.data.{GenericRowData, TimestampData}
import org.apache.flink.table.types.logical.RowType
import org.apache.logging.log4j.LogManager

import java.time.Duration

final class DebeziumJsonRowDataConstructor(rowType: RowType) extends CdcJsonRowDataConstructor[DebeziumJsonEvent](rowType) {

  @transient private lazy val log = LogManager.getLogger

  override protected def constructBoolean(x: (String, Json)): Boolean =
    x._2.asBoolean.getOrElse(throw new IllegalArgumentException(s"Failed to parse JSON value as Boolean: $x"))

  override protected def constructBigInt(x: (String, Json)): Long =
    // Circe's toLong yields None for non-integral or out-of-range numbers, such as 1.5 or 2^63, so
    // those values throw rather than being rounded.
    x._2.asNumber.flatMap(_.toLong).getOrElse(throw new IllegalArgumentException(s"Failed to parse JSON value as Long: $x"))

  override protected def constructInt(x: (String, Json)): Integer =
    x._2.asNumber.flatMap(_.toInt).getOrElse(throw new IllegalArgumentException(s"Failed to parse JSON value as Int: $x"))

  override protected def constructSmallInt(x: (String, Json)): Short =
    x._2.asNumber.flatMap(_.toShort).getOrElse(throw new IllegalArgumentException(s"Failed to parse JSON value as Short: $x"))

  override protected def constructTinyInt(x: (String, Json)): Byte =
    // Narrow types fail the same way, so 200 is rejected for TINYINT because it exceeds Byte's
    // range.
    x._2.asNumber.flatMap(_.toByte).getOrElse(throw new IllegalArgumentException(s"Failed to parse JSON value as Byte: $x"))

  override protected def constructDouble(x: (String, Json)): Double =
    x._2.asNumber.map(_.toDouble).getOrElse(throw new IllegalArgumentException(s"Failed to parse JSON value as Double: $x"))

  override protected def constructFloat(x: (String, Json)): Float =
    x._2.asNumber.map(_.toFloat).getOrElse(throw new IllegalArgumentException(s"Failed to parse JSON value as Float: $x"))

  /**
   * Dates are read as plain integers through constructInt and share its range checks.
   */
  override protected def constructDate(x: (String, Json)): Integer = constructInt(x)

  /**
   * The parseUnix result is cast to Long and then narrowed with toInt, which keeps only the low 32
   * bits.
   */
  override protected def constructTime(parseUnix: Long => Any)(x: (String, Json)): Integer =
    x._2.asNumber.flatMap(_.toLong)
      .map(parseUnix(_).asInstanceOf[Long])
      .map(_.toInt)
      .getOrElse(throw new IllegalArgumentException(s"Failed to parse JSON value as Time: $x"))

  /**
   * The two messages separate a non-numeric field from an epoch that parseUnix rejects.
   */
  override protected def constructTimestamp(parseUnix: Long => scala.util.Try[TimestampData])(x: (String, Json)): TimestampData =
    x._2.asNumber.flatMap(_.toLong).map { epoch =>
      parseUnix(epoch)
        .getOrElse(throw new IllegalArgumentException(s"Failed to parse Timestamp epoch value: $x"))
    }.getOrElse(throw new IllegalArgumentException(s"Failed to parse JSON value as Timestamp: $x"))

  /**
   * Zoned timestamps must arrive as strings, so a numeric value throws.
   */
  override protected def constructTimestampWithTimeZone(x: (String, Json)): TimestampData =
    x._2.asString.flatMap { 
      TimestampDataUtils.parseAsZonedDateTime(_).toOption 
    }.getOrElse(throw new IllegalArgumentException(s"Failed to parse JSON value as Timestamp with time zone: $x"))

  /**
   * The value is read as microseconds, so 1500 becomes 1,500,000 ns, which is 1.5 ms.
   */
  override protected def constructIntervalDayTime(x: (String, Json)): Duration =
    x._2.asNumber.flatMap(_.toLong)
      .map(micros => Duration.ofNanos(micros * 1000))
      .getOrElse(throw new IllegalArgumentException(s"Failed to parse JSON value $x as Duration"))

  /**
   * Two shapes are accepted: an object carrying a base64 "value" and its own "scale", which
   * shadows the parameter, or a bare base64 string that uses the caller's scale.
   */
  override protected def getBigDecimal(x: (String, Json), scale: Int): BigDecimal =
    if (x._2.isObject) {
      val obj = x._2.asObject.get.toMap

      val byteString = obj.get("value").flatMap(_.asString)
      val scale = obj.get("scale")
        .flatMap(_.asNumber.flatMap(_.toInt))
        .getOrElse(throw new IllegalArgumentException(s"Decimal Object did not indicate scale: $obj"))

      parseDecimalBytes(byteString, scale)
    } else {
      parseDecimalBytes(x._2.asString, scale)
    }

  /**
   * The decoded bytes are read by BigInt as a big-endian two's-complement unscaled value, so bytes
   * 0x04 0xD2 give 1234 and, with scale 2, 12.34.
   */
  private def parseDecimalBytes(strOpt: Option[String], scale: Int): BigDecimal = strOpt
    .flatMap(Base64Utils.decodeAsBytes(_).toOption)
    .map(BigInt(_))
    .map(BigDecimal(_, scale))
    .getOrElse(throw new IllegalArgumentException(s"Failed to parse string value as BigDecimal: $strOpt"))

  /**
   * The whole JSON text is put into the exception so the failing record can be inspected.
   */
  def construct(json: String): Array[GenericRowData] =
    DebeziumJsonEvent.parse(json)
      .map(construct)
      .getOrElse(throw new RuntimeException(s"Failed to parse Debezium JSON:\n$json"))

  // Parses Debezium JSON that carries a schema envelope into row data.
  def constructWithSchema(json: String): Array[GenericRowData] =
    DebeziumJsonEventWithSchema.parse(json)
      .map(construct)
      .getOrElse(throw new RuntimeException(s"Failed to parse Debezium JSON with schema:\n$json"))

  /**
   * Only the payload is used, and the schema part of the envelope is ignored.
   */
  def construct(cdcEvent: DebeziumJsonEventWithSchema): Array[GenericRowData] =
    construct(cdcEvent.payload)

  override def construct(cdcEvent: DebeziumJsonEvent): Array[GenericRowData] =
      cdcEvent.opType match {
        // Snapshot reads of existing rows produce the same rows as inserts.
        case OpType.Insert | OpType.SnapshotRead => constructInsert(cdcEvent)
        case OpType.Update => constructUpdate(cdcEvent)
        case OpType.Delete => constructDelete(cdcEvent)
        case unknownOp => 
          log.warn(s"Ignored op type: $unknownOp")
          Array.empty
      }

  /**
   * These overloads unwrap the payload and defer to the inherited builders for plain events.
   */
  def constructInsert(cdcEvent: DebeziumJsonEventWithSchema): Array[GenericRowData] = constructInsert(cdcEvent.payload)

  def constructUpdate(cdcEvent: DebeziumJsonEventWithSchema): Array[GenericRowData] = constructUpdate(cdcEvent.payload)

  def constructUpdateBefore(cdcEvent: DebeziumJsonEventWithSchema): Array[GenericRowData] =
    constructUpdateBefore(cdcEvent.payload)
  
  def constructUpdateAfter(cdcEvent: DebeziumJsonEventWithSchema): Array[GenericRowData] =
    constructUpdateAfter(cdcEvent.payload)

  def constructDelete(cdcEvent: DebeziumJsonEventWithSchema): Array[GenericRowData] = constructDelete(cdcEvent.payload)

}

object DebeziumJsonRowDataConstructor extends Serializable {

  def apply(schema: ResolvedSchema): DebeziumJsonRowDataConstructor =
    // The constructor is applied to the row type derived from the schema.
    RowTypeUtils.rowTypeOf(schema)
          .pipe(new DebeziumJsonRowDataConstructor(_))

  def apply(columns: java.util.List[Column]): DebeziumJsonRowDataConstructor =
    // A column list is wrapped into a ResolvedSchema so both factories share one path.
    apply(ResolvedSchema.of(columns))
}
