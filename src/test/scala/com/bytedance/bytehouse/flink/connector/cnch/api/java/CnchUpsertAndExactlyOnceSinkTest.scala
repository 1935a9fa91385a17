package com.bytedance.bytehouse.flink.connector.cnch.api.java

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.flink.table.data.RichRowData
import org.apache.flink.api.common.state.CheckpointListener
import org.apache.flink.configuration.Configuration
import org.apache.flink.streaming.api.functions.source.SourceFunction
import org.apache.flink.streaming.api.functions.source.SourceFunction.SourceContext
import org.apache.flink.table.data.RowData
import org.apache.flink.types.RowKind
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

object CnchUpsertAndExactlyOnceSinkTest {
  import CnchSinkFunctionBuilderTest._

  /**
   * Emits (kind, id, name, updated columns) rows, priced by id and name's version (v2 of 1 costs
   * 1.02): RichRowData where columns are named.
   */
  class Changelog(db: String, events: Seq[(String, Long, String, Set[String])]) extends SourceFunction[RowData] {
    override def run(ctx: SourceContext[RowData]): Unit = events.foreach { case (kind, id, name, columns) =>
      val r = row(id, price = id * 100 + name.last.asDigit, name = name)
      r.setRowKind(RowKind.values.find(_.shortString == kind).get)
      ctx.collect(if (columns.isEmpty) r else new RichRowData(db, "rows", r).tap(_.setUpdateColumns(columns)))
    }
    override def cancel(): Unit = ()
  }

  /**
   * Emits rows and, after they reach the buffer tables, notes the target's count; the rows that
   * follow come once a checkpoint has completed, and the source ends after one more, so that the
   * final checkpoint merges the first rows' slot again.
   */
  class TwoCheckpoints(db: String, first: Seq[Long], next: Seq[Long], beforeCheckpoint: () => Unit = () => ())
    extends SourceFunction[RowData] with CheckpointListener {
    @volatile private var checkpointed = false
    override def run(ctx: SourceContext[RowData]): Unit = {
      first.foreach(id => ctx.collect(row(id)))
      Thread.sleep(400)
      landedBeforeEnd.put(db, count(db, "rows"))
      beforeCheckpoint()
      await(checkpointed)
      next.foreach(id => ctx.collect(row(id)))
      checkpointed = false
      await(checkpointed)
    }
    override def notifyCheckpointComplete(checkpointId: Long): Unit = checkpointed = true
    override def cancel(): Unit = ()
  }

  def table(db: String, clauses: String = " UNIQUE KEY id", name: String = "rows"): Unit =
    exec(db, s"CREATE TABLE $db.$name $columns ENGINE = CnchMergeTree ORDER BY id$clauses")

  def contents(db: String): Seq[String] =
    query(db, s"SELECT id, name, price FROM $db.rows ORDER BY id").map(_.mkString(" "))

  def bufferTables(db: String): Seq[String] = query(db, s"SHOW TABLES FROM $db").map(_.head.toString).filter(_.startsWith("sink_buffer"))
}

class CnchUpsertAndExactlyOnceSinkTest {
  import CnchSinkFunctionBuilderTest._
  import CnchUpsertAndExactlyOnceSinkTest._

  private def upsert(db: String) = new CnchSinkFunctionBuilder.Upsert(db, "rows").withSchema(names, types)
    .withPrimaryKey(Seq("id").asJava).withFlushBatchSize(100).withFlushIntervalMillis(200)

  @Test
  def upsertLeavesTheLastStateOfEachKey(): Unit = {
    table("ups_full")
    val events = (1L to 5L).map(("+I", _, "v1", Set.empty[String])) ++ Seq(("-U", 2L, "v1", Set.empty[String]),
      ("+U", 2L, "v2", Set.empty[String]), ("-D", 3L, "v1", Set.empty[String]), ("+U", 4L, "v2", Set.empty[String]),
      ("+U", 4L, "v3", Set.empty[String]), ("+I", 6L, "v1", Set.empty[String]), ("-D", 6L, "v1", Set.empty[String]),
      // A delete of a key the table never held counts as a row of the batch, as a server counts it.
      ("-D", 8L, "v1", Set.empty[String]))
    run(new Changelog("ups_full", events), upsert("ups_full").build(), keyed = true)
    assertEquals(Seq("1 v1 1.01", "2 v2 2.02", "4 v3 4.03", "5 v1 5.01"), contents("ups_full"))
  }

