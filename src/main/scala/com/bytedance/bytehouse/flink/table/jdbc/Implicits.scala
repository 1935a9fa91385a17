package com.bytedance.bytehouse.flink.table.jdbc

import java.sql.PreparedStatement

import org.apache.flink.table.data.RowData

object Implicits {

  implicit class JdbcStatementBuilderOps(val builder: JdbcStatementBuilder) extends AnyVal {
    /**
     * Sets the statement's parameters from the row and returns the statement.
     */
    def serialize(rowData: RowData, preparedStmt: PreparedStatement): PreparedStatement = {
      builder.accept(preparedStmt, rowData)
      preparedStmt
    }
  }
}
