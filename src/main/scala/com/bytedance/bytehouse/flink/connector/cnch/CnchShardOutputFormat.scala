/*
 * Implements a Flink sink output format that writes rows to a table over JDBC, with an abstract
 * base and two variants that the companion's build picks from the sink mode: Insert for
 * SinkMode.Insert and Upsert for every other mode. The base lazily derives the subtask index, a
 * JDBC config hinted by that index, shard URL discovery and a connection set; these are shared by
 * both variants. Each variant supplies its own row serializer, prepared statement and per-shard
 * writers. In open, the table check runs first, then the parent's open, then exactly-once setup.
 * In close, strategy resources, then the statement, then the connection are released, each inside
 * a finally so that a failure in one step does not skip the later ones.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.cnch.CnchSettings
import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.AbstractClickHouseShardMetrics
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.jdbc.{JdbcOpsUtils, JdbcPreparedStatement}
import com.bytedance.bytehouse.commons._
import com.bytedance.bytehouse.commons.atomic._
import com.bytedance.bytehouse.flink.connector.clickhouse._
import com.bytedance.bytehouse.flink.connector.cnch.jdbc._
import com.bytedance.bytehouse.flink.connector.cnch.shard._
import com.bytedance.bytehouse.flink.connector.cnch.util.ByteHouseCdwSqlUtils
import com.bytedance.bytehouse.flink.connector.jdbc._
import com.bytedance.bytehouse.flink.table.RowKindUtils.SinkMode
import com.bytedance.bytehouse.flink.table.catalog.Implicits._
import com.bytedance.bytehouse.flink.table.jdbc.RowSerializer
import com.bytedance.bytehouse.table.TableSchema.BasicTableSchema
import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.metrics.MetricGroup
import org.apache.flink.table.data.RowData
import org.apache.flink.table.types._
import org.apache.logging.log4j.Logger
import org.apache.logging.log4j.LogManager

import scala.reflect.classTag
import scala.util.Failure
import scala.util.Success
import scala.util.Try

sealed abstract class CnchShardOutputFormat[A <: RowData](
  config: CnchConfig,
  override protected val fieldNames: Array[String],
  override protected val fieldTypes: Array[DataType],
  override val rowDataTypeInfo: TypeInformation[A],
  restoredMetrics: Option[AbstractClickHouseShardMetrics] = None
) extends AbstractClickHouseShardOutputFormat[A, ClickHouseCheckpointing.State[A]](
      config,
      fieldNames,
      fieldTypes,
      rowDataTypeInfo,
      restoredMetrics
    ) {

  /**
   * Read once. If the runtime context cannot be obtained, the index falls back to 0, which also
   * makes this instance the transaction coordinator.
   */
  @transient lazy val taskNumber: Int = Try(getRuntimeContext) match {
    case Success(ctx) => ctx.getIndexOfThisSubtask
    case Failure(ex) =>
      log.debug("Runtime context unavailable", ex)
      log.warn("Unable to get task number from runtime context")
      0
  }

  /**
   * Only subtask 0 counts as coordinator, and only the coordinator initializes and closes the
   * buffer table merger.
   */
  @transient lazy val isTxnCoordinator: Boolean = taskNumber == 0

  @transient private lazy val log: Logger = LogManager.getLogger

  /**
   * Both hints are keyed by the subtask index, so each subtask can carry different hints;
   * overwrite = true replaces any worker hint already present in the config.
   */
  @transient final protected lazy val jdbcConfig: CnchJdbc.Config =
    CnchJdbc.Config.by(config).withWarehouseSelectHint(taskNumber).withWorkerAssignHint(taskNumber, overwrite = true)

  @transient final protected lazy val shardDiscovery: CnchShardDiscovery = new CnchShardDiscovery(jdbcConfig)

  /**
   * Declared implicit so that JdbcOpsUtils calls such as existsTable and retrieveTableSettings
   * pick it up; its URLs come from shard discovery on first access.
   */
  @transient implicit lazy val jdbcConnection: CnchJdbcConnectionOctopus = {
    log.atLevel(jdbcLogLevel).log("Constructing JDBC Connections...")
    new CnchJdbcConnectionOctopus(shardDiscovery.retrieveUrls, jdbcConfig)
  }

  /**
   * Whether an invalid field throws or is only reported follows the resolved sink data validation
   * mode.
   */
  @transient final override protected lazy val rowDataValidator: CnchRowDataValidator =
    new CnchRowDataValidator(
      fieldNames,
      fieldTypes,
      treatAnyInvalidAsError = config.resolvedSinkDataValidationMode.throwExceptionUponInvalid,
      logInvalidFieldValue = config.logInvalidFieldValue
    )

  /**
   * Called from open after the parent has opened. Every subtask creates its own buffer tables,
   * while only the coordinator initializes the merger.
   */
  private def initializeCnchExactlyOnceTransaction(): Unit = {
    bufferTable.createTables()
    if (isTxnCoordinator) bufferTableMerger.init()
  }

  /**
   * The ID is trimmed first. A missing ID raises IllegalStateException, and one that is blank
   * after trimming, such as "  ", raises IllegalArgumentException. Because the value is lazy,
   * these checks fire only when bufferTable or bufferTableMerger is first used.
   */
  @transient private lazy val jobId = config.jobId
    .map(_.trim)
    .getOrElse(throw new IllegalStateException("Missing job ID for exactly-once flush"))
    .tap(id => if (id.isEmpty) throw new IllegalArgumentException("Job ID cannot be blank"))

  @transient protected lazy val shardId: AtomicInt = Atomic(0)

  /**
   * Builds the exactly-once writer. Unlike the at-least-once writers, it is given no row
   * validator, flush-attempt validation trigger or metrics.
   */
  final protected def newExactlyOnceTransactionInsertWriter(
    newJdbcOpHandler: () => JdbcBatchFlushOperationHandler[A]
  ): CnchAsyncBatchExactlyOnceTransactionInsertWriter[A] =
    new CnchAsyncBatchExactlyOnceTransactionInsertWriter[A](
      newJdbcOpHandler,
      partitionerOpt,
      shardWriterConfig
    )

  /**
   * Fetches the target table's schema through a server statement that Using.resource closes after
   * the lookup. The buffer table is then keyed by job ID and subtask index.
   */
  @transient lazy val bufferTable: CnchSinkBufferTable[A] = {
    val schema = Using.resource(CnchUtils.getServerJdbcStatement(None, jdbcConfig)) { s =>
      JdbcOpsUtils.retrieveTableSchema(s)(config.tableName)
    }

    new CnchSinkBufferTable[A](jobId, taskNumber, schema, rowSerializer)(config)
  }

  /**
   * The merger receives the total subtask count and the field names in schema order.
   */
  @transient lazy val bufferTableMerger: CnchSinkBufferTableMerger = new CnchSinkBufferTableMerger(
    jobId,
    getRuntimeContext.getNumberOfParallelSubtasks,
    fieldNames.toSeq
  )(config)

  /**
   * SSL is switched on before anything touches jdbcConnection. In gateway mode, the existence
   * check forces the lazy connection, and require fails open with IllegalArgumentException when
   * the table is missing.
   */
  override def open(taskNumber: Int, numTasks: Int): Unit = {
    if (config.isEnableSslRequired) GatewayConnectable.enableSslProtocol(enable = true, logLevel = jdbcLogLevel)

    if (config.isJdbcThroughGateway) {
      require(JdbcOpsUtils.existsTable(config.tableName)(jdbcConnection), s"Table '${config.tableName}' does not exist")
    }

    super.open(taskNumber, numTasks)
    log.debug(s"Sink strategy: ${config.typedSinkStrategy.name}")
    config.typedSinkStrategy match {
      case CnchSinkStrategies.AtLeastOnce            =>
      case CnchSinkStrategies.ExactlyOnceTransaction => initializeCnchExactlyOnceTransaction()
    }
  }

  /**
   * Each later cleanup step runs even if an earlier one throws. An exception thrown in a finally
   * block replaces the earlier one, so if several steps fail, the one that propagates is from the
   * last failing step.
   */
  override def close(): Unit =
    try {
      super.close()
    } finally {
      try {
        closeSinkStrategy()
      } finally {
        try {
          closeJdbcBatchStatement()
        } finally {
          jdbcConnection.close()
        }
      }
    }

  /**
   * For exactly-once, the coordinator closes the merger before this subtask's buffer table is
   * closed.
   */
  private def closeSinkStrategy(): Unit =
    config.typedSinkStrategy match {
      case CnchSinkStrategies.AtLeastOnce => // Do nothing
      case CnchSinkStrategies.ExactlyOnceTransaction =>
        if (isTxnCoordinator) bufferTableMerger.close()
        bufferTable.close()
    }

  /**
   * Each variant closes its own prepared statement here.
   */
  protected def closeJdbcBatchStatement(): Unit
}

