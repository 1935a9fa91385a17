package com.bytedance.bytehouse.flink.connector.cnch.api.java

import java.sql.DriverManager
import java.time.LocalDate
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.Using
import com.bytedance.bytehouse.flink.table.RowTypeUtils
import org.apache.flink.api.common.state.CheckpointListener
import org.apache.flink.api.java.functions.KeySelector
import org.apache.flink.configuration.Configuration
import org.apache.flink.metrics.{Gauge, Metric, MetricConfig, MetricGroup}
import org.apache.flink.metrics.reporter.{MetricReporter, MetricReporterFactory}
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment
import org.apache.flink.streaming.api.functions.sink.SinkFunction
import org.apache.flink.streaming.api.functions.source.{RichSourceFunction, SourceFunction}
import org.apache.flink.streaming.api.functions.source.SourceFunction.SourceContext
import org.apache.flink.table.api.DataTypes
import org.apache.flink.table.data.{DecimalData, GenericRowData, RowData, StringData}
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

object CnchSinkFunctionBuilderTest {

  def exec(db: String, sql: String*): Unit =
    Using.resource(DriverManager.getConnection(s"jdbc:bytehouse://localhost:19000/$db")) { conn =>
      sql.foreach(conn.createStatement().execute)
    }

  def query(db: String, sql: String): Seq[Seq[AnyRef]] =
    Using.resource(DriverManager.getConnection(s"jdbc:bytehouse://localhost:19000/$db")) { conn =>
      val rs = conn.createStatement().executeQuery(sql)
      Iterator.continually(rs.next()).takeWhile(identity)
        .map(_ => (1 to rs.getMetaData.getColumnCount).map(rs.getObject)).toVector
    }

  def count(db: String, table: String): Long =
    scala.util.Try(query(db, s"SELECT count(*) FROM $db.$table").head.head.toString.toLong).getOrElse(-1L)

  /**
   * Runs `sink` in a local Flink behind `source`, at `sinkParallelism` (1 chains it to the source),
   * by the rows' id where `keyed`, with checkpoints where given.
   */
  def run(source: SourceFunction[RowData], sink: SinkFunction[RowData], checkpointMillis: Long = 0,
          conf: Configuration = new Configuration(), whileRunning: () => Unit = () => (),
          sinkParallelism: Int = 2, keyed: Boolean = false): Unit = {
    val env = StreamExecutionEnvironment.createLocalEnvironment(2, conf)
    // The first checkpoint comes a whole interval after the start.
    if (checkpointMillis > 0) env.enableCheckpointing(checkpointMillis).getCheckpointConfig.setMinPauseBetweenCheckpoints(checkpointMillis)
    val rows = env.addSource(source, InternalTypeInfo.of(RowTypeUtils.rowTypeOf(names.asScala.toArray, types.asScala.toArray)))
      .setParallelism(1)
    (if (keyed) rows.keyBy(new KeySelector[RowData, java.lang.Long] { def getKey(r: RowData) = r.getLong(0) }) else rows)
      .addSink(sink).setParallelism(sinkParallelism)
    val job = env.executeAsync()
    whileRunning()
    job.getJobExecutionResult.get()
  }

  val names: java.util.List[String] = Seq("id", "name", "price", "d").asJava
  val types: java.util.List[org.apache.flink.table.types.DataType] =
    Seq(DataTypes.BIGINT(), DataTypes.STRING(), DataTypes.DECIMAL(10, 2), DataTypes.DATE()).asJava
  val columns = "(id Int64, name String, price Nullable(Decimal(10, 2)), d Date)"

  def row(id: Long, price: Long = -1, name: String = "n"): GenericRowData = GenericRowData.of(Long.box(id), StringData.fromString(name),
    DecimalData.fromUnscaledLong(if (price < 0) id else price, 10, 2),
    Int.box(LocalDate.of(2024, 1, 1).toEpochDay.toInt))

