/*
 * Routes each incoming record to a per-table output format, creating the format on first use, or
 * runs the record as DDL after flushing and closing that table's format. Writes and DDL for one
 * table are ordered by a stripe lock from a Guava Striped pool. The periodic cleanup task,
 * checkpoint callbacks, close and restore all hold the monitor of the table-to-format map. On
 * snapshot, every open format checkpoints in parallel into a temporary buffer whose entries are
 * copied into operator list state. On restore, those entries are replayed into recreated formats,
 * one batch at a time.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import scala.collection.JavaConverters._
import scala.collection.concurrent.TrieMap
import scala.collection.mutable
import scala.concurrent._
import scala.concurrent.duration._

import java.sql.Driver
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

import bytehouse.shaded.com.google.common.util.concurrent.Striped
import com.bytedance.bytehouse.commons.atomic.{Atomic, AtomicBoolean}
import com.bytedance.bytehouse.commons.concurrent.ExecutionContextUtils
import com.bytedance.bytehouse.commons.{PeriodicTask, Using}
import com.bytedance.bytehouse.flink.connector.clickhouse.AbstractClickHouseMultiSinkFunction._
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseCheckpointing._
import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.AbstractClickHouseShardMetrics
import com.bytedance.bytehouse.flink.table.catalog.Implicits._
import com.bytedance.bytehouse.flink.table.data._
import com.bytedance.bytehouse.flink.table.{BatchBuffer, RowKindUtils}
import com.bytedance.bytehouse.jdbc.{JdbcOpsUtils, JdbcStatementOctopus}
import com.bytedance.bytehouse.table.QualifiedTableName
import com.bytedance.bytehouse.table.TableSchema.BasicTableSchema
import org.apache.flink.api.common.state.CheckpointListener
import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.runtime.state.{FunctionInitializationContext, FunctionSnapshotContext}
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction
import org.apache.flink.streaming.api.functions.sink.{RichSinkFunction, SinkFunction}
import org.apache.flink.table.data.{RowData, StringData}
import org.apache.flink.types.Either
import org.apache.logging.log4j.LogManager

/** A sink function that accept records from multiple tables,
  * it'll try to prevent routing records to tables' OutputFormat from returning out-of-order by using Lock Striping.
  */
