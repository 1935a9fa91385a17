// Stands in for the CNCH JDBC driver (stubs/ module): its statement type, which carries a query id.
package com.bytedance.bytehouse.jdbc.statement

/**
 * A statement of the stand-in driver. A query id that was set is kept; otherwise `getQueryId`
 * gives a generated one.
 */
trait ByteHouseStatement extends java.sql.Statement {
  def getQueryId: String

  def setQueryId(queryId: String): Unit
}