  /**
   * Emits rows, then runs `after` (given how many rows the table holds within a few seconds), and
   * stays open until it returns, so rows that land meanwhile were not flushed by a closing sink.
   */
  class Rows(ids: Seq[Long], after: () => Unit, rowOf: Long => RowData = row(_)) extends SourceFunction[RowData] {
    override def run(ctx: SourceContext[RowData]): Unit = {
      ids.foreach(id => ctx.collect(rowOf(id)))
      after()
    }
    override def cancel(): Unit = ()
  }

  /** Waits up to `millis` (10 s) for `cond`. */
  def await(cond: => Boolean, millis: Long = 10000): Unit = {
    val deadline = System.currentTimeMillis() + millis
    while (!cond && System.currentTimeMillis() < deadline) Thread.sleep(20)
  }

  def awaitCount(db: String, table: String, n: Long): Long = {
    await(count(db, table) >= n)
    count(db, table)
  }

  val landedBeforeEnd = new ConcurrentHashMap[String, Long]()

  /** Holds the gauges the sinks register, by name. */
  val gauges = new ConcurrentHashMap[String, Gauge[_]]()

  class GaugeReporter extends MetricReporter with MetricReporterFactory {
    override def createMetricReporter(properties: Properties): MetricReporter = this
    override def open(config: MetricConfig): Unit = ()
    override def close(): Unit = ()
    override def notifyOfAddedMetric(metric: Metric, name: String, group: MetricGroup): Unit = metric match {
      case g: Gauge[_] => gauges.put(group.getMetricIdentifier(name), g)
      case _ =>
    }
    override def notifyOfRemovedMetric(metric: Metric, name: String, group: MetricGroup): Unit = ()
  }

  /**
   * On its first run, emits rows and, once a checkpoint has completed after them, runs
   * `beforeFailing` and fails; the rerun emits `rerunIds`.
   */
  class FailAfterCheckpoint(ids: Seq[Long], beforeFailing: () => Unit, rerunIds: Seq[Long] = Nil, rowOf: Long => RowData = row(_))
    extends RichSourceFunction[RowData] with CheckpointListener {
    @volatile private var checkpointed = false
    override def run(ctx: SourceContext[RowData]): Unit = if (getRuntimeContext.getTaskInfo.getAttemptNumber == 0) {
      ids.foreach(id => ctx.getCheckpointLock.synchronized(ctx.collect(rowOf(id))))
      Thread.sleep(300)
      checkpointed = false
      await(checkpointed)
      beforeFailing()
      throw new RuntimeException("Fails after a checkpoint")
    } else rerunIds.foreach(id => ctx.collect(rowOf(id)))
    override def notifyCheckpointComplete(checkpointId: Long): Unit = checkpointed = true
    override def cancel(): Unit = ()
  }

  def restartOnce(): Configuration = new Configuration().tap { conf =>
    conf.setString("restart-strategy.type", "fixed-delay")
    conf.setString("restart-strategy.fixed-delay.attempts", "1")
    conf.setString("restart-strategy.fixed-delay.delay", "2 s")
  }
}

class CnchSinkFunctionBuilderTest {
  import CnchSinkFunctionBuilderTest._

  private def builder(db: String) =
    new CnchSinkFunctionBuilder.Insert(db, "rows").withSchema(names, types).withFlushBatchSize(100).withFlushIntervalMillis(300)

  @Test
  def insertsEveryRowOnceFlushedBySizeAndByInterval(): Unit = {
    exec("sink_ins", s"CREATE TABLE sink_ins.rows $columns ENGINE = CnchMergeTree ORDER BY id")
    // 250 rows over two subtasks: a batch of 100 each by size, the other 50 by the interval, before the sink closes.
    run(new Rows(1L to 250L, () => landedBeforeEnd.put("sink_ins", awaitCount("sink_ins", "rows", 250))), builder("sink_ins").build())
    assertEquals(250L, landedBeforeEnd.get("sink_ins"))
    assertEquals(Seq(Seq(250L, 250L, 31375L)),
      query("sink_ins", "SELECT count(*), count(DISTINCT id), sum(id) FROM sink_ins.rows").map(_.map(_.toString.toLong)))
    assertEquals(Seq(Seq("n", "2.50", "2024-01-01")), query("sink_ins", "SELECT name, price, d FROM sink_ins.rows WHERE id = 250").map(_.map(_.toString)))
  }

