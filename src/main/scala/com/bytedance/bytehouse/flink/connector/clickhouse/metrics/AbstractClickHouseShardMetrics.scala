/*
 * Counts a sink shard's ingested, flushed and rejected rows and its pending batches in atomic
 * longs, each exposed as a gauge in the metric group, and records when the current flush started.
 * Writers call the inc, dec, start and finish methods, while a daemon Timer thread reads the same
 * atomics every intervalSeconds and logs them together with the latest query id. Closing cancels
 * the timer.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.metrics

import java.util.{Timer, TimerTask}
import java.util.concurrent.atomic.AtomicLong

import com.bytedance.bytehouse.table.QualifiedTableName
import org.apache.flink.metrics.{Gauge, MetricGroup}
import com.bytedance.bytehouse.commons.ChainingOps._
import org.apache.logging.log4j.LogManager

/**
 * The counts of a sink's rows and batches, registered in `group` and logged every
 * `intervalSeconds` (while idle too, if `logMetricsWhenIdle`).
 */
abstract class AbstractClickHouseShardMetrics(
    group: MetricGroup,
    intervalSeconds: Int,
    tableName: QualifiedTableName,
    logMetricsWhenIdle: Boolean
) extends AutoCloseable {

  val metricGroup: MetricGroup = group
  val updateIntervalSeconds: Int = intervalSeconds
  val qualifiedTableName: QualifiedTableName = tableName

  @transient private lazy val log = LogManager.getLogger

  /** The id of the last query the sink sent, if it has one. */
  protected def latestQueryId: Option[String]

  /**
   * The gauge reads the atomic on every poll, so later adds show up without registering it again.
   */
  private def longGauge(name: String): AtomicLong = new AtomicLong().tap { value =>
    group.gauge[java.lang.Long, Gauge[java.lang.Long]](name, new Gauge[java.lang.Long] {
      override def getValue: java.lang.Long = value.get
    })
  }

  private val ingestedRecords = longGauge("ingestedRecords")
  private val flushedRecords = longGauge("flushedRecords")
  private val rejectedRecords = longGauge("rejectedRecords")
  private val pendingBatches = longGauge("pendingBatches")
  /**
   * -1 means no flush is running; startFlushing stores the wall-clock start.
   */
  private val flushStartedAt = new AtomicLong(-1)

  def incIngestedRecords(n: Long): Unit = ingestedRecords.addAndGet(n)
  def incFlushedRecords(n: Long): Unit = flushedRecords.addAndGet(n)
  def incRejectedRecords(n: Long): Unit = rejectedRecords.addAndGet(n)
  def incPendingBatches(n: Long): Unit = pendingBatches.addAndGet(n)
  def decPendingBatches(n: Long): Unit = pendingBatches.addAndGet(-n)

  def startFlushing(): Unit = flushStartedAt.set(System.currentTimeMillis())
  def finishFlushing(): Unit = flushStartedAt.set(-1)

  /** How long the flush going on has taken so far, 0 when none is. */
  def ongoingFlushElapsedMillis: Long = flushStartedAt.get match {
    case -1 => 0
    // A flush started at 1000 ms and read at 1450 ms gives 450.
    case startedAt => System.currentTimeMillis() - startedAt
  }

  /**
   * Used only by the timer thread; the starting (-1, -1) differs from the initial (0, 0), so the
   * first run always logs.
   */
  private var lastLogged = (-1L, -1L)

  private val timer = new Timer(s"ShardMetrics@$tableName", true)
  // The first run comes one interval after construction; Timer.schedule rejects a period of zero
  // or less, so intervalSeconds must be positive.
  timer.schedule(new TimerTask {
    override def run(): Unit = {
      val current = (ingestedRecords.get, flushedRecords.get)
      // Only movement in the ingested or flushed count counts as activity; rejected rows or
      // pending batches changing on their own do not trigger a log.
      if (logMetricsWhenIdle || current != lastLogged) {
        log.info(s"[$tableName] ingested ${current._1}, flushed ${current._2}, rejected ${rejectedRecords.get} rows; " +
          s"${pendingBatches.get} batches pending; latest query ${latestQueryId.getOrElse("none")}")
      }
      lastLogged = current
    }
  }, intervalSeconds * 1000L, intervalSeconds * 1000L)

  /**
   * Stops future runs; a run already in progress still finishes.
   */
  override def close(): Unit = timer.cancel()
}
