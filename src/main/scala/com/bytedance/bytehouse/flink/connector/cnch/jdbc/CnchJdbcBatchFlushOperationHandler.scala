package com.bytedance.bytehouse.flink.connector.cnch.jdbc

import com.bytedance.bytehouse.cnch.CnchSqlUtils
import com.bytedance.bytehouse.commons.StringOps
import com.bytedance.bytehouse.flink.connector.cnch.shard.CnchShardDiscovery
import com.bytedance.bytehouse.flink.connector.jdbc.JdbcBatchFlushOperationHandler
import com.bytedance.bytehouse.flink.table.jdbc.RowSerializer
import com.bytedance.bytehouse.jdbc.JdbcPreparedStatement.BySql
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.data.RowData
import org.apache.flink.table.types.DataType

import scala.collection.JavaConverters._
import scala.concurrent.duration.Duration

/**
 * Closes the cnch prepared statement octopus together with the handler.
 */
final class CnchJdbcBatchFlushOperationHandler(opPreparedStmt: CnchJdbcPreparedStatementOctopus,
                                               rowSerializer: RowSerializer)
  extends JdbcBatchFlushOperationHandler[RowData](opPreparedStmt, rowSerializer, None) {

  override def close(): Unit = {
    // The handler owns the statement octopus built in applyImpl, so it closes it here, before the
    // inherited cleanup runs.
    opPreparedStmt.close()
    super.close()
  }
}

object CnchJdbcBatchFlushOperationHandler {
  /**
   * Just a proxy of another [[apply]].
   */
  def apply(tableName: String, schema: ResolvedSchema, jdbcConnection: CnchJdbcConnectionOctopus): CnchJdbcBatchFlushOperationHandler =
    apply(tableName, schema.getColumnNames.asScala.toArray, schema.getColumnDataTypes.asScala.toArray, jdbcConnection)

  /**
   * See [[applyImpl]].
   */
  def apply(tableName: String, fieldNames: Array[String], fieldTypes: Array[DataType], jdbcConnection: CnchJdbcConnectionOctopus): CnchJdbcBatchFlushOperationHandler =
    applyImpl(tableName, fieldNames, fieldTypes, None, jdbcConnection)

  /**
   * Just a proxy of another [[apply]].
   */
  def apply(tableName: String, schema: ResolvedSchema, timestampOffset: String, jdbcConnection: CnchJdbcConnectionOctopus): CnchJdbcBatchFlushOperationHandler =
  apply(tableName, schema.getColumnNames.asScala.toArray, schema.getColumnDataTypes.asScala.toArray, timestampOffset, jdbcConnection)

  /**
   * @param timestampOffset An optional time-offset string. A `null` or blank string means no offset,
   *                        any other value is parsed as a Scala [[Duration]]:
   *                        {{{
   *                        null, "" => None
   *                        " "      => None
   *                        "abc"    => NumberFormatException
   *                        "0d"     => '0 days'
   *                        "1 day"  => '1 day'
   *                        }}}
   *
   * @see [[scala.concurrent.duration.Duration.apply]]
   */
  def apply(tableName: String, fieldNames: Array[String], fieldTypes: Array[DataType], timestampOffset: String, jdbcConnection: CnchJdbcConnectionOctopus): CnchJdbcBatchFlushOperationHandler =
    // Blank or null offsets are filtered out before parsing, so they mean no offset and never
    // reach Duration(_). Any other unparsable text still throws while the handler is being built.
    applyImpl(tableName, fieldNames, fieldTypes,
      Option(timestampOffset).filter(_.nonBlank).map(Duration(_)), jdbcConnection)

  /**
   * Internal apply method used to initialize the [[CnchJdbcBatchFlushOperationHandler]].
   * The public `apply` methods above are façades of this one.
   *
   * @param tableName       Table name
   * @param fieldNames      Column name list
   * @param fieldTypes      Column data type list
   * @param timestampOffset Optional time-offset, see [[apply]].
   */
  private def applyImpl(tableName: String, fieldNames: Array[String], fieldTypes: Array[DataType],
                        timestampOffset: Option[Duration], jdbcConnection: CnchJdbcConnectionOctopus): CnchJdbcBatchFlushOperationHandler = {
    // Names and types are paired by index, and both arrays feed the insert SQL and the serializer.
    // A length mismatch fails here with IllegalArgumentException, before any discovery or
    // statement is created.
    require(fieldNames.length == fieldTypes.length,
      s"Mismatching numbers of field names (${fieldNames.length}) and number of field types (${fieldTypes.length})")

    // The SQL takes its column order from the same fieldNames array as the serializer, so row
    // values line up with the insert columns. No insert settings are added.
    val sql = BySql(CnchSqlUtils.sqlInsertWithSettings(tableName, fieldNames, settings = Nil))

    // A single discovery serves the whole handler. The closure below calls retrieveUrls each time
    // the octopus asks, so the shard list is not fixed when the handler is built.
    val discovery = new CnchShardDiscovery(jdbcConnection.cnchJdbcConfig)

    new CnchJdbcBatchFlushOperationHandler(
      new CnchJdbcPreparedStatementOctopus(sql, () => discovery.retrieveUrls(), jdbcConnection.cnchJdbcConfig),
      new CnchRowSerializer(fieldNames, fieldTypes, timestampOffset)(jdbcConnection)
    )
  }
}
