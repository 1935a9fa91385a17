package com.bytedance.bytehouse.flink.connector.cnch.jdbc

import java.io.EOFException
import bytehouse.shaded.com.google.common.base.Stopwatch
import com.bytedance.bytehouse.cnch.CnchQueryIdGeneratorLike
import com.bytedance.bytehouse.jdbc.statement.ByteHouseStatement
import com.bytedance.bytehouse.jdbc.LazyStatementLike
import org.apache.logging.log4j.{Level => LogLevel}

import java.sql.Statement
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

trait CnchJdbcQueryExecutable[T <: LazyStatementLike[_ <: Statement]] extends CnchQueryIdGeneratorLike {

  override final val queryIdPrefix = Some("flink")

  @transient
  private lazy val log = org.apache.logging.log4j.LogManager.getLogger()

  /**
   * The callback gets the lazy wrapper `stmt`, not `bhStmt`. The query id set below is what every
   * log line and `setLatestQueryId` report.
   */
  final def executeCnchQuery[U](f: T => U)(stmt: T, logLevel: LogLevel = LogLevel.DEBUG): U = {
    import com.bytedance.bytehouse.commons.TimeUtils.formatMillis
    def elapsed(stopwatch: Stopwatch) = formatMillis(stopwatch.elapsed().toMillis)
    def queryLog = log.atLevel(logLevel)
    def logFailure(ex: Throwable, bhStmt: ByteHouseStatement, stopwatch: Stopwatch) =
      log.error(s"Failed to execute query '${bhStmt.getQueryId}' after ${elapsed(stopwatch)}", ex)

    val stopwatch = Stopwatch.createUnstarted()

    // Creating the statement and assigning its id happen outside the `Try`. A failure here
    // propagates without the error log.
    val bhStmt = stmt().unwrap(classOf[ByteHouseStatement])
    bhStmt.setQueryId(nextQueryId(stmt.queryLabel))

    Try {
      queryLog.log(s"Executing query '${bhStmt.getQueryId}' ...")
      // The stopwatch starts after the start message, so elapsed time covers only
      // `setLatestQueryId` and `f`.
      stopwatch.start()
      stmt.setLatestQueryId(bhStmt.getQueryId)
      f(stmt)
    } match {
      case Success(result) =>
        // the query itself may yield a Failure as its result
        result match {
          // A query can return a `Failure` as its value. That value is still returned as `result`,
          // after being logged.
          case failure: Failure[_] =>
            failure.exception match {
              case ex: EOFException =>
                // Only an `EOFException` result is thrown instead of returned, wrapped in a
                // `RuntimeException`.
                throw new RuntimeException(s"Detected EOFException, rethrowing it to prevent unnecessary retry ...", ex)
              case NonFatal(ex) =>
                logFailure(ex, bhStmt, stopwatch)
            }
          case _ =>
        }
        queryLog.log(s"Completed execution of query '${bhStmt.getQueryId}' in ${elapsed(stopwatch)}")
        result
      case Failure(ex) =>
        logFailure(ex, bhStmt, stopwatch)
        throw ex
    }
  }
}