object CnchShardOutputFormat extends Serializable {

  /**
   * Names and types are both mapped from the same column array, so position i in fieldNames always
   * matches position i in fieldTypes.
   */
  def build[A <: RowData](config: CnchConfig, schema: BasicTableSchema, metricsOpt: Option[AbstractClickHouseShardMetrics])(
    implicit sinkMode: SinkMode
  ): CnchShardOutputFormat[A] = {
    val typeInfo = TypeInformation.of(classTag[Nothing].runtimeClass).asInstanceOf[TypeInformation[A]]
    val columns = schema.toFlinkPhysicalColumn.values.toArray
    sinkMode match {
      case SinkMode.Insert =>
        new Insert[A](config, columns.map(_.getName), columns.map(_.getDataType), typeInfo, metricsOpt)

      case _ =>
        new Upsert[A](config, columns.map(_.getName), columns.map(_.getDataType), typeInfo, metricsOpt)
    }
  }

  class Insert[A <: RowData](
    config: CnchConfig,
    override protected val fieldNames: Array[String],
    override protected val fieldTypes: Array[DataType],
    override val rowDataTypeInfo: TypeInformation[A],
    restoredMetrics: Option[AbstractClickHouseShardMetrics] = None
  ) extends CnchShardOutputFormat[A](
        config,
        fieldNames,
        fieldTypes,
        rowDataTypeInfo,
        restoredMetrics
      ) {

    @transient private lazy val log: Logger = LogManager.getLogger

    @transient override protected lazy val rowSerializer: CnchRowSerializer =
      CnchRowSerializer(fieldNames, fieldTypes, config)

    /**
     * User-defined DML, when present, is logged and used verbatim; otherwise the insert SQL is
     * generated from the field names. The statement is built against every discovered shard URL.
     */
    @transient final private lazy val jdbcBatchInsert: CnchJdbcPreparedStatementOctopus =
      config.userDefinedDml
        .map(_.sql)
        .tap(_.foreach(uddSql => log.info(s"User-defined DML:\n$uddSql")))
        .getOrElse(ByteHouseCdwSqlUtils.sqlInsert(fieldNames, config))
        .pipe { sql =>
          log.atLevel(jdbcLogLevel).log(s"SQL for batch insert PreparedStatement:\n$sql")
          log.atLevel(jdbcLogLevel).log("Constructing JDBC Prepared Statements for batch insert...")
          new CnchJdbcPreparedStatementOctopus(
            JdbcPreparedStatement.BySql(sql),
            shardDiscovery.retrieveUrls,
            jdbcConfig
          )
        }

    /**
     * At-least-once yields one lazily built writer per statement arm, each with its own batch
     * handler; for example, three arms give three writers. Exactly-once yields a single writer
     * whose handler is whatever bufferTable.currentHandler returns when the factory runs.
     */
    @transient override protected lazy val shardWriters
      : Vector[LazyClickHouseAsyncBatchWriter[A, ClickHouseCheckpointing.State[A]]] = {
      config.typedSinkStrategy match {
        case CnchSinkStrategies.AtLeastOnce =>
          jdbcBatchInsert.arms
            .map { preparedStmtArm => () => newBatchOperationHandler(preparedStmtArm) }
            .map { newJdbcOpHandler => () => newInsertWriter(newJdbcOpHandler) }
            .map(new LazyClickHouseAsyncBatchWriter(_))

        case CnchSinkStrategies.ExactlyOnceTransaction =>
          Vector(() => bufferTable.currentHandler)
            .map { newJdbcOpHandler => () => newExactlyOnceTransactionInsertWriter(newJdbcOpHandler) }
            .map(new LazyClickHouseAsyncBatchWriter(_))
      }
    }

    /**
     * The metrics refer to the insert statement, so creating them forces that statement to be
     * constructed.
     */
    final override protected def getShardMetrics: MetricGroup => AbstractClickHouseShardMetrics =
      CnchShardMetrics(_, config, jdbcBatchInsert)

    /**
     * Unlike the exactly-once writer, this writer filters rows through rowDataValidator and
     * reports to metrics.
     */
    private def newInsertWriter(
      newJdbcOpHandler: () => JdbcBatchFlushOperationHandler[A]
    ): ClickHouseAsyncBatchWriters.Insert[A] = {
      new ClickHouseAsyncBatchWriters.Insert[A](
        newJdbcOpHandler,
        partitionerOpt,
        rowDataValidator.isValid,
        flushAttemptCountTriggerValidation,
        shardWriterConfig,
        metrics
      )
    }

    override protected def closeJdbcBatchStatement(): Unit = {
      jdbcBatchInsert.close()
    }
  }

