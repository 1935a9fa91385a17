/*
 * Wraps a JDBC statement that is created from a `LazyConnection` only when first needed, either by
 * a magnet or by `createStatement`. Plain and prepared statements share the query label, the
 * latest query id and the close rule.
 */
package com.bytedance.bytehouse.jdbc

import java.sql.{PreparedStatement, Statement}

import com.bytedance.bytehouse.commons.wrapper.LazyClosableWrapperLike
import com.bytedance.bytehouse.jdbc.JdbcPreparedStatement.PreparedStatementMagnet
import com.bytedance.bytehouse.jdbc.JdbcStatement.StatementMagnet

/**
 * A statement made on first use from a lazy connection. It carries the label of the queries it
 * runs and the id of the latest one. Closing it closes the connection too when `ownsConnection`.
 */
trait LazyStatementLike[S <: Statement] extends LazyClosableWrapperLike[S] {

  protected def connection: LazyConnection

  protected def ownsConnection: Boolean

  /**
   * Volatile, so that a label set by one thread is seen by another without locking; each update is
   * a single reference write.
   */
  @volatile private var _queryLabel: Option[String] = None

  @volatile private var _latestQueryId: Option[String] = None

  final def queryLabel: Option[String] = _queryLabel

  final def setQueryLabel(label: Option[String]): Unit = _queryLabel = label

  final def latestQueryId: Option[String] = _latestQueryId

  /**
   * `Option(queryId)` stores None for a null id.
   */
  final def setLatestQueryId(queryId: String): Unit = _latestQueryId = Option(queryId)

  /**
   * The owned connection is closed in `finally`, so it is closed even when closing the statement
   * throws.
   */
  override def close(): Unit =
    try super.close()
    finally if (ownsConnection) connection.close()
}

final class LazyStatement(override protected val connection: LazyConnection,
                          magnet: Option[StatementMagnet] = None,
                          override protected val ownsConnection: Boolean = false)
  extends LazyStatementLike[Statement] {

  override protected def instantiate(): Statement =
    // `connection()` is evaluated only inside `instantiate`, so the connection is opened when the
    // statement is first made.
    magnet.fold(connection().createStatement())(_.apply(connection()))
}

final class LazyPreparedStatement(override protected val connection: LazyConnection,
                                  magnet: PreparedStatementMagnet,
                                  override protected val ownsConnection: Boolean = false)
  extends LazyStatementLike[PreparedStatement] {

  override protected def instantiate(): PreparedStatement = magnet(connection())
}
