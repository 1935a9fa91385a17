package com.bytedance.bytehouse.jdbc

import java.sql.{Connection, PreparedStatement, Statement}

object JdbcStatement {

  /**
   * How a statement is made from a connection.
   */
  trait StatementMagnet extends Serializable {
    def apply(conn: Connection): Statement
  }
}

object JdbcPreparedStatement {

  /**
   * How a prepared statement is made from a connection.
   */
  trait PreparedStatementMagnet extends Serializable {
    def apply(conn: Connection): PreparedStatement
  }

  final case class BySql(sql: String) extends PreparedStatementMagnet {
    override def apply(conn: Connection): PreparedStatement = conn.prepareStatement(sql)
  }
}
