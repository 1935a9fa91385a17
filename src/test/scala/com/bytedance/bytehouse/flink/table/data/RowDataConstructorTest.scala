/*
 * Checks how RowDataConstructor can be built, which inputs it turns into GenericRowData, and how
 * it reads rows from a JDBC result set. It also checks the mapping between ClickHouse column types
 * and Flink types in both directions, and primary keys added to a ClickHouse-derived schema. A
 * last test has RowFieldGetter read typed values back out of rows. The result-set test creates and
 * fills a table on a server reached through the bytehouse JDBC driver, then reads it back.
 */
package com.bytedance.bytehouse.flink.table.data

import com.bytedance.bytehouse.flink.table.catalog.{ClickHouseToFlinkTableDataTypeAdapter, FlinkToClickHouseDataTypeAdapter}
import com.bytedance.bytehouse.flink.table.catalog.Implicits._
import com.bytedance.bytehouse.flink.table.util.{ResultSetRowDataConstructor, RowFieldGetter}
import com.bytedance.bytehouse.table.TableSchema.BasicTableSchema
import org.apache.flink.table.api.DataTypes
import org.apache.flink.table.catalog.{Column, ResolvedSchema}
import org.apache.flink.table.data.{GenericArrayData, GenericRowData, TimestampData}
import org.apache.flink.table.types.DataType
import org.apache.flink.types.RowKind
import org.apache.flink.util.InstantiationUtil
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.sql.{DriverManager, Timestamp}
import java.util
import scala.collection.JavaConverters._
import scala.collection.immutable.ListMap

class RowDataConstructorTest {

  /**
   * The shared three-column row is made of names, types and boxed values in matching order, and
   * most checks reuse it.
   */
  private val names = Array("id", "name", "score")
  private val types = Array[DataType](DataTypes.BIGINT(), DataTypes.STRING(), DataTypes.DOUBLE())
  private val values = Seq[AnyRef](Long.box(1L), "a", Double.box(2.5))

  /**
   * Asserts that an input produced exactly one row, then returns that row.
   */
  private def only(rows: Array[GenericRowData]): GenericRowData = {
    assertEquals(1, rows.length)
    rows.head
  }

  /**
   * Compares the row kind and then every field, by position, with the expected values.
   */
  private def assertRow(kind: RowKind, expected: Seq[Any], row: GenericRowData): Unit = {
    assertEquals(kind, row.getRowKind)
    assertEquals(expected, (0 until row.getArity).map(row.getField))
  }

  @Test
  def buildsFromSchemasNamesTypesClickHouseSchemasAndColumns(): Unit = {
    assertEquals(3, RowDataConstructor(ResolvedSchema.physical(names, types)).getArity)
    // When only types are given, the columns get generated names _c0, _c1 and so on.
    assertEquals(Seq("_c0", "_c1"), RowDataConstructor(types.take(2)).schema.getColumnNames.asScala)
    assertEquals(Seq("a", "b"), RowDataConstructor("a" -> DataTypes.INT(), "b" -> DataTypes.STRING()).schema.getColumnNames.asScala)
    assertEquals(1, RowDataConstructor(util.Arrays.asList[Column](Column.physical("a", DataTypes.INT()))).getArity)
    // Names and types of different lengths are refused; the message, checked after the
    // serialization round trip, states both counts.
    val mismatch = assertThrows(classOf[IllegalArgumentException], () => RowDataConstructor(names, types.take(2)))
    // A constructor shipped to a task by Java serialization comes back with its columns.
    val shipped = InstantiationUtil.deserializeObject[RowDataConstructor](
      InstantiationUtil.serializeObject(RowDataConstructor(names, types)), getClass.getClassLoader)
    assertRow(RowKind.INSERT, values, shipped.constructInsert(values))
    assertTrue(mismatch.getMessage.contains("field names (3) and number of field types (2)"))

    // Pairs each ClickHouse column with the Flink type it should map to: non-Nullable types become
    // NOT NULL, LowCardinality is dropped, UInt32 widens to BIGINT and UInt64 to DECIMAL(20, 0),
    // and DateTime64 keeps its precision but drops its time zone.
    val (columns, flinkTypes) = Seq(
      ("id", "Int64") -> DataTypes.BIGINT().notNull(),
      ("tag", "LowCardinality(Nullable(String))") -> DataTypes.STRING(),
      ("tags", "Array(String)") -> DataTypes.ARRAY(DataTypes.STRING().notNull()).notNull(),
      ("attrs", "Map(String, Nullable(Decimal(10, 2)))") ->
        DataTypes.MAP(DataTypes.STRING().notNull(), DataTypes.DECIMAL(10, 2)).notNull(),
      ("at", "DateTime64(3, 'Asia/Shanghai')") -> DataTypes.TIMESTAMP(3).notNull(),
      ("n", "Nullable(UInt32)") -> DataTypes.BIGINT(),
      ("big", "UInt64") -> DataTypes.DECIMAL(20, 0).notNull(),
      ("day", "Date32") -> DataTypes.DATE().notNull()
    ).unzip
    val fromClickHouse = RowDataConstructor(BasicTableSchema(columns))
    assertEquals(columns.map(_._1), fromClickHouse.schema.getColumnNames.asScala)
    assertEquals(flinkTypes, fromClickHouse.schema.getColumnDataTypes.asScala)

    // Back to ClickHouse: what Flink cannot tell apart comes back in one spelling.
    assertEquals(
      Seq("Int64", "Nullable(String)", "Array(String)", "Map(String, Nullable(Decimal(10, 2)))", "DateTime64(3)",
        "Nullable(Int64)", "Decimal(20, 0)", "Date32"),
      flinkTypes.map(FlinkToClickHouseDataTypeAdapter.adapt))
    // toSchemaWithPrimaryKey keeps the column types and makes the named columns the key, in the
    // given order; an empty list gives no key, and an unknown name fails.
    val keyed = BasicTableSchema(columns).toSchemaWithPrimaryKey(Seq("id", "day"))
    assertEquals(Seq("id", "day"), keyed.getPrimaryKey.get.getColumns.asScala)
    assertEquals(flinkTypes, keyed.getColumnDataTypes.asScala)
    assertFalse(BasicTableSchema(columns).toSchemaWithPrimaryKey(Nil).getPrimaryKey.isPresent)
    assertThrows(classOf[IllegalArgumentException], () => BasicTableSchema(columns).toSchemaWithPrimaryKey(Seq("nope")))
    // Tuple types have no Flink mapping, and a type string with unbalanced brackets is refused.
    assertThrows(classOf[UnsupportedOperationException], () => ClickHouseToFlinkTableDataTypeAdapter.adapt("Tuple(Int8, String)"))
    assertThrows(classOf[IllegalArgumentException], () => ClickHouseToFlinkTableDataTypeAdapter.adapt("Array(String"))
  }

