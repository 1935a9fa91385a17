package com.bytedance.bytehouse.flink.table.jdbc

import java.sql.{PreparedStatement, SQLException}

import org.apache.flink.table.data.RowData

/**
 * Sets the parameters of a user-defined DML statement from one row.
 */
trait JdbcStatementBuilder extends Serializable {

  @throws[SQLException]
  def accept(preparedStmt: PreparedStatement, rowData: RowData): Unit
}
