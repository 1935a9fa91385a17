/*
 * Runs one keyed lookup query on a lazily prepared statement and turns each returned row into a T
 * through the subclass's convert. The key row is bound by the serializer and the connection is
 * validated. The query then runs on a separate thread so the wait can be bounded. Parameters are
 * cleared afterwards so the next lookup starts unbound.
 */
package com.bytedance.bytehouse.flink.connector.jdbc

import com.bytedance.bytehouse.commons.CallByLambdaOperable0
import com.bytedance.bytehouse.commons.Using
import com.bytedance.bytehouse.commons.concurrent.ExecutionContextUtils
import com.bytedance.bytehouse.flink.table.jdbc.RowSerializer
import com.bytedance.bytehouse.jdbc.LazyPreparedStatement
import org.apache.flink.table.data.RowData
import org.apache.logging.log4j.{LogManager, Logger}

import java.sql.ResultSet
import java.util
import scala.concurrent.{Await, Future, TimeoutException}
import scala.concurrent.duration._
import com.bytedance.bytehouse.jdbc.LazyConnection

object AbstractJdbcLookupOperationHandler {
  /**
   * Longest wait for one lookup query; past it the query is cancelled and the TimeoutException is
   * rethrown.
   */
  private val timeoutExecuteLookupQuery: FiniteDuration = 1.minute
}

abstract class AbstractJdbcLookupOperationHandler[T](
    opPreparedStmt: CallByLambdaOperable0[LazyPreparedStatement],
    keyRowSerializer: RowSerializer) {
  @transient private lazy val log: Logger = LogManager.getLogger
  /**
   * Transient and lazy, so the single query thread is created again after the handler is
   * deserialized.
   */
  @transient private implicit lazy val execCtx = ExecutionContextUtils.newSingleThreadPoolExecutionContext()

  /**
   * Called once per row while the cursor sits on it; it must read that row, not advance the
   * cursor.
   */
  protected def convert(rs: ResultSet): T

  final def lookup(keyRow: RowData): util.Collection[T] = {
    import AbstractJdbcLookupOperationHandler._

    val rows = new util.ArrayList[T]()
    opPreparedStmt.op(_ => (), stmt => {
      try {
        keyRowSerializer.serialize(keyRow, stmt())
        // A connection failing validation ends the lookup before any query is submitted.
        if(!stmt().getConnection.isValid(LazyConnection.checkValidTimeoutSec)){
          throw new IllegalStateException("JDBC connection failed validation before executing lookup query")
        }
        // When the wait times out, the query is cancelled and waited for, so the statement is not
        // cleared or bound again while it runs, and a result set it still yields is closed.
        val futureExecuteQuery = Future { stmt().executeQuery() }
        // The result set is closed once all rows are converted, also when convert throws.
        Using.resource(
          try Await.result(futureExecuteQuery, timeoutExecuteLookupQuery)
          catch {
            case ex: TimeoutException =>
              scala.util.Try(stmt().cancel())
              Await.ready(futureExecuteQuery, Duration.Inf).value.foreach(_.foreach(_.close()))
              throw ex
          }
        ) { result =>
          while (result.next) {
            rows.add(convert(result))
          }
        }
      } finally {
        if (!stmt().isClosed) {
          stmt().clearParameters()
        } else {
          log.warn("Statement is already closed")
        }
      }
    })

    // Drops spare capacity, e.g. one match leaves size 1 instead of the default 10.
    rows.trimToSize()
    rows
  }
}