  @Test
  def constructsEveryRowKindFromEveryInput(): Unit = {
    // Each of the five input forms (array, Java collection, Scala Seq, name-value pairs and Java
    // map) must give the same fields for every RowKind; the pair and map forms are built in column
    // order.
    val rdc = RowDataConstructor(names, types)
    val array: Array[Any] = values.toArray
    val javaList: util.Collection[AnyRef] = util.Arrays.asList(values: _*)
    val pairs: Iterable[(String, Any)] = ListMap(names.zip(values): _*)
    val javaMap: util.Map[String, AnyRef] = new util.LinkedHashMap[String, AnyRef](ListMap(names.zip(values): _*).asJava)
    for (kind <- RowKind.values()) {
      assertRow(kind, values, rdc.construct(kind, array))
      assertRow(kind, values, rdc.construct(kind, javaList))
      assertRow(kind, values, rdc.construct(kind, values))
      assertRow(kind, values, rdc.construct(kind, pairs))
      assertRow(kind, values, rdc.construct(kind, javaMap))
    }
    // construct without a kind gives a single INSERT row, and constructUpdate gives a single
    // UPDATE_AFTER row.
    assertRow(RowKind.INSERT, values, only(rdc.construct(values)))
    assertRow(RowKind.UPDATE_AFTER, values, only(rdc.constructUpdate(javaMap)))
    assertRow(RowKind.UPDATE_BEFORE, values, rdc.constructUpdateBefore(javaList))
    assertRow(RowKind.DELETE, values, rdc.constructDelete(array))

    // A column left out is null; a name that is no column, or a value too many, fails.
    assertRow(RowKind.INSERT, Seq(7L, null, null), rdc.constructInsert(Map("id" -> 7L)))
    // A name that is not a column is refused, and the error message quotes that name in backticks.
    val unknown = assertThrows(classOf[IllegalArgumentException], () => rdc.constructInsert(Map("nme" -> "a")))
    assertTrue(unknown.getMessage.contains("`nme`"))
    // A fourth value for three columns is refused.
    assertThrows(classOf[IllegalArgumentException], () => rdc.constructInsert(values :+ "extra"))
  }