  @Test
  def partialUpsertMovesOnlyTheNamedColumnsAndEachModeDeletesItsWay(): Unit = {
    // Rows reach the chained sink as they are, RichRowData with its update columns too.
    val conf = new Configuration()
    conf.setString("pipeline.object-reuse", "true")
    val events = Seq(("+I", 1L, "v1", Set.empty[String]), ("+I", 2L, "v1", Set.empty[String]),
      ("+U", 1L, "v2", Set("name")), ("-D", 2L, "v1", Set.empty[String]))
    for ((db, mode, expected) <- Seq(
      ("ups_part", "UPSERT", Seq("1 v2 1.01")),
      ("ups_null", "UPSERT_WITH_DELETE_TO_NULL", Seq("1 v2 1.01", "2  null")))) {
      table(db, " UNIQUE KEY id SETTINGS enable_unique_partial_update = 1")
      run(new Changelog(db, events), upsert(db).withSinkMode(mode).build(), conf = conf, sinkParallelism = 1)
      assertEquals(expected, contents(db), mode)
    }
    // Without a primary key an upsert sink has nothing to upsert by, and its writer refuses the INSERT mode.
    val noKey = new CnchSinkFunctionBuilder.Upsert("ups_part", "rows").withSchema(names, types).build()
    val failure = assertThrows(classOf[Exception], () => run(new Changelog("ups_part", events), noKey))
    assertTrue(Iterator.iterate[Throwable](failure)(_.getCause).takeWhile(_ != null)
      .exists(e => String.valueOf(e.getMessage).contains("Invalid sink mode for UNIFIED_UPSERT: INSERT")))
  }

  private def exactlyOnce(db: String) = new CnchSinkFunctionBuilder.Insert(db, "rows").withSchema(names, types)
    .withFlushBatchSize(100).withFlushIntervalMillis(100).withJobId("j1").withSinkStrategy("EXACTLY_ONCE_TRANSACTION")

  @Test
  def exactlyOnceRowsReachTheTargetWhenTheirCheckpointCompletes(): Unit = {
    table("eo_basic", "")
    run(new TwoCheckpoints("eo_basic", 1L to 20L, 21L to 30L), exactlyOnce("eo_basic").build(), checkpointMillis = 1500)
    // Flushed to the buffer tables, the first rows were not in the target before their checkpoint.
    assertEquals(0L, landedBeforeEnd.get("eo_basic"))
    assertEquals(Seq(Seq(30L, 30L)), query("eo_basic", "SELECT count(*), count(DISTINCT id) FROM eo_basic.rows").map(_.map(_.toString.toLong)))
    assertEquals(Seq.empty, bufferTables("eo_basic"))
  }

  @Test
  def exactlyOnceRunsAFailedMergeAgainAndGoesOnAfterARestore(): Unit = {
    table("eo_retry", "")
    // The first merge finds no target table and is rolled back; the next checkpoint runs it again.
    val rolledBack = "SELECT count(*) FROM system.cnch_transactions WHERE commit_ts > 0"
    def numRolledBack = query("eo_retry", rolledBack).head.head.toString.toLong
    val before = numRolledBack
    run(new TwoCheckpoints("eo_retry", 1L to 10L, Nil, () => exec("eo_retry", "RENAME TABLE eo_retry.rows TO eo_retry.away")),
      exactlyOnce("eo_retry").build(), checkpointMillis = 1000, sinkParallelism = 1, whileRunning = () => {
        await(numRolledBack > before)
        exec("eo_retry", "RENAME TABLE eo_retry.away TO eo_retry.rows")
      })
    assertTrue(numRolledBack > before)
    assertEquals(Seq(Seq(10L, 10L)), query("eo_retry", "SELECT count(*), count(DISTINCT id) FROM eo_retry.rows").map(_.map(_.toString.toLong)))

    // Restored after its first checkpoint's rows were merged, the job writes its next rows to the slot the next merge takes.
    table("eo_restore", "")
    val source = new FailAfterCheckpoint(1L to 20L, () => await(count("eo_restore", "rows") == 20), 21L to 30L)
    run(source, exactlyOnce("eo_restore").build(), checkpointMillis = 1000, conf = restartOnce())
    assertEquals(Seq(Seq(30L, 30L)), query("eo_restore", "SELECT count(*), count(DISTINCT id) FROM eo_restore.rows").map(_.map(_.toString.toLong)))

    val missingJobId = assertThrows(classOf[IllegalArgumentException],
      () => new CnchSinkFunctionBuilder.Insert("eo", "rows").withSinkStrategy("EXACTLY_ONCE_TRANSACTION"))
    assertEquals("requirement failed: Unique job ID is mandatory for exactly-once flush", missingJobId.getMessage)
  }
}