abstract class AbstractClickHouseMultiSinkFunction[IN](
    tableCache: ClickHouseTableCache,
    jdbcCleanupInterval: Duration,
    serializer: RecordSerializer[IN])
  extends RichSinkFunction[IN]
    with CheckpointedFunction
    with CheckpointListener
    with AutoCloseable {

  /**
   * Runs the Futures of snapshotStateForTable, with four threads per available processor. It is
   * lazy and transient so it is built on the task after deserialization, and close shuts it down.
   */
  @transient
  private lazy implicit val snapshotExecContext =
    ExecutionContextUtils.newWorkStealingPoolExecutionContext(defaultMaxThreads)

  @transient
  protected lazy val log = LogManager.getLogger

  protected type AbstractMultiSinkOutputFormat =
    AbstractClickHouseShardOutputFormat[RichRowData, State[RichRowData]]

  /**
   * Set together with evictException when closing a format in evictTable throws. From then on,
   * invoke, both checkpoint callbacks and snapshotState rethrow the stored RuntimeException.
   */
  private val evictHasFailed: AtomicBoolean = Atomic(false)
  private val evictException: AtomicReference[Throwable] = new AtomicReference[Throwable]()
  @transient
  private lazy val lockStripes = Striped.lock(defaultTotalStripes)
  private val jdbcCleanupIntervalMillis = jdbcCleanupInterval.toMillis
  @transient
  private lazy val cleanupTask = PeriodicTask.every(jdbcCleanupInterval, "CleanupOutputFormats") {
    tablesToOutputFormats.synchronized {
      for (table <- tablesToOutputFormats.keySet) {
        val lock = lockStripes.get(table)
        lock.lock()
        try {
          val lastUsedTime = tableToTimeLastUsed.getOrElse(table, Long.MaxValue)
          if (System.currentTimeMillis() - lastUsedTime > jdbcCleanupIntervalMillis) {
            log.info(s"[CleanupTask] Evicting table $table (last used at $lastUsedTime) and closing its OutputFormat")
            evictTable(table)
            log.info(s"[CleanupTask] Successfully evicted table $table and closing its OutputFormat")
          }
        }
        finally {
          lock.unlock()
        }
      }
    }
  }

  /**
   * Operator list state bound in initializeState. snapshotState refills it on each checkpoint and
   * onRestore reads it back.
   */
  private var recordsCarriedForward: State[RichRowData] = _

  // Concurrent maps: invoke changes them under a table's stripe lock alone, while the cleanup task
  // goes through them on its own thread.
  private val tablesToOutputFormats: mutable.Map[QualifiedTableName, AbstractMultiSinkOutputFormat] = TrieMap.empty
  /**
   * Written in a finally block after each write, so a failed write still counts as a use. Evicting
   * removes the entry.
   */
  private val tableToTimeLastUsed: mutable.Map[QualifiedTableName, Long] = TrieMap.empty
  /**
   * Metrics of evicted formats, passed to the next format created for the same table so its counts
   * carry on. Entries are only ever overwritten, never removed.
   */
  private val tableToPreservedMetrics: mutable.Map[QualifiedTableName, Option[AbstractClickHouseShardMetrics]] = TrieMap.empty

  override def invoke(record: IN, ctx: SinkFunction.Context): Unit = {
    // Serialization runs before locking because the resulting table name chooses the stripe.
    val tableRecord = serializer.serialize(record)
    val qualifiedTableName = tableRecord.qualifiedTableName
    val lock = lockStripes.get(qualifiedTableName)
    lock.lock()

    try {
      // Fast fail
      if (evictHasFailed()) {
        // Surfaces a failed eviction on the task thread, where a background failure would
        // otherwise go unseen.
        throw evictException.get()
      }

      // Route this record to corresponding OutputFormat,
      // Note that DDL must be sequentially executed
      if (tableRecord.isDdl) {
        // Eviction also drops the table from tableCache, so the next data record for it builds a
        // new output format.
        if (tablesToOutputFormats.contains(qualifiedTableName)) {
          // Flush pending records from the same table before executing DDL
          log.info(s"[InvokeDDL] evicting table $qualifiedTableName and closing its OutputFormat")
          evictTable(qualifiedTableName)
        }
        val ddl = tableRecord.ddl
        if (ddl.ddlType.isApplicable) {
          // Here We capture the possible exception and log it instead of throwing it out
          try {
            // Only applicable DDL types run, and a failure is logged and swallowed, so the job
            // keeps going.
            invokeDdl(tableRecord.qualifiedTableName, ddl.sql)
          } catch {
            case ex: Throwable => log.error(s"DDL [${ddl.sql}] failed | Error: $ex")
          }
        }
      } else {
        if (!tablesToOutputFormats.contains(qualifiedTableName)) {
          log.info(s"Creating OutputFormat for $qualifiedTableName")
          // flatten turns both a missing entry and a stored None into None.
          val outputFormat = createOutputFormat(tableRecord.qualifiedTableName, tableToPreservedMetrics.get(qualifiedTableName).flatten)
          tablesToOutputFormats(qualifiedTableName) = outputFormat
        }
        try tablesToOutputFormats(qualifiedTableName).writeRecord(tableRecord)
        finally tableToTimeLastUsed(qualifiedTableName) = System.currentTimeMillis()
      }
    }
    finally {
      lock.unlock()
    }
  }

  /**
   * The octopus obtained for the table is released by Using.resource once the DDL has executed,
   * whether or not it throws.
   */
  private def invokeDdl(qualifiedTableName: QualifiedTableName, ddlString: String): Unit = {
    log.info(s"Invoking DDL for $qualifiedTableName | $ddlString")
    Using.resource(getJdbcStatementOctopus(qualifiedTableName)) { octopus =>
      JdbcOpsUtils.executeDdl(octopus)(ddlString)
    }
  }

  protected def getJdbcStatementOctopus[T <: Driver](qualifiedTableName: QualifiedTableName): JdbcStatementOctopus[T]

  /**
   * Forwards the checkpoint id to every format under the map monitor, so cleanup cannot remove a
   * format in the middle of the loop.
   */
  override def notifyCheckpointComplete(checkpointId: Long): Unit = {
    log.info(s"MultiSink notifyCheckpointComplete receive checkpoint ${checkpointId}")
    tablesToOutputFormats.synchronized {
      // Fast fail
      if (evictHasFailed()) {
        throw evictException.get()
      }
      for ((_, outputFormat) <- tablesToOutputFormats) {
        outputFormat.notifyCheckpointComplete(checkpointId)
      }
    }
    log.info(s"MultiSink notifyCheckpointComplete finish for checkpoint ${checkpointId}")
  }

  /**
   * Does nothing with the aborted checkpoint except rethrow a recorded eviction failure.
   */
  override def notifyCheckpointAborted(checkpointId: Long): Unit = {
    if (evictHasFailed()) {
      throw evictException.get()
    }
  }

  override def close(): Unit = {
    tablesToOutputFormats.synchronized {
      log.info(s"[MultiSink::close] closing CleanupTask")
      // Stop cleanup task from executing first, before we start closing it
      cleanupTask.close()
      // Every format is closed; the first failure to close one is rethrown afterwards, so rows
      // that were not written fail the job.
      var closeFailure: Throwable = null
      for ((table, outputFormat) <- tablesToOutputFormats) {
        log.info(s"[MultiSink::close] closing output format for table $table")
        try {
          outputFormat.close()
        } catch {
          case ex: Throwable =>
            log.error(s"[MultiSink::close] failed to close output format for table $table: ${ex.getMessage}")
            if (closeFailure == null) closeFailure = ex else closeFailure.addSuppressed(ex)
        }
      }
      // super.close runs even if shutting down the pool throws. A recorded close failure is thrown
      // only after both.
      try snapshotExecContext.shutdown()
      finally super.close()
      if (closeFailure != null) throw closeFailure
    }
  }

  override def snapshotState(ctx: FunctionSnapshotContext): Unit = {
    // Cleared first, so the state holds only the entries from this checkpoint.
    recordsCarriedForward.clear()
    log.info(s"MultiSink start taking snapshotState for checkpoint ${ctx.getCheckpointId}")
    tablesToOutputFormats.synchronized {
      // Fast fail
      if (evictHasFailed()) {
        throw evictException.get()
      }
      val checkpointId = ctx.getCheckpointId
      val stateMap = new ConcurrentHashMap[QualifiedTableName, TemporaryState]()
      tablesToOutputFormats.toSeq
        .map {
          case (table, outputFormat) =>
            // A closed format gets an already-completed Future and adds nothing to the state.
            if (outputFormat.isClosed()) {
              Future.successful()
            } else {
              snapshotStateForTable(outputFormat, stateMap, table, checkpointId)
            }
        }
        .foreach(Await.result(_, defaultSnapshotStateAwaitTimeout))

      // Entries keep their order within a table. The order across tables follows the
      // ConcurrentHashMap's iteration.
      stateMap.values.forEach(_.get.forEach(recordsCarriedForward.add))
    }
    log.info(s"MultiSink finished taking snapshotState for checkpoint ${ctx.getCheckpointId}")
  }

  /**
   * A failure is swallowed only if the format was closed meanwhile. Any other exception fails the
   * Future, and Await in snapshotState rethrows it.
   */
  private def snapshotStateForTable(
      outputFormat: AbstractMultiSinkOutputFormat,
      stateMap: ConcurrentHashMap[QualifiedTableName, TemporaryState],
      table: QualifiedTableName,
      checkpointId: Long): Future[Unit] = Future {
    // The table goes into stateMap only after its checkpoint succeeds.
    log.info(s"[CHK-$checkpointId] Start checkpointing for table $table ...")
    try {
      val startedAt = System.currentTimeMillis()
      val tableState = new TemporaryState
      // a delayed batch (if exists) will be written to OutputFormat here
      outputFormat.checkpoint(checkpointId, tableState)
      stateMap.put(table, tableState)
      log.info(s"[CHK-$checkpointId] Completed checkpointing for table $table in ${System.currentTimeMillis() - startedAt} ms")
    }
    catch {
      case ex: Throwable if outputFormat.isClosed() =>
        log.error(s"OutputFormat for table $table is closed -> failed to checkpoint (id=$checkpointId) but will not re-throw", ex)
    }
  }

  override def initializeState(ctx: FunctionInitializationContext): Unit = {
    // Bound on every start, so snapshotState always has state to clear and fill.
    recordsCarriedForward = ctx.initState("carried-forward-records", TypeInformation.of(classOf[RichRowData]))
    if (ctx.isRestored) {
      // Restore finishes before the cleanup task starts, so replayed formats cannot be evicted
      // midway.
      onRestore()
    }
    cleanupTask.startPeriodicTask(defaultJdbcCleanupDelay)
  }

  /**
    * NOTE: Must synchronized
    */
  protected def onRestore(): Unit = {
    // Right rows build up in the buffer, and each Left label hands the batch to writeRestoredBatch
    // through the format of the buffer's first row. Trace: [R(a1), R(a2), L(x), R(b1), L(y)]
    // creates a's format, buffers a1 and a2, writes them at x, then does the same for b. A Left
    // with an empty buffer is skipped. Rows after the last Left are not written here.
    val buffer = new BatchBuffer[RichRowData]()
    tablesToOutputFormats.synchronized {
      recordsCarriedForward.get().forEach {
        case entry if entry.isLeft =>
          if (buffer.nonEmpty) {
            val outputFormat = tablesToOutputFormats(buffer.head.qualifiedTableName)
            writeRestoredBatch(entry.left(), outputFormat, buffer)
          }
        case entry if entry.isRight =>
          val rowData = entry.right()
          if (!tablesToOutputFormats.contains(rowData.qualifiedTableName)) {
            // A row for a new table must start a batch, so each batch belongs to a single table.
            require(buffer.isEmpty, "Buffer should already flushed when encountered a `left`")
            log.info(s"[RESTORE] Creating OutputFormat for ${rowData.qualifiedTableName}")
            val outputFormat = createOutputFormat(rowData.qualifiedTableName, tableToPreservedMetrics.get(rowData.qualifiedTableName).flatten)
            tablesToOutputFormats(rowData.qualifiedTableName) = outputFormat
          }
          buffer.append(rowData)
      }
    }
  }

  /**
   * Implementations receive the metrics preserved from an earlier eviction of the same table.
   */
  protected def createOutputFormat(
      qualifiedTableName: QualifiedTableName,
      metricsOpt: Option[AbstractClickHouseShardMetrics]): AbstractMultiSinkOutputFormat

  /**
    * Evict OutputFormat and update states
    *
    * NOTE: MUST synchronized and locked striped table lock
    */
  private def evictTable(table: QualifiedTableName): Unit = {
    // Removed first, so the cleanup task never sees an idle time for a table that is being
    // evicted.
    tableToTimeLastUsed.remove(table)
    try {
      tablesToOutputFormats(table).close()
    } catch {
      case ex: Throwable =>
        evictHasFailed.set(true)
        evictException.set(new RuntimeException(s"Evicting table $table during cleanup task failed", ex))
        // On failure the format stays in the map, and the flags make later calls fail fast.
        throw ex
    }
    // Reads the map again because the format is removed only after its metrics are saved.
    tableToPreservedMetrics.put(table, tablesToOutputFormats(table).metrics)
    tableCache.evict(table)
    tablesToOutputFormats.remove(table)
  }

  /**
    * Helper function for decide the SinkMode
    */
  protected def createSinkMode(config: ClickHouseSinkConfigLike, schema: BasicTableSchema, uniqueKeys: Seq[String]): RowKindUtils.SinkMode = {
    // The unique keys are set as the primary key before config chooses the sink mode.
    val resolvedSchema = schema.toSchemaWithPrimaryKey(uniqueKeys)
    log.debug(s"ResolvedSchema of Table: $resolvedSchema")
    config.getSinkMode(resolvedSchema)
  }

  protected def setOutputFormatContext(outputFormat: AbstractClickHouseShardOutputFormat[_, _]): Unit = {
    // Gives the format this subtask's runtime context and opens it with the subtask index and the
    // parallelism.
    val ctx = getRuntimeContext
    outputFormat.setRuntimeContext(ctx)
    outputFormat.open(ctx.getIndexOfThisSubtask, ctx.getNumberOfParallelSubtasks)
  }
}

