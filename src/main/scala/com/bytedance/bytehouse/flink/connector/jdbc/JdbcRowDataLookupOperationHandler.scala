/*
 * Gives the RowData conversion to a lookup handler that the base class builds from a lazy prepared
 * statement and a key row serializer.
 */
package com.bytedance.bytehouse.flink.connector.jdbc

import java.sql.ResultSet

import com.bytedance.bytehouse.commons.CallByLambdaOperable0
import com.bytedance.bytehouse.flink.table.jdbc.RowSerializer
import com.bytedance.bytehouse.flink.table.util.ResultSetRowDataConstructor
import com.bytedance.bytehouse.jdbc.LazyPreparedStatement
import org.apache.flink.table.data.RowData

/** Looks up the rows of a key, each read as an inserted row. */
final class JdbcRowDataLookupOperationHandler(
    opPreparedStmt: CallByLambdaOperable0[LazyPreparedStatement],
    keyRowSerializer: RowSerializer,
    resultRowDataConstructor: ResultSetRowDataConstructor)
  extends AbstractJdbcLookupOperationHandler[RowData](opPreparedStmt, keyRowSerializer) {

  /**
   * The constructor is fixed when the handler is built, so every result has the same row shape.
   */
  override protected def convert(rs: ResultSet): RowData = resultRowDataConstructor.constructInsert(rs)
}
