package com.bytedance.bytehouse.cnch

import com.bytedance.bytehouse.commons.{CallByLambdaOperable0, Using}
import com.bytedance.bytehouse.commons.ChainingOps.scalaUtilChainingOps
import com.bytedance.bytehouse.jdbc.LazyStatement

import java.sql.Statement
import org.apache.logging.log4j.LogManager

import scala.concurrent.duration.{Duration, DurationInt, FiniteDuration}
import scala.concurrent.{Await, ExecutionContext, Future}

/**
 * Functionalties for Cnch transactions.
 */
object CnchTransactionUtils {
  import CnchSqlUtils._
  import com.bytedance.bytehouse.jdbc.ResultSetUtils._
  import ValueStringParsers.SingleColumn

  @transient private lazy val log = LogManager.getLogger

  /**
   * The default interval for transaction checking.
   */
  final val DefaultTransactionCheckInterval = 5.seconds // 5 sec interval

  /**
   * The composite of a (`start transaction` -> `.. statements ..` -> `commit transaction`) procedure
   */
  final class TransactionProcedure(sqlStatements: Seq[String]) {
    @transient private lazy val log = LogManager.getLogger

    /**
     * 执行当前事务过程
     * @param jdbcStmt A JDBC statement captured by lambda function.
     * @param execCtx  The execution context for this transaction,
     *                 used to run the statements asynchronously.
     * @return A `TransactionExecution` instance.
     */
    def execute(jdbcStmt: CallByLambdaOperable0[LazyStatement])
               (implicit execCtx: ExecutionContext): TransactionExecution =
      jdbcStmt.op(_ => ()) { stmt =>
        stmt().execute(sqlTransactionBegin)

        // The transaction ID is read on the same session right after the begin statement; if no
        // row comes back, this throws before any Future is created, so no statement runs.
        val txnId = stmt().getCurrentTxnId.getOrElse {
          throw new RuntimeException("No transaction ID returned after transaction begin")
        }

        // Begin and ID lookup run on the calling thread, so the returned execution already carries
        // its ID; only the statements and the commit run on execCtx.
        val asyncExec = Future {
          log info s"Transaction '$txnId' is running ..."
          // Statements run in order, and the first one that throws skips the rest and the commit,
          // passing to the recover block.
          sqlStatements.map(stmt().execute)
          stmt().execute(sqlTransactionCommit)
          log info s"Committed transaction '$txnId'"
          TransactionStatus.Committed
        }.recover {
          case e: Throwable =>
            log.warn(s"Aborted transaction '$txnId'", e)
            // If the rollback itself throws, the Future fails with that exception instead of
            // yielding Aborted.
            stmt().execute(sqlTransactionRollback)
            TransactionStatus.Aborted
        }

        new TransactionExecution(txnId, asyncExec, this)
      }
  }
  object TransactionProcedure {
    val empty = new TransactionProcedure(Nil)
  }

  /**
   * A transaction that has been started.
   *
   * @param txnId     ID of this transaction
   * @param asyncExec The Future of execution.
   * @param procedure The sql procedure of this transaction.
   */
  final class TransactionExecution(val txnId: String,
                                   val asyncExec: Future[TransactionStatus],
                                   procedure: TransactionProcedure) {
    /**
     * Await for this transaction to complete in at most `Duration`.
     */
    def awaitComplete(atMost: Duration): TransactionStatus = Await.result(asyncExec, atMost)

    /**
     * Create a new transaction that run the same procedure of current transaction.
     */
    def reExecute(jdbcStmt: CallByLambdaOperable0[LazyStatement])
                 (implicit execCtx: ExecutionContext) = procedure.execute(jdbcStmt)

    /**
     * Ask CNCH server if current transaction is still running.
     */
    def isRunning(jdbcStmt: CallByLambdaOperable0[LazyStatement]) =
      // Each call queries the server again; nothing is cached.
      getStatus(jdbcStmt) == TransactionStatus.Running

    /**
     * 访问 CNCH 服务器以获取当前交易状态
     */
    def getStatus(stmt: CallByLambdaOperable0[LazyStatement]) =
      stmt.op(_ => ()) { _() getTxnStatus txnId }
  }
  object TransactionExecution {
    /**
     * Already completed as Committed, so awaitComplete returns at once; reExecute runs only begin
     * and commit.
     */
    val empty = new TransactionExecution("0", Future.successful(TransactionStatus.Committed), TransactionProcedure.empty)
  }

  /**
   * 事务状态
   */
  sealed abstract class TransactionStatus extends Product with Serializable
  object TransactionStatus extends Serializable {
    case object Running   extends TransactionStatus
    case object Committed extends TransactionStatus
    case object Aborted   extends TransactionStatus
  }

  /**
   * 直接获取当前连接的事务Id，并获取事务状态
   */
  implicit final class StatementOps(private val stmt: Statement) extends AnyVal {
    /**
     * Get the transaction ID that is BINDED with current session
     */
    def getCurrentTxnId: Option[String] =
      stmt.executeQuery(sqlGetCurrentTransactionId("txn_id")) pipe {
        // Only the first row is used; an empty result gives None.
        rs => Using.resource(rs)(_ parsedBy SingleColumn[String]("txn_id")).headOption
      }

    def getTxnStatus(txnId: String): TransactionStatus = {
      log.info(s"Retrieving status of transaction '$txnId' ...")
      import TransactionStatus._
      stmt.executeQuery(sqlGetTransactionStatus(txnId)) pipe {
        rs => Using.resource(rs)(_ parsedBy SingleColumn[String]("commit_ts") headOption)
      } pipe {
        // A commit_ts of "0" means Running; any other value means Aborted; no row at all means
        // Committed.
        case Some(ts) => if (ts == "0") Running else Aborted
        case None => Committed
      } tap { txnStat => log info s"Transaction '$txnId': $txnStat" }
    }
  }
}
