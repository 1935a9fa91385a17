/*
 * Integration tests that drive ByteHouseCdwClient against a running server. They cover DDL and
 * metadata lookups, every insert path, column changes with cache refresh, type round trips, and
 * each constructor's connection mode. Each test works in its own database, and each result is
 * checked by reading rows back through selectAll, select or selectRowData. Each test closes its
 * client when done.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import java.math.BigDecimal
import java.time.{LocalDate, LocalDateTime}
import java.{util => ju}

import com.bytedance.bytehouse.clickhouse.sql.ColumnPosition
import com.bytedance.bytehouse.flink.table.data.RichRowData
import com.bytedance.bytehouse.sql.{Ddl, DdlType}
import org.apache.flink.table.api.DataTypes
import org.apache.flink.table.data._
import org.apache.flink.types.RowKind
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class ByteHouseCdwClientTest {

  /**
   * Only the database is configured, and worker-direct flushing is off, so writes go through the
   * server.
   */
  private def serverClient(db: String) = new ByteHouseCdwClient(CnchConfig(db, "", isFlushWorkerDirect = false))

  private def rows(client: ByteHouseCdwClient, db: String, table: String, filter: String = "1 = 1"): Seq[Map[String, AnyRef]] =
    // Rows come back as Scala maps sorted by the string form of id, which gives numeric order
    // while ids stay single-digit, as they do here.
    client.selectAll(db, table, filter).asScala.map(_.asScala.toMap).toSeq.sortBy(_("id").toString)

  /**
   * Declares partition, sort, cluster and unique keys, so every key lookup below has a clause to
   * read.
   */
  private val usersDdl =
    "CREATE TABLE cdw_meta.users (id Int64, name String, score Nullable(Float64), d Date) ENGINE = CnchMergeTree " +
      "PARTITION BY toYYYYMM(d) ORDER BY (id, d) CLUSTER BY id INTO 4 BUCKETS UNIQUE KEY id"

  @Test
  def describesTables(): Unit = {
    val client = serverClient("cdw_meta")
    client.execute(usersDdl)
    assertTrue(client.getAllDatabases().contains("cdw_meta"))
    assertEquals(List("users"), client.retrieveTableNames("cdw_meta").asScala.toList)
    assertTrue(client.retrieveTableDdl("cdw_meta", "users").contains("CLUSTER BY id INTO 4 BUCKETS"))
    assertEquals(List("id", "name", "score", "d"), client.retrieveTableColumnNames("cdw_meta", "users").asScala.toList)
    // The ordered schema keeps declaration order; dropping name and d leaves id before score.
    assertEquals(List("id" -> "Int64", "score" -> "Nullable(Float64)"),
      client.retrieveOrderedTableSchema("cdw_meta", "users").asScala.toList.filterNot(c => Set("name", "d")(c._1)))
    assertEquals("String", client.retrieveUnorderedTableSchema("cdw_meta", "users").get("name"))
    // Index 2 is score, and Nullable(Float64) resolves to Flink's DOUBLE.
    assertEquals(DataTypes.DOUBLE(), client.retrieveTableResolvedSchema("cdw_meta", "users").getColumnDataTypes.get(2))
    // Columns are requested as d, id but returned in table order, id then d.
    assertEquals(List("id", "d"), client.retrieveTableResolvedSchema("cdw_meta", "users", Array("d", "id")).getColumnNames.asScala.toList)
    assertEquals(4, client.retrieveTableRowType("cdw_meta", "users").getFieldCount)

    // The partition key is reported as the column d, not the expression toYYYYMM(d).
    assertEquals(List("d"), client.retrievePartitionKey("cdw_meta", "users").asScala.toList)
    assertEquals(List("id", "d"), client.retrieveSortingKey("cdw_meta", "users").asScala.toList)
    // The sharding key is read from the CLUSTER BY clause.
    assertEquals(List("id"), client.retrieveShardingKey("cdw_meta", "users").asScala.toList)
    assertEquals(List("id"), client.retrieveUniqueKey("cdw_meta", "users").asScala.toList)
    // There is no PRIMARY KEY clause, so the primary key equals the sorting key.
    assertEquals(List("id", "d"), client.retrievePrimaryKey("cdw_meta", "users").asScala.toList)
    assertTrue(client.existsTable("cdw_meta", "users"))
    assertFalse(client.existsTable("cdw_meta", "nobody"))
    // Neither a table of another database nor a name that is a pattern for it counts.
    assertFalse(client.existsTable("cdw_meta_other", "users"))
    // The underscore is a LIKE wildcard that would match users; the exact name must be compared.
    assertFalse(client.existsTable("cdw_meta", "user_"))
    client.close()
  }

  @Test
  def insertsAndReadsRows(): Unit = {
    val client = serverClient("cdw_rows")
    client.execute(usersDdl.replace("cdw_meta", "cdw_rows"))
    client.execute("CREATE TABLE cdw_rows.events (id Int64, kind String) ENGINE = CnchMergeTree ORDER BY id UNIQUE KEY id")

    // Values are positional and follow the table's column order.
    client.insertArrayData("cdw_rows", "users", Seq(Array[Any](1L, "ann", 1.5, LocalDate.of(2024, 1, 2))))
    // score is left out of the map, so it is stored as null.
    client.insertMapData("cdw_rows", "users", ju.Arrays.asList(Map[String, AnyRef]("id" -> Long.box(2), "name" -> "bob", "d" -> LocalDate.of(2024, 2, 3)).asJava))
    client.insertRowData("cdw_rows", "users", Seq(client.constructRowData(RowKind.INSERT, "cdw_rows", "users",
      Array[Any](3L, "cy", null, LocalDate.of(2024, 2, 4)))))
    // Debezium events give d as a day count. The update event replaces row 1 through the unique
    // key, so name becomes ann2 without a second row.
    client.insertDebeziumJson("cdw_rows", "users", Seq(
      """{"op":"c","after":{"id":4,"name":"dee","score":2.0,"d":19800}}""",
      """{"op":"u","before":{"id":1,"name":"ann","score":1.5,"d":19724},"after":{"id":1,"name":"ann2","score":1.5,"d":19724}}"""))
    // Canal JSON carries values as strings that are converted to the column types. The row lands
    // in the table named by the arguments, not the database named inside the message.
    client.insertCanalJson("cdw_rows", "users", Seq(
      """{"type":"INSERT","isDdl":false,"sql":"","database":"x","table":"users","data":[{"id":"5","name":"eve","score":"3.5","d":"2024-03-01"}]}"""))
    // A rich row with no fields that carries a DDL statement for events.
    val ddlRow = new RichRowData("cdw_rows", "events", new GenericRowData(0),
      Some(Ddl("cdw_rows", "events", "ALTER TABLE events ADD COLUMN x Int8", DdlType.AlterTable)))
    // One batch mixes a positional row for events, the DDL row, and a users row built from
    // name-value pairs.
    client.insertRichRowData(Seq(
      client.constructRichRowData(RowKind.INSERT, "cdw_rows", "events", Array[Any](7L, "click")),
      ddlRow,
      client.constructRichRowData(RowKind.INSERT, "cdw_rows", "users", Seq("id" -> 6L, "name" -> "fay", "d" -> LocalDate.of(2024, 3, 9)))))

    val users = rows(client, "cdw_rows", "users")
    // Six names for six ids show that the update on id 1 replaced that row instead of adding one.
    assertEquals(List("ann2", "bob", "cy", "dee", "eve", "fay"), users.map(_("name")))
    assertEquals(List(1.5, null, null, 2.0, 3.5, null), users.map(_("score")))
    // Longs are unboxed so the map compares equal to a map built from a Scala Long literal.
    assertEquals(List(Map("id" -> 7L, "kind" -> "click")), rows(client, "cdw_rows", "events").map(_.mapValues {
      case l: java.lang.Long => Long.unbox(l)
      case v => v
    }.toMap))

    // The filter and the settings string are passed as separate arguments; only the two rows
    // inside the range match.
    assertEquals(List("bob", "cy"), client.select("cdw_rows", "users", Array("name"), "d >= '2024-02-01' AND d < '2024-03-01'", "max_threads = 1")
      .asScala.map(_.get("name").toString).toList.sorted)
    val rowData = client.selectRowData("cdw_rows", "users", Array("id", "name"), "id = 4", "max_threads = 1").asScala.toList
    // Index 1 is name because fields follow the requested column order.
    assertEquals(List("dee"), rowData.map(_.getString(1).toString))
    // Partition ids follow toYYYYMM of d for the three months in the data.
    assertEquals(List("202401", "202402", "202403"),
      client.retrievePartitions("cdw_rows", "users").asScala.map(_.get("partition_id").toString).toList.sorted)
    client.close()
  }

  @Test
  def changesColumnsAndRefreshesItsCaches(): Unit = {
    val client = serverClient("cdw_alter")
    client.execute("CREATE TABLE cdw_alter.items (id Int64, name String) ENGINE = CnchMergeTree ORDER BY id")
    def columns = client.retrieveTableColumnNames("cdw_alter", "items").asScala.toList
    client.insertArrayData("cdw_alter", "items", Seq(Array[Any](1L, "a")))

    client.addColumn("cdw_alter", "items", "price", DataTypes.DECIMAL(10, 2))
    client.addColumn("cdw_alter", "items", "first", "Int32", ColumnPosition.First)
    client.addColumn("cdw_alter", "items", "mid", "String", ColumnPosition.After("id"))
    client.addColumn("cdw_alter", "items", "pre", "String", ColumnPosition.Before("name"))
    assertEquals(List("first", "id", "mid", "pre", "name", "price"), columns)
    assertEquals("Nullable(Decimal(10, 2))", client.retrieveUnorderedTableSchema("cdw_alter", "items").get("price"))
    // The cached row constructor follows the new columns.
    client.insertArrayData("cdw_alter", "items", Seq(Array[Any](0, 2L, "m", "p", "b", new BigDecimal("9.99"))))

    // A Flink STRING becomes Nullable(String). With Unspecified, mid keeps its place after id.
    client.modifyColumn("cdw_alter", "items", "mid", DataTypes.STRING(), ColumnPosition.Unspecified)
    client.modifyColumn("cdw_alter", "items", "pre", "String", ColumnPosition.First)
    assertEquals("Nullable(String)", client.retrieveUnorderedTableSchema("cdw_alter", "items").get("mid"))
    assertEquals("pre", columns.head)
    client.renameColumn("cdw_alter", "items", "name", "title")
    client.dropColumnIfExists("cdw_alter", "items", "first")
    // After the rename and the drop, the remaining columns keep the order set by the moves above.
    assertEquals(List("pre", "id", "mid", "title", "price"), columns)
    // Row 2's value "b" survives the rename and now appears under title.
    assertEquals(List("b"), rows(client, "cdw_alter", "items", "id = 2").map(_("title")))

    // A blank column name is rejected with IllegalArgumentException.
    assertThrows(classOf[IllegalArgumentException], () => client.addColumn("cdw_alter", "items", " ", "Int8"))
    client.truncateTable("cdw_alter", "items")
    assertEquals(Nil, rows(client, "cdw_alter", "items"))
    client.dropTable("cdw_alter", "items")
    assertFalse(client.existsTable("cdw_alter", "items"))
    // Dropping a table that no longer exists does not throw.
    client.dropTableIfExists("cdw_alter", "items")
    client.close()
  }

  @Test
  def serializesEveryType(): Unit = {
    val client = serverClient("cdw_types")
    client.execute("CREATE TABLE cdw_types.t (id Int64, b Bool, i8 Int8, i16 Int16, i32 Int32, f32 Float32, f64 Float64, " +
      "dec Decimal(10, 3), s String, d Date, dt DateTime, dt64 DateTime64(3), arr Array(Int32), m Map(String, Int64)) " +
      "ENGINE = CnchMergeTree ORDER BY id")
    // Uses Flink's internal representations: a Date is an epoch-day Int, DateTime and DateTime64
    // both take TimestampData, strings are StringData, and the decimal's precision and scale match
    // the column.
    val row = GenericRowData.of(Long.box(1), Boolean.box(true), Byte.box(-8), Short.box(-16), Int.box(32), Float.box(1.5f),
      Double.box(2.25), DecimalData.fromBigDecimal(new BigDecimal("12.345"), 10, 3), StringData.fromString("s"),
      Int.box(LocalDate.of(2024, 5, 6).toEpochDay.toInt), TimestampData.fromLocalDateTime(LocalDateTime.of(2024, 5, 6, 7, 8, 9)),
      TimestampData.fromLocalDateTime(LocalDateTime.of(2024, 5, 6, 7, 8, 9, 123000000)),
      new GenericArrayData(Array[AnyRef](Int.box(1), Int.box(2))),
      new GenericMapData(Map[AnyRef, AnyRef](StringData.fromString("k") -> Long.box(3)).asJava))
    client.insertRowData("cdw_types", "t", Seq(row))

    val read = rows(client, "cdw_types", "t").head
    assertEquals(true, read("b"))
    assertEquals(List(-8, -16, 32), List("i8", "i16", "i32").map(read(_).asInstanceOf[Number].intValue))
    assertEquals(1.5f, read("f32").asInstanceOf[Number].floatValue)
    assertEquals(new BigDecimal("12.345"), read("dec"))
    assertEquals("s", read("s"))
    assertEquals(LocalDate.of(2024, 5, 6).toString, read("d").toString)
    // DateTime64(3) keeps the millisecond part.
    assertTrue(read("dt64").toString.startsWith("2024-05-06 07:08:09.123"))
    // Arrays come back as java.sql.Array.
    assertEquals(List(1, 2), read("arr").asInstanceOf[java.sql.Array].getArray.asInstanceOf[Array[AnyRef]].toList)
    assertTrue(read("m").toString.contains("\"k\""))
    client.close()
  }

  @Test
  def reachesTheServerInEachConnectionMode(): Unit = {
    // The table is created through the server client before the other modes try to reach it.
    serverClient("cdw_modes").execute("CREATE TABLE cdw_modes.t (id Int64) ENGINE = CnchMergeTree ORDER BY id")
    // Two constructors take a region, host and port with credentials, one takes an address,
    // cluster, database and table, and one takes a config.
    val clients = Seq(
      new ByteHouseCdwClient("REGION_A", "localhost", 19000, "api-token", "vw_a,vw_b"),
      new ByteHouseCdwClient("REGION_A", "localhost", 19000, "service-token", "account", "user", "", "vw_a"),
      new ByteHouseCdwClient("localhost:19000", "cluster", "cdw_modes", "t"),
      new ByteHouseCdwClient(CnchConfig("cdw_modes", "t")))
    clients.zipWithIndex.foreach { case (client, i) =>
      assertTrue(client.retrieveTableNames("cdw_modes").contains("t"))
      // Each client inserts its own index as id, so the final read shows which modes wrote
      // successfully.
      client.insertArrayData("cdw_modes", "t", Seq(Array[Any](i.toLong)))
      client.close()
    }
    // A fresh server client reads all four ids, one per connection mode.
    assertEquals(List(0L, 1L, 2L, 3L), rows(serverClient("cdw_modes"), "cdw_modes", "t").map(_("id")))
  }
}