/**
 * Shared constants and helper types for the sink function.
 */
object AbstractClickHouseMultiSinkFunction {

  /**
   * Must be Serializable because the sink function holds it and is shipped to tasks.
   */
  trait RecordSerializer[IN] extends Serializable {
    def serialize(record: IN): RichRowData
  }

  object TrivialRowDataRecordSerializer extends RecordSerializer[RowData] {
    /**
     * A plain cast, so any RowData that is not a RichRowData throws ClassCastException.
     */
    override def serialize(record: RowData): RichRowData = record.asInstanceOf[RichRowData]
  }

  /**
    * Either[Left: the label that ends a batch, Right: Data]
    */
  private type StateEntry = Either[StringData, RichRowData]

  /**
   * The cleanup task first runs 10 s after initializeState.
   */
  private val defaultJdbcCleanupDelay = 10 seconds
  private val defaultTotalStripes = 1 << 10
  private val defaultSnapshotStateAwaitTimeout = 5 minutes
  private val defaultMaxThreads = 4 * Runtime.getRuntime.availableProcessors()

  /**
    * TemporaryState serves as a buffer for Checkpointing at the operator level,
    * contents will eventually be copied to state backends.
    */
  private final class TemporaryState extends State[RichRowData] {
    /**
     * Keeps entries in insertion order. update appends instead of replacing, and get returns a
     * copy of the list.
     */
    private val states = mutable.ListBuffer.empty[StateEntry]

    override def update(values: java.util.List[StateEntry]): Unit = addAll(values)

    override def addAll(values: java.util.List[StateEntry]): Unit = values.forEach(add(_))

    override def get(): java.util.List[StateEntry] = states.toList.asJava

    override def add(value: StateEntry): Unit = states.append(value)

    override def clear(): Unit = states.clear()
  }
}