  @Test
  def constructsRowsFromAResultSetOfTheStandIn(): Unit = {
    val conn = DriverManager.getConnection("jdbc:bytehouse://localhost:19000/rowdata")
    try {
      // The seven columns cover nullable, decimal, date, DateTime64, array and Bool types.
      val columns = Seq("id" -> "Int64", "name" -> "Nullable(String)", "price" -> "Decimal(10, 2)", "day" -> "Nullable(Date)",
        "at" -> "Nullable(DateTime64(3))", "tags" -> "Array(String)", "ok" -> "Bool")
      conn.createStatement().execute(
        s"CREATE TABLE rowdata.items (${columns.map { case (n, t) => s"$n $t" }.mkString(", ")}) ENGINE = CnchMergeTree ORDER BY id")
      val insert = conn.prepareStatement("INSERT INTO rowdata.items VALUES (?, ?, ?, ?, ?, ?, ?)")
      // Row 1 fills every column; row 2 has a null name, and for that row the date and timestamp
      // are null too and the array is empty.
      for ((id, name, at, tags) <- Seq((1L, "a", Timestamp.valueOf("2024-01-31 12:00:00.25"), Array("x", "y")), (2L, null, null, Array.empty[String]))) {
        insert.setLong(1, id)
        insert.setString(2, name)
        insert.setBigDecimal(3, new java.math.BigDecimal("1.5"))
        // 1970-01-03 is epoch day 2, which is read back below as the int 2.
        insert.setDate(4, if (name == null) null else java.sql.Date.valueOf("1970-01-03"))
        insert.setTimestamp(5, at)
        insert.setArray(6, conn.createArrayOf("String", tags.toArray[AnyRef]))
        // Bool is true only for id 1.
        insert.setBoolean(7, id == 1L)
        insert.executeUpdate()
      }

      val rdc = RowDataConstructor(BasicTableSchema(columns))
      val rs = conn.createStatement().executeQuery("SELECT * FROM rowdata.items ORDER BY id")
      assertTrue(rs.next())
      // The same cursor position is read once for each RowKind; construct does not advance the
      // result set, because the later next() lands on row 2.
      for (kind <- RowKind.values()) {
        val row = rdc.construct(kind, rs)
        assertEquals(kind, row.getRowKind)
        assertEquals(1L, row.getLong(0))
        assertEquals("a", row.getString(1).toString)
        // Decimal(10, 2) gives the stored 1.5 back as 1.50.
        assertEquals(new java.math.BigDecimal("1.50"), row.getDecimal(2, 10, 2).toBigDecimal)
        assertEquals(2, row.getInt(3))
        assertEquals(TimestampData.fromTimestamp(Timestamp.valueOf("2024-01-31 12:00:00.25")), row.getTimestamp(4, 3))
        assertEquals(Seq("x", "y"), row.getArray(5).asInstanceOf[GenericArrayData].toObjectArray.map(_.toString).toSeq)
        assertTrue(row.getBoolean(6))
      }
      assertTrue(rs.next())
      // constructUpdate on a result set gives a single UPDATE_AFTER row for the current position.
      val second = only(rdc.constructUpdate(rs))
      assertEquals(RowKind.UPDATE_AFTER, second.getRowKind)
      assertTrue(second.isNullAt(1) && second.isNullAt(3) && second.isNullAt(4))
      assertEquals(0, second.getArray(5).size())
      assertFalse(second.getBoolean(6))
      // ResultSetRowDataConstructor builds a Flink Row rather than RowData from the same position,
      // so its fields are plain Java values such as Long and java.math.BigDecimal.
      val external = ResultSetRowDataConstructor(rdc.schema).constructUpdateAfterRow(rs)
      assertEquals(RowKind.UPDATE_AFTER, external.getKind)
      assertEquals(Seq(2L, null, new java.math.BigDecimal("1.50"), null), (0 to 3).map(external.getField))
      // Only the two inserted rows come back.
      assertFalse(rs.next())
    } finally conn.close()
  }

  @Test
  def rowSerializerGetterReadsValuesAsGiven(): Unit = {
    // Values given as strings are parsed into the column types; for example, "1970-01-03" becomes
    // epoch day 2.
    val row = RowDataConstructor(Array[DataType](DataTypes.BIGINT(), DataTypes.DATE(), DataTypes.TIMESTAMP(3), DataTypes.TIME()))
      .constructInsert(Array[Any]("42", "1970-01-03", "2024-01-31 12:00:00.250", "01:00:00"))
    assertEquals(42L, RowFieldGetter.getLong(row, 0))
    assertEquals(2, RowFieldGetter.getEpochDay(row, 1))
    assertEquals(java.sql.Timestamp.valueOf("2024-01-31 12:00:00.25"), RowFieldGetter.getTimestamp(row, 2, 3))
    // Digits below the millisecond are kept.
    val micros = TimestampData.fromLocalDateTime(java.time.LocalDateTime.parse("2024-01-31T12:00:00.250123"))
    assertEquals(java.sql.Timestamp.valueOf("2024-01-31 12:00:00.250123"), RowFieldGetter.getTimestamp(GenericRowData.of(micros), 0, 6))
    assertEquals(java.time.LocalTime.of(1, 0), RowFieldGetter.getLocalTime(row, 3))
    // Asking RowFieldGetter for the DATE field as an int fails with an IOException, even though
    // getEpochDay reads the same field.
    assertThrows(classOf[java.io.IOException], () => RowFieldGetter.getInt(row, 1))

    // A RichRowData holds its fields as the row it wraps does.
    assertEquals(42L, RowFieldGetter.getLong(Array(row).map(new RichRowData("db", "t", _)).head, 0))
  }
}
