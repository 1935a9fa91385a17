package com.bytedance.bytehouse.flink.connector.jdbc

import java.sql.ResultSet
import java.util

import com.bytedance.bytehouse.flink.connector.jdbc.JdbcQueryExecutable.QueryHandler
import org.apache.logging.log4j.{LogManager, Logger}

/**
 * Runs SQL through a query handler, one statement at a time.
 */
trait JdbcQueryExecutable extends Serializable {

  @transient private lazy val queryLog: Logger = LogManager.getLogger(classOf[JdbcQueryExecutable])

  protected val queryHandler: QueryHandler

  def execute(sql: String): Boolean = syncExecute(sql)(_.execute(sql))

  /**
   * The caller closes the result set.
   */
  def executeQuery(sql: String): ResultSet = syncExecute(sql)(_.executeQuery(sql))

  def syncExecute[T](sql: String)(f: QueryHandler => T): T = synchronized {
    queryLog.debug(s"Executing SQL: $sql")
    f(queryHandler)
  }

  def closeQueryExecutable(): Unit = synchronized(queryHandler.close())
}

object JdbcQueryExecutable {

  trait QueryHandler extends AutoCloseable {

    def execute(sql: String): Boolean

    def executeQuery(sql: String): ResultSet

    /**
     * Every row of the result, each converted, with the result set closed afterwards.
     */
    def executeQuery[T](sql: String, convertResult: ResultSet => T): util.Collection[T]
  }
}
