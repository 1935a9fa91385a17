package com.bytedance.bytehouse.flink.connector.clickhouse

import java.util.concurrent.atomic.AtomicLong

import com.bytedance.bytehouse.commons.{CallByLambdaOperable0, SimpleRateLimiter}
import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.AbstractClickHouseShardMetrics
import com.bytedance.bytehouse.flink.connector.jdbc.JdbcBatchFlushOperationHandler
import com.bytedance.bytehouse.flink.table.{RichBatch, RowTypeUtils}
import com.bytedance.bytehouse.flink.table.data.RichRowData
import com.bytedance.bytehouse.flink.table.jdbc.RowSerializer
import com.bytedance.bytehouse.jdbc.LazyPreparedStatement
import org.apache.flink.api.common.io.RichOutputFormat
import org.apache.flink.api.common.state.{CheckpointListener, State}
import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.configuration.Configuration
import org.apache.flink.metrics.MetricGroup
import org.apache.flink.table.data.{GenericRowData, RowData}
import org.apache.flink.table.runtime.typeutils.{InternalTypeInfo, RowDataSerializer}
import org.apache.flink.table.types.DataType
import org.apache.logging.log4j.Level

import scala.util.Try

/**
 * Writes rows through one lazy writer per shard, taking the shards in turn, at most
 * `maxRowsPerSecond` rows a second; checkpoints hand on what the writers have not written.
 */
abstract class AbstractClickHouseShardOutputFormat[A <: RowData, C <: State](
    config: ClickHouseBatchWriter.Config,
    protected val fieldNames: Array[String],
    protected val fieldTypes: Array[DataType],
    val rowDataTypeInfo: TypeInformation[A],
    @transient restoredMetrics: Option[AbstractClickHouseShardMetrics] = None
) extends RichOutputFormat[A] with CheckpointListener {

  protected def rowDataValidator: AbstractClickHouseShardOutputFormat.RowDataValidatorLike

  protected def rowSerializer: RowSerializer

  protected def shardWriters: Vector[LazyClickHouseAsyncBatchWriter[A, C]]

  protected def getShardMetrics: MetricGroup => AbstractClickHouseShardMetrics

  /** The attempt of a failing flush at which its batch is cleansed of invalid rows. */
  protected val flushAttemptCountTriggerValidation: Int = 2

  protected final def jdbcLogLevel: Level = config.typedJdbcLogLevel

  protected final def shardWriterConfig: ClickHouseBatchWriter.Config = config

  @transient protected lazy val partitionerOpt: Option[ClickHousePartitioner[A]] =
    config.resolvedPartitionKey.map(new ClickHousePartitioner[A](fieldNames, fieldTypes, _, config.resolvedPartitionExpression))

  @transient private lazy val rateLimiter = new SimpleRateLimiter(config.maxRowsPerSecond)

  /** The metrics handed on from an earlier format, else new ones in the runtime context's group. */
  @transient lazy val metrics: Option[AbstractClickHouseShardMetrics] =
    Option(restoredMetrics).flatten orElse Try(getRuntimeContext.getMetricGroup).toOption.map(getShardMetrics)

  /** The rows' type with the fields' serializers, as the state of a checkpoint keeps them. */
  final def internalRowTypeInfo: TypeInformation[A] =
    InternalTypeInfo.of(RowTypeUtils.rowTypeOf(fieldNames, fieldTypes)).asInstanceOf[TypeInformation[A]]

  private val nextShard = new AtomicLong()

  @volatile private var closed = false

  final def isClosed(): Boolean = closed

  final def isCheckpointDrainBuffer: Boolean = config.isCheckpointDrainBuffer

  protected final def newBatchOperationHandler(
      preparedStmt: CallByLambdaOperable0[LazyPreparedStatement]): JdbcBatchFlushOperationHandler[A] =
    new JdbcBatchFlushOperationHandler[A](preparedStmt, rowSerializer, config.userDefinedDml)

  private def nextShardWriter: ClickHouseAsyncBatchWriter[A, C] =
    shardWriters(Math.floorMod(nextShard.getAndIncrement(), shardWriters.size.toLong).toInt)()

  override def configure(parameters: Configuration): Unit = ()

  /** Makes the metrics, now that the runtime context is set. */
  override def open(taskNumber: Int, numTasks: Int): Unit = metrics.foreach(_ => ())

  /** Where Flink reuses row objects, a buffered row is a copy of its own. */
  @transient private lazy val ownRow: A => A =
    if (Try(getRuntimeContext.isObjectReuseEnabled).getOrElse(false)) {
      val serializer = new RowDataSerializer(RowTypeUtils.rowTypeOf(fieldNames, fieldTypes))
      (row: A) => row match {
        case rich: RichRowData => rich.withRowData(serializer.copy(rich.rowData).asInstanceOf[GenericRowData]).asInstanceOf[A]
        case other => serializer.copy(other).asInstanceOf[A]
      }
    } else identity

  override def writeRecord(record: A): Unit = {
    rateLimiter.acquire()
    nextShardWriter.collect(ownRow(record))
  }

  /** Writes the rows of a batch restored from a checkpoint as one batch. */
  def writeRestoredBatch(records: Seq[A]): Unit =
    if (records.nonEmpty) nextShardWriter.collectBatch(new RichBatch(records, shardWriterConfig))

  def checkpoint(checkpointId: Long, state: C): Unit =
    shardWriters.foreach(_.foreachInstantiated(_.checkpoint(checkpointId, state)))

  /** Hands every buffered row on to be written and waits until no batch is left queued. */
  def drainBuffer(): Unit = {
    shardWriters.foreach(_.foreachInstantiated(_.signalDrainBuffer()))
    shardWriters.foreach(_.foreachInstantiated(_.waitForBufferDrained()))
  }

  override def notifyCheckpointComplete(checkpointId: Long): Unit =
    shardWriters.foreach(_.foreachInstantiated(_.notifyCheckpointComplete(checkpointId)))

  override def notifyCheckpointAborted(checkpointId: Long): Unit =
    shardWriters.foreach(_.foreachInstantiated(_.notifyCheckpointAborted(checkpointId)))

  override def close(): Unit =
    try shardWriters.foreach(_.close())
    finally {
      closed = true
      metrics.foreach(_.close())
    }
}

object AbstractClickHouseShardOutputFormat {

  /** Tells whether a row can be written to its table as it is. */
  trait RowDataValidatorLike extends Serializable {
    def isValid(row: RowData): Boolean
  }
}
