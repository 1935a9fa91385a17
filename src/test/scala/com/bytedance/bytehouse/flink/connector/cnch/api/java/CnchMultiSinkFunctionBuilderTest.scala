package com.bytedance.bytehouse.flink.connector.cnch.api.java

import java.time.Duration

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.flink.connector.cnch.CnchConfig
import com.bytedance.bytehouse.flink.table.data.RichRowData
import com.bytedance.bytehouse.sql.{Ddl, DdlType}
import org.apache.flink.configuration.Configuration
import org.apache.flink.streaming.api.functions.source.SourceFunction
import org.apache.flink.streaming.api.functions.source.SourceFunction.SourceContext
import org.apache.flink.table.data.{GenericRowData, RowData, StringData}
import org.apache.flink.types.RowKind
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

object CnchMultiSinkFunctionBuilderTest {
  import CnchSinkFunctionBuilderTest._

  /** Runs `emit` as the source, in the task. */
  class Emit(emit: SourceContext[RowData] => Unit) extends SourceFunction[RowData] {
    override def run(ctx: SourceContext[RowData]): Unit = emit(ctx)
    override def cancel(): Unit = ()
  }

  def rich(db: String, table: String, row: GenericRowData): RichRowData = new RichRowData(db, table, row)

  def ddl(db: String, table: String, sql: String): RichRowData =
    new RichRowData(db, table, new GenericRowData(0), Some(Ddl(db, table, sql, DdlType.AlterTable)))

  /** The sink chained to the source and given the very rows, so that they stay RichRowData. */
  def chained(conf: Configuration = new Configuration()): Configuration = conf.tap(_.setString("pipeline.object-reuse", "true"))

  def idsWith(db: String, name: String, column: String): Seq[String] =
    query(db, s"SELECT id, $column FROM $db.$name ORDER BY id").map(_.mkString(" "))
}

class CnchMultiSinkFunctionBuilderTest {
  import CnchMultiSinkFunctionBuilderTest._
  import CnchSinkFunctionBuilderTest._
  import CnchUpsertAndExactlyOnceSinkTest.table

  /** Rows wait in their table's buffer until its output format is closed. */
  private def builder(cleanupInterval: Duration = Duration.ofMinutes(10)) =
    new CnchMultiSinkFunctionBuilder.MultiRowDataTable(cleanupInterval).withFlushBatchSize(1000).withFlushIntervalMillis(3600000)

  @Test
  def writesEachTableItsRowsAndRunsItsDdlBetweenThem(): Unit = {
    table("multi", "", "a")
    table("multi", name = "b")
    val source = new Emit(ctx => {
      val deleted = row(2).tap(_.setRowKind(RowKind.DELETE))
      Seq(rich("multi", "a", row(1)), rich("multi", "b", row(1)), rich("multi", "b", row(2)), rich("multi", "a", row(2)),
        rich("multi", "b", deleted), ddl("multi", "a", "ALTER TABLE multi.a ADD COLUMN extra String")).foreach(ctx.collect)
      // The chained sink ran the DDL within collect, after closing a's format wrote its rows.
      landedBeforeEnd.put("multi", count("multi", "a"))
      ctx.collect(ddl("multi", "missing", "ALTER TABLE multi.missing ADD COLUMN extra String"))
      val r = row(3)
      ctx.collect(rich("multi", "a", GenericRowData.of((0 until 4).map(r.getField) :+ StringData.fromString("x"): _*)))
    })
    // b's own config makes it an upsert table, where a delete removes its key.
    val sink = builder().addTableConfigList(Seq(new CnchConfig("multi", "b", sinkMode = "UPSERT")).asJava).build()
    run(source, sink, conf = chained(), sinkParallelism = 1)
    assertEquals(2L, landedBeforeEnd.get("multi"))
    assertEquals(Seq("1 ", "2 ", "3 x"), idsWith("multi", "a", "extra"))
    assertEquals(Seq("1 0.01"), idsWith("multi", "b", "price"))
  }

  @Test
  def aFinalFlushThatFailsFailsTheJob(): Unit = {
    table("multi_lost", "", "a")
    // The table is gone before the sink closes, so the rows that closing its format writes fail.
    val source = new Emit(ctx => {
      ctx.collect(rich("multi_lost", "a", row(1)))
      exec("multi_lost", "DROP TABLE multi_lost.a")
    })
    assertThrows(classOf[Exception], () => run(source, builder().withFlushMaxRetries(0).build(), conf = chained(), sinkParallelism = 1))
  }

  @Test
  def evictsAnIdleTableWhichComesBackWithItsNextRow(): Unit = {
    table("multi_idle", "", "a")
    // The first cleanup comes 10 s after the start: closing the idle format writes its row.
    val source = new Emit(ctx => Seq(1L, 2L).foreach { id =>
      ctx.collect(rich("multi_idle", "a", row(id)))
      await(count("multi_idle", "a") == id, 15000)
      landedBeforeEnd.put("multi_idle", count("multi_idle", "a"))
    })
    run(source, builder(Duration.ofSeconds(1)).build(), conf = chained(), sinkParallelism = 1)
    assertEquals(2L, landedBeforeEnd.get("multi_idle"))
  }

  @Test
  def restoredJobWritesTheCarriedRowsToTheirTables(): Unit = {
    val db = "multi_restore"
    Seq("a", "b").foreach(table(db, "", _))
    // The first run drops the tables before it fails, so that its closing formats write nothing.
    val source = new FailAfterCheckpoint(1L to 20L, () => exec(db, s"DROP TABLE $db.a", s"DROP TABLE $db.b"),
      rowOf = id => rich(db, if (id % 2 == 0) "a" else "b", row(id)))
    run(source, builder().withFlushMaxRetries(0).build(), checkpointMillis = 100, conf = chained(restartOnce()),
      sinkParallelism = 1, whileRunning = () => {
        await(count(db, "b") < 0)
        Thread.sleep(1000)
        Seq("a", "b").foreach(table(db, "", _))
      })
    assertEquals(Seq(Seq(10L, 110L)), query(db, s"SELECT count(*), sum(id) FROM $db.a").map(_.map(_.toString.toLong)))
    assertEquals(Seq(Seq(10L, 100L)), query(db, s"SELECT count(*), sum(id) FROM $db.b").map(_.map(_.toString.toLong)))
  }
}
