/*
 * Turns change events in Debezium JSON and Canal JSON into Flink rows and checks their row kinds
 * and field values. Debezium events are read with a fixed seven-column schema, both bare and
 * wrapped in a schema/payload envelope. Canal events carry their own MySQL types: a schema is
 * first resolved from those types, and its names are then paired with chosen Flink types to build
 * a reader. Each test covers one event per operation type and the errors thrown for bad input.
 */
package com.bytedance.bytehouse.flink.table.data

import com.bytedance.bytehouse.flink.table.cdc.canal.CanalJsonEvent
import org.apache.flink.table.api.DataTypes
import org.apache.flink.table.data.{GenericRowData, TimestampData}
import org.apache.flink.table.types.DataType
import org.apache.flink.types.RowKind
import org.apache.flink.types.RowKind._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.time.{Instant, LocalDate, LocalDateTime}
import scala.collection.JavaConverters._

class CdcJsonRowDataConstructorTest {

  /**
   * Returns the row kinds in order, so a test can compare the whole sequence an event yields,
   * including an empty one.
   */
  private def kinds(rows: Array[GenericRowData]): Seq[RowKind] = rows.map(_.getRowKind).toSeq

  /**
   * Reads a decimal of precision 10 and scale 2, the shape of the price column in both schemas.
   */
  private def decimal(row: GenericRowData, i: Int): BigDecimal = BigDecimal(row.getDecimal(i, 10, 2).toBigDecimal)

  /**
   * Builds the Debezium reader for seven columns; the order of the pairs fixes each column's
   * position in the row, so price is field 2 and zts is field 6.
   */
  private val debezium = RowDataConstructor(
    "id" -> DataTypes.BIGINT(), "name" -> DataTypes.STRING(), "price" -> DataTypes.DECIMAL(10, 2),
    "day" -> DataTypes.DATE(), "at" -> DataTypes.TIME(3), "ts" -> DataTypes.TIMESTAMP(6),
    "zts" -> DataTypes.TIMESTAMP_LTZ(3))

  // "MDk=" is 0x30 0x39, the unscaled 12345.
  private val image1 = """{"id": 1, "name": "a", "price": "MDk=", "day": 19753, "at": 3600250,
    | "ts": 1706702400123456, "zts": "2024-01-31T20:00:00.5+08:00"}""".stripMargin
  /**
   * In this second image the name changes, price is an object with its own scale, day is null, and
   * at, ts and zts are missing.
   */
  private val image2 = """{"id": 1, "name": "b", "price": {"scale": 3, "value": "MDk="}, "day": null}"""

  /**
   * Wraps the before and after images in a Debezium envelope; the images are spliced in as JSON
   * text, so passing "null" gives a JSON null.
   */
  private def debeziumJson(op: String, before: String, after: String): String =
    s"""{"before": $before, "after": $after, "op": "$op", "source": {"db": "d"}, "ts_ms": 1}"""

  @Test
  def debeziumEventsWithAndWithoutSchemaBecomeRows(): Unit = {
    // Op "c" with no before image gives a single INSERT row built from the after image.
    val created = debezium.constructFromDebeziumJson(debeziumJson("c", "null", image1))
    assertEquals(Seq(INSERT), kinds(created))
    val row = created.head
    assertEquals(1L, row.getLong(0))
    assertEquals("a", row.getString(1).toString)
    assertEquals(BigDecimal("123.45"), decimal(row, 2))
    // The expected values show how the numbers are read: day as epoch days, at as milliseconds of
    // the day (3600250 is one hour and 250 ms), and ts as epoch microseconds.
    assertEquals(LocalDate.of(2024, 1, 31).toEpochDay, row.getInt(3).toLong)
    assertEquals(3600250, row.getInt(4))
    assertEquals(TimestampData.fromLocalDateTime(LocalDateTime.of(2024, 1, 31, 12, 0, 0, 123456000)), row.getTimestamp(5, 6))
    // The offset string is turned into an instant: 20:00:00.5 at +08:00 is 12:00:00.5 UTC.
    assertEquals(Instant.parse("2024-01-31T12:00:00.5Z"), row.getTimestamp(6, 3).toInstant)

    // A snapshot read, op "r", also gives one INSERT row.
    assertEquals(Seq(INSERT), kinds(debezium.constructFromDebeziumJson(debeziumJson("r", "null", image1))))
    // An update gives two rows: the before image as UPDATE_BEFORE, then the after image as
    // UPDATE_AFTER.
    val updated = debezium.constructFromDebeziumJson(debeziumJson("u", image1, image2))
    assertEquals(Seq(UPDATE_BEFORE, UPDATE_AFTER), kinds(updated))
    assertEquals(Seq("a", "b"), updated.map(_.getString(1).toString).toSeq)
    // A decimal object carries its own scale: 12.345 rounds to the column's 12.35.
    assertEquals(BigDecimal("12.35"), decimal(updated(1), 2))
    // A field given as null and a field missing from the image both end up null.
    assertTrue(updated(1).isNullAt(3) && updated(1).isNullAt(6))
    // A delete takes its row from the before image, since after is null.
    val deleted = debezium.constructFromDebeziumJson(debeziumJson("d", image1, "null"))
    assertEquals(Seq(DELETE), kinds(deleted))
    assertEquals(1L, deleted.head.getLong(0))
    // Op "t" yields no rows at all.
    assertEquals(Nil, kinds(debezium.constructFromDebeziumJson(debeziumJson("t", "null", "null"))))

    // This reader uses the same schema but expects the envelope form, reading the event from its
    // payload.
    val withSchema = DebeziumJsonRowDataConstructor(debezium.schema)
    val enveloped = s"""{"schema": {"type": "struct"}, "payload": ${debeziumJson("u", image1, image2)}}"""
    assertEquals(Seq(UPDATE_BEFORE, UPDATE_AFTER), kinds(withSchema.constructWithSchema(enveloped)))
    // A bare image with no envelope is refused, and the error message quotes the input.
    val payloadOnly = assertThrows(classOf[RuntimeException], () => withSchema.constructWithSchema(image1))
    assertTrue(payloadOnly.getMessage.contains(image1))
    val broken = assertThrows(classOf[RuntimeException], () => debezium.constructFromDebeziumJson("{not json"))
    assertTrue(broken.getMessage.contains("{not json"))
    // In Debezium JSON, a string where the schema expects BIGINT is refused rather than converted.
    assertThrows(classOf[IllegalArgumentException],
      () => debezium.constructFromDebeziumJson(debeziumJson("c", "null", """{"id": "1"}""")))
  }