  class Upsert[A <: RowData](
    config: CnchConfig,
    override protected val fieldNames: Array[String],
    override protected val fieldTypes: Array[DataType],
    override val rowDataTypeInfo: TypeInformation[A],
    restoredMetrics: Option[AbstractClickHouseShardMetrics] = None
  )(implicit sinkMode: SinkMode)
      extends CnchShardOutputFormat[A](
        config,
        fieldNames,
        fieldTypes,
        rowDataTypeInfo,
        restoredMetrics
      ) {
    @transient private lazy val log: Logger = LogManager.getLogger

    /**
     * Partial upsert is enabled only when the table setting under the EnableUniquePartialUpdate
     * key is exactly "1". A missing setting defaults to "0", which leaves it disabled.
     */
    @transient private lazy val isUpsertPartial: Boolean = (JdbcOpsUtils
      .retrieveTableSettings(tableName = config.tableName)
      .getOrElse(CnchSettings.EnableUniquePartialUpdate.key, "0") == "1")
      .tap(enabled => log.info(s"Upsert partial function is ${if (enabled) "enabled"
      else "disabled"}"))

    /**
     * With partial upsert, the upsert key columns are fetched from the server, and deletes map to
     * nulls only for the UpsertWithDeleteToNull sink mode. Without it, the standard serializer is
     * used with its delete flag turned on.
     */
    @transient final override protected lazy val rowSerializer: RowSerializer = {
      if (isUpsertPartial) {
        val upsertKey = JdbcOpsUtils.retrieveUpsertKeyColumnNames(config.tableName)
        log.info(
          s"Upsert key (partition & unique keys) of table ${config.tableName.backQuotedIfNot}: ${upsertKey.mkString("[", ", ", "]")}"
        )
        val deleteToNull = sinkMode.isInstanceOf[SinkMode.UpsertWithDeleteToNull]

        new CnchUpsertPartialRowSerializer(
          fieldNames,
          fieldTypes,
          config.timestampOffsetWithFallback,
          deleteToNull,
          upsertKey
        )
      } else {
        CnchRowSerializer(fieldNames, fieldTypes, config, useDeleteFlag = true)
      }
    }

    /**
     * The generated SQL depends on isUpsertPartial, so building this statement first queries the
     * table settings.
     */
    @transient private lazy val jdbcBatchUpsert =
      ByteHouseCdwSqlUtils
        .sqlUpsert(fieldNames, config, isUpsertPartial)
        .pipe(sql => {
          log.atLevel(jdbcLogLevel).log(s"SQL for batch upsert PreparedStatement:\n$sql")
          log.atLevel(jdbcLogLevel).log("Constructing JDBC Prepared Statements for batch upsert...")
          new CnchJdbcPreparedStatementOctopus(JdbcPreparedStatement.BySql(sql), shardDiscovery.retrieveUrls, jdbcConfig)
        })

    @transient override protected lazy val shardWriters
      : Vector[LazyClickHouseAsyncBatchWriter[A, ClickHouseCheckpointing.State[A]]] =
      config.typedSinkStrategy match {
        // One writer per statement arm, mirroring the insert path but using the unified upsert
        // writer.
        case CnchSinkStrategies.AtLeastOnce =>
          jdbcBatchUpsert.arms
            .map { preparedStmtArm => () => newBatchOperationHandler(preparedStmtArm) }
            .map { newJdbcOpHandler => () => newUpsertWriter(newJdbcOpHandler) }
            .map(new LazyClickHouseAsyncBatchWriter(_))

        case CnchSinkStrategies.ExactlyOnceTransaction => ???
      }

    /**
     * Reading these metrics forces the upsert statement, and with it the partial-upsert lookup.
     */
    final override protected def getShardMetrics: MetricGroup => AbstractClickHouseShardMetrics =
      CnchShardMetrics(_, config, jdbcBatchUpsert)

    /**
     * Same validation, flush-attempt trigger and metrics wiring as the insert writer, but rows go
     * through the upsert handler.
     */
    private def newUpsertWriter(
      newUpsertHandler: () => JdbcBatchFlushOperationHandler[A]
    ): ClickHouseAsyncBatchWriters.UnifiedUpsert[A] = {
      new ClickHouseAsyncBatchWriters.UnifiedUpsert[A](
        newUpsertHandler,
        partitionerOpt,
        rowDataValidator.isValid,
        flushAttemptCountTriggerValidation,
        shardWriterConfig,
        metrics
      )
    }

    override protected def closeJdbcBatchStatement(): Unit = {
      jdbcBatchUpsert.close()
    }
  }
}