  @Test
  def retriesAFailedFlushAndCleansesInvalidRowsAtTheValidationAttempt(): Unit = {
    // The table comes only after the first flushes have failed.
    run(new Rows(1L to 100L, () => { Thread.sleep(600); exec("sink_retry", s"CREATE TABLE sink_retry.rows $columns ENGINE = CnchMergeTree ORDER BY id") }),
      builder("sink_retry").withJdbcMaxRetryBackoffMillis(200).build())
    assertEquals(Seq(Seq(100L, 100L)), query("sink_retry", "SELECT count(*), count(DISTINCT id) FROM sink_retry.rows").map(_.map(_.toString.toLong)))

    // A price with more digits than DECIMAL(10, 2) fails the flush; the lenient validator drops that row on the second attempt.
    exec("sink_valid", s"CREATE TABLE sink_valid.rows $columns ENGINE = CnchMergeTree ORDER BY id")
    val conf = new Configuration()
    conf.setString("metrics.reporter.gauges.factory.class", classOf[GaugeReporter].getName)
    run(new Rows(1L to 100L, () => (), id => row(id, if (id == 7) 12345678901234L else -1)),
      builder("sink_valid").withSinkDataValidationMode("LENIENT").withJdbcMaxRetryBackoffMillis(0).build(), conf = conf)
    assertEquals(99L, count("sink_valid", "rows"))
    assertEquals(Seq.empty, query("sink_valid", "SELECT id FROM sink_valid.rows WHERE id = 7"))
    assertEquals(1L, gauges.asScala.collect { case (id, g) if id.contains("sink_valid") && id.endsWith("rejectedRecords") =>
      g.getValue.asInstanceOf[java.lang.Long].longValue }.sum)
  }

  @Test
  def restoredJobWritesTheRowsCarriedInState(): Unit = {
    exec("sink_restore", s"CREATE TABLE sink_restore.rows $columns ENGINE = CnchMergeTree ORDER BY id")
    // Rows stay buffered (no size, interval or checkpoint flush), so only the checkpoint state has them.
    val sink = builder("sink_restore").withFlushBatchSize(1000).withFlushIntervalMillis(3600000)
      .waitForCheckpointDrainBuffer(false).withFlushMaxRetries(0).build()
    // The table comes back between the failed run and the rerun.
    // The first run drops the table before it fails, so that its closing sink writes nothing.
    val source = new FailAfterCheckpoint(1L to 40L, () => exec("sink_restore", "DROP TABLE sink_restore.rows"))
    run(source, sink, checkpointMillis = 100, conf = restartOnce(), whileRunning = () => {
      await(count("sink_restore", "rows") < 0)
      Thread.sleep(1000)
      exec("sink_restore", s"CREATE TABLE sink_restore.rows $columns ENGINE = CnchMergeTree ORDER BY id")
    })
    assertEquals(Seq(Seq(40L, 40L)), query("sink_restore", "SELECT count(*), count(DISTINCT id) FROM sink_restore.rows").map(_.map(_.toString.toLong)))
  }

  @Test
  def builderRefusesWhatItsChecksRefuse(): Unit = {
    assertThrows(classOf[IllegalArgumentException], () => new CnchSinkFunctionBuilder.Insert(" ", "rows"))
    assertThrows(classOf[IllegalArgumentException], () => builder("db").withFlushBatchSize(99))
    assertThrows(classOf[IllegalArgumentException], () => builder("db").withFlushIntervalMillis(99))
    assertThrows(classOf[IllegalArgumentException], () => builder("db").withFlushQueueCapacity(0))
  }
}
