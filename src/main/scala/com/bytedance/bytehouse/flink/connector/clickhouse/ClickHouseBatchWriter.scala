package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.SinkCriteria.{BatchFlushable, IntervalFlushLike}
import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.AbstractClickHouseShardMetrics
import com.bytedance.bytehouse.flink.table.{BatchBuffer, RichBatch}
import com.bytedance.bytehouse.flink.table.RowKindUtils.SinkMode
import org.apache.flink.api.common.state.{CheckpointListener, State}
import org.apache.flink.table.data.RowData

import scala.collection.mutable

/**
 * Gathers rows in a buffer and hands them on as a batch when the buffer holds `flushBatchSize`
 * rows, or when `flushInterval` has passed since the last batch. The interval trigger starts with
 * the writer, and `close` hands on what is left.
 */
trait ClickHouseBatchWriter[A <: RowData, -C <: State]
  extends BatchFlushable[A] with IntervalFlushLike with CheckpointListener with AutoCloseable {

  protected val config: ClickHouseBatchWriter.Config

  protected val metricsOpt: Option[AbstractClickHouseShardMetrics] = None

  protected val partitionerOpt: Option[ClickHousePartitioner[A]]

  /** Whether a row may stay in a batch that is cleansed after failed flushes; every row by default. */
  protected val isValidRow: A => Boolean = _ => true

  implicit def sinkMode: SinkMode

  protected final val buffer: BatchBuffer[A] = new BatchBuffer[A]

  protected final val flushTimeProfiler: ClickHouseBatchWriter.TimeProfiler = new ClickHouseBatchWriter.TimeProfiler

  override protected def triggerIntervalMillis: Long = config.flushInterval.toMillis

  scheduleIntervalTrigger()

  override def collect(row: A): Unit = buffer.synchronized {
    buffer += row
    if (buffer.size >= config.flushBatchSize) flush()
  }

  /** Takes a whole batch, such as one restored from a checkpoint, past the buffer. */
  def collectBatch(richBatch: RichBatch[A]): Unit

  /** Hands on the buffer without rescheduling the interval trigger. */
  def flushOneTime(): Unit

  /** The batch, or one batch per partition where a partitioner is given. */
  protected final def partitioned(batch: RichBatch[A]): Seq[RichBatch[A]] =
    partitionerOpt.fold(Seq(batch))(_.partition(batch))

  /** Writes the rows of the batch; `isRetryable` lets the statement retry a failure itself. */
  protected def partitionAndFlushRows(batch: RichBatch[A], isRetryable: Boolean): Unit

  /** Adds the rows not yet written to `state`. */
  def checkpoint(checkpointId: Long, state: C): Unit

  override def close(): Unit =
    try flush()
    finally shutdownIntervalTrigger()
}

object ClickHouseBatchWriter {

  /** What a writer reads of its sink's config. */
  type Config = ClickHouseConfigLike with ClickHouseSinkConfigLike

  /** The time spent in each named step, summed. */
  final class TimeProfiler {
    private val elapsedMillis = mutable.LinkedHashMap.empty[String, Long]

    def time[T](step: String)(f: => T): T = {
      val startedAt = System.currentTimeMillis()
      try f
      finally synchronized {
        elapsedMillis(step) = elapsedMillis.getOrElse(step, 0L) + System.currentTimeMillis() - startedAt
      }
    }

    override def toString: String = synchronized {
      elapsedMillis.map { case (step, ms) => s"$step: $ms ms" }.mkString("Flush time [", ", ", "]")
    }
  }
}