  /**
   * These are the MySQL column types as Canal reports them; the resolved schema is derived from
   * them.
   */
  private val canalTypes =
    """"mysqlType": {"id": "bigint(20) unsigned", "name": "varchar(10)", "price": "decimal(10,2)", "day": "date",
      | "at": "time", "ts": "datetime"}""".stripMargin

  /**
   * Builds a Canal event for table db.t with the rows given in data; old defaults to JSON null and
   * isDdl to false.
   */
  private def canalJson(opType: String, data: String, old: String = "null", isDdl: Boolean = false): String =
    s"""{"data": $data, "old": $old, "database": "db", "table": "t", "type": "$opType", "isDdl": $isDdl,
       | "sql": "", "es": 1, "ts": 2, $canalTypes}""".stripMargin

  @Test
  def canalEventsBecomeRows(): Unit = {
    val inserted = canalJson("INSERT",
      """[{"id": "1", "name": "a", "price": "1.5", "day": "2024-01-31", "at": "01:00:00.25", "ts": "2024-01-31 12:00:00"},
        | {"id": "2", "name": "b", "price": "2", "day": "2024-01-31", "at": "00:00:01", "ts": "2024-01-31T12:00:00"}]""".stripMargin)
    val event = CanalJsonEvent.parse(inserted).toOption.get
    val schema = event.resolvedSchema.get
    // In the resolved types, bigint(20) unsigned widens to DECIMAL(20, 0), varchar becomes STRING,
    // and time and datetime get precision 0.
    assertEquals(Seq(DataTypes.DECIMAL(20, 0), DataTypes.STRING(), DataTypes.DECIMAL(10, 2), DataTypes.DATE(),
      DataTypes.TIME(), DataTypes.TIMESTAMP(0)), schema.getColumnDataTypes.asScala)

    // Pairs the resolved names with chosen types, such as BIGINT for id and TIME(3) for at, so the
    // string values are parsed into those types.
    val canal = RowDataConstructor(schema.getColumnNames.asScala.toArray, Array[DataType](DataTypes.BIGINT(),
      DataTypes.STRING(), DataTypes.DECIMAL(10, 2), DataTypes.DATE(), DataTypes.TIME(3), DataTypes.TIMESTAMP(0)))
    val rows = canal.constructFromCanalJson(inserted)
    // Each element of data becomes its own INSERT row.
    assertEquals(Seq(INSERT, INSERT), kinds(rows))
    val row = rows.head
    assertEquals(1L, row.getLong(0))
    // The string "1.5" is scaled to the column's two places, giving 1.50.
    assertEquals(BigDecimal("1.50"), decimal(row, 2))
    assertEquals(LocalDate.of(2024, 1, 31).toEpochDay, row.getInt(3).toLong)
    // The time string 01:00:00.25 becomes 3600250 milliseconds of the day.
    assertEquals(3600250, row.getInt(4))
    // Datetimes written with a space or with a T parse to the same value.
    assertEquals(Seq.fill(2)(TimestampData.fromLocalDateTime(LocalDateTime.of(2024, 1, 31, 12, 0))), rows.map(_.getTimestamp(5, 0)).toSeq)

    // old lists only the changed column; the rest of the row before comes from data.
    val updated = canal.constructFromCanalJson(canalJson("UPDATE",
      """[{"id": "1", "name": "b", "price": "1.5", "day": null, "at": null, "ts": null}]""", """[{"name": "a"}]"""))
    assertEquals(Seq(UPDATE_BEFORE, UPDATE_AFTER), kinds(updated))
    assertEquals(Seq("a", "b"), updated.map(_.getString(1).toString).toSeq)
    // Columns absent from old, such as id and price, are equal in the before and after rows.
    assertEquals(Seq(1L, 1L), updated.map(_.getLong(0)).toSeq)
    assertEquals(Seq(BigDecimal("1.50"), BigDecimal("1.50")), updated.map(decimal(_, 2)).toSeq)

    // A delete whose row lists only id keeps the other columns null, as field 1 shows.
    val deleted = canal.constructFromCanalJson(canalJson("DELETE", """[{"id": "2"}]"""))
    assertEquals(Seq(DELETE), kinds(deleted))
    assertEquals(2L, deleted.head.getLong(0))
    assertTrue(deleted.head.isNullAt(1))
    // A DDL event yields no rows.
    assertEquals(Nil, kinds(canal.constructFromCanalJson(canalJson("ALTER", "null", isDdl = true))))
    // Canal sends numbers as strings: a JSON number is refused.
    assertThrows(classOf[IllegalArgumentException], () => canal.constructFromCanalJson(canalJson("INSERT", """[{"id": 1}]""")))
  }
}
