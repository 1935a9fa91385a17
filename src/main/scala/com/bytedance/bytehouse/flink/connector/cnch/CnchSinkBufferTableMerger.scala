/*
 * Copies rows from per-job buffer tables into the configured CNCH table, using two groups of
 * buffer tables that consecutive merge ids take in turn. Each merge first blocks until the
 * previous merge transaction has committed, then starts the next group's inserts asynchronously
 * and keeps the running execution in an atomic reference. All work goes through one lazily created
 * server JDBC statement, on which init turns on interactive transactions. Closing waits for the
 * last merge, drops both groups' buffer tables and then closes that statement.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import scala.annotation.tailrec
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

import org.apache.logging.log4j.{LogManager, Logger}

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils
import com.bytedance.bytehouse.cnch.{CnchSettings, CnchSqlUtils}
import com.bytedance.bytehouse.cnch.CnchTransactionUtils._
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.atomic.{Atomic, AtomicRef}
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.{CnchJdbc, CnchJdbcStatementOctopus}
import com.bytedance.bytehouse.jdbc.JdbcOpsUtils
import com.bytedance.bytehouse.table.TableSchema._

final class CnchSinkBufferTableMerger(
    jobId: String,
    numBufferTables: Int,
    fieldNames: Seq[String]
)(
    implicit config: CnchConfig
) extends AutoCloseable {

  @transient private lazy val log: Logger = LogManager.getLogger()

  @transient private lazy val jdbcStmt: CnchJdbcStatementOctopus =
    CnchUtils.getServerJdbcStatement(None, CnchJdbc.Config.by(config))

  def init(): Unit =
    enableInteractiveTransaction()

  private def enableInteractiveTransaction(): Boolean =
    jdbcStmt
      .op(_ => (), _().execute(ClickHouseSqlUtils.sqlSet(CnchSettings.InteractiveTransaction.Enable())))
      .tap(_ => log.info("Enabled interactive transaction for CNCH"))

  // two groups are used alternately by consecutive merge ids
  private val bufferTableGroups: Vector[BufferTableGroup] = Vector.range(0, 2).map(new BufferTableGroup(_))

  private val currentTxn: AtomicRef[TransactionExecution] = Atomic(TransactionExecution.empty)

  /**
   * The parity of id picks the group, so id 7 merges group 1 and id 8 merges group 0; waiting
   * first means a new merge never starts while the previous one is still running.
   */
  def asyncMergeBufferTables(id: Long): Unit = {
    awaitCurrentTransactionCommit()

    currentTxn :=
      bufferTableGroups((id % 2).toInt).mergeBufferTables
        .execute(jdbcStmt)
  }

  /**
   * Waits with no timeout. An aborted transaction is run again and waited on again, so a normal
   * return means it committed. Any other finished status throws.
   */
  @tailrec
  private def awaitCurrentTransactionCommit(): Unit = {
    val txnExec = currentTxn()

    txnExec.awaitComplete(Duration.Inf) match {
      case TransactionStatus.Committed => ()
      case TransactionStatus.Aborted =>
        currentTxn := txnExec.reExecute(jdbcStmt)
        awaitCurrentTransactionCommit()
      case status => throw new IllegalStateException(s"Error status for completed transaction: $status")
    }
  }

  override def close(): Unit = {
    awaitCurrentTransactionCommit()

    bufferTableGroups.foreach(_.dropBufferTables())

    jdbcStmt.close()
  }

  private class BufferTableGroup(
      groupNumber: Int
  ) {

    /**
     * One slot table name for each index from 0 until numBufferTables, each built with this
     * group's number, so the two groups never share a table.
     */
    private val tableNames: Seq[String] =
      Seq
        .range(0, numBufferTables)
        .map(new CnchSinkBufferTable.SlotTableNameBuilder(jobId, _))
        .map(_.build(groupNumber))

    /**
     * One insert-from-table statement per buffer table, all run together as a single transaction
     * procedure.
     */
    val mergeBufferTables: TransactionProcedure =
      new TransactionProcedure(
        tableNames.map(
          tableName =>
            CnchSqlUtils
              .sqlInsertFromTable(config.database, tableName, config.tableName, fieldNames)
        )
      )

    def dropBufferTables(): Unit =
      tableNames.foreach { tableName =>
        JdbcOpsUtils.dropTableIfExists(jdbcStmt)(tableName)
      }

  }

}

object CnchSinkBufferTableMerger {

  def apply(
      jobId: String,
      numBufferTables: Int,
      schema: BasicTableSchema
  )(
      implicit config: CnchConfig
  ): CnchSinkBufferTableMerger =
    new CnchSinkBufferTableMerger(jobId, numBufferTables, schema.columnNames.toSeq)

}
