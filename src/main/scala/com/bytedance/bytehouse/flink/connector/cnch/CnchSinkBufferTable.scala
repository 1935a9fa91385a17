/*
 * Keeps two buffer tables for one job and task, one per slot, 0 and 1, each with its own prepared
 * insert statement and batch-flush handler. Callers choose the active slot with setSlotFor, which
 * picks it from an id's parity. They then write through currentHandler, read tableName or truncate
 * that slot's table. createTables drops both tables before creating them again, and close releases
 * the insert statements and the shared statement.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import org.apache.flink.table.data.RowData

import com.bytedance.bytehouse.commons.Builder1
import com.bytedance.bytehouse.commons.atomic.{Atomic, AtomicInt}
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.{CnchJdbc, CnchJdbcPreparedStatementOctopus, CnchJdbcStatementOctopus}
import com.bytedance.bytehouse.flink.connector.jdbc.JdbcBatchFlushOperationHandler
import com.bytedance.bytehouse.flink.table.jdbc.RowSerializer
import com.bytedance.bytehouse.jdbc.JdbcOpsUtils
import com.bytedance.bytehouse.table.TableSchema.BasicTableSchema

final class CnchSinkBufferTable[A <: RowData](
    jobId: String,
    taskNumber: Int,
    schema: BasicTableSchema,
    rowSerializer: RowSerializer)(implicit config: CnchConfig)
    extends AutoCloseable {
  import CnchSinkBufferTable._

  @transient private implicit lazy val jdbcConfig: CnchJdbc.Config = CnchJdbc.Config.by(config)

  @transient private lazy val jdbcStmt: CnchJdbcStatementOctopus = CnchUtils.getServerJdbcStatement(None)

  private val tableNames: Vector[String] = {
    val tnBuilder = new SlotTableNameBuilder(jobId = jobId, taskNumber = taskNumber)
    // Builds exactly two names, one per slot, such as sink_buffer_<jobId>_<taskNumber>_0 and
    // ..._1.
    Vector.range(0, 2).map(slotNumber => tnBuilder.build(slotNumber))
  }

  private val insertStatements: Vector[CnchJdbcPreparedStatementOctopus] = {
    tableNames.map(CnchUtils.getInsertPreparedStatement(_, schema, config.dumpParallelism))
  }

  private val insertHandlers: Vector[JdbcBatchFlushOperationHandler[A]] = {
    insertStatements.map(
      new JdbcBatchFlushOperationHandler[A](_, rowSerializer, config.userDefinedDml))
  }

  def tableName: String = tableNames(currentSlotNumber())

  /**
   * Starts at -1, so no slot is active yet; tableName, currentHandler and truncateTable index the
   * vectors with it and throw until setSlotFor has run.
   */
  private val currentSlotNumber: AtomicInt = Atomic(-1)

  def createTables(): Unit = {
    // Dropping first means both slots start from freshly created tables instead of reusing ones
    // left over from an earlier run.
    dropTables()
    tableNames.foreach(CnchUtils.createTableIfNotExists(jdbcStmt, _, schema))
  }

  def dropTables(): Unit = {
    tableNames.foreach(JdbcOpsUtils.dropTableIfExists(jdbcStmt)(_))
  }

  def truncateTable(): Unit = {
    CnchUtils.truncateTable(jdbcStmt, tableNames(currentSlotNumber()))
  }

  def currentHandler: JdbcBatchFlushOperationHandler[A] = insertHandlers(currentSlotNumber())

  // Alternates between the two buffer slots based on the parity of the id.
  def setSlotFor(id: Long): JdbcBatchFlushOperationHandler[A] = {
    // For example, ids 7 then 8 select slot 1 then 0. Two even ids in a row map to the same slot
    // and fail the require below.
    val toSlotNumber = (id % 2).toInt
    val fromSlotNumber = currentSlotNumber.getAndSet(toSlotNumber)
    require(toSlotNumber != fromSlotNumber, "The same slot number cannot be set consecutively")
    insertHandlers(toSlotNumber)
  }

  override def close(): Unit = {
    insertStatements.foreach(_.close())
    jdbcStmt.close()
  }
}

object CnchSinkBufferTable {

  final class SlotTableNameBuilder(jobId: String, taskNumber: Int)
      extends Builder1[Int, String] {
    @transient private lazy val prefix = s"sink_buffer_${jobId}_$taskNumber"

    override def build(slotNumber: Int): String = s"${prefix}_$slotNumber"
  }
}
