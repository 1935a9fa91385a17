package com.bytedance.bytehouse.flink.connector.cnch.jdbc

import com.bytedance.bytehouse.commons.net.SchemedNetAddress
import com.bytedance.bytehouse.jdbc.JdbcPreparedStatement.PreparedStatementMagnet
import com.bytedance.bytehouse.jdbc._
import org.apache.logging.log4j.Level

/**
 * Cnch-mode (via gateway) implementation of [[JdbcPreparedStatementOctopus]].
 *
 * @param paramsMagnet preparation for the prepared statement, such a SQL query or batch insert settings.
 * @param getShardUrls Function to retrieve current shard list.
 * @param jdbcConfig   Cnch JDBC configuration.
 */
final class CnchJdbcPreparedStatementOctopus(override protected val paramsMagnet: PreparedStatementMagnet,
                                             override protected val getShardUrls: () => Seq[SchemedNetAddress],
                                             override protected val jdbcConfig: CnchJdbc.Config)
  extends JdbcPreparedStatementOctopus[ByteHouseDriver](paramsMagnet, getShardUrls, jdbcConfig)
    with CnchJdbcCommons with GatewayConnectable with CnchJdbcQueryExecutable[LazyPreparedStatement] {

  override protected val connectionMode: JdbcConnectionMode = jdbcConfig.connectionMode
  override protected implicit val logLevel: Level = jdbcConfig.jdbcLogLevel

  // Applies `init` first, then runs the statement as a cnch query; the inherited operation gets a no-op init.
  override protected def opApply[U](init: LazyPreparedStatement => Unit)
                                   (f: LazyPreparedStatement => U)
                                   (stmt: LazyPreparedStatement): U = {
    // init runs once, here, before the cnch query wrapper. The inherited call gets a no-op init so
    // the statement is not set up twice.
    init(stmt)
    // The inherited operation runs inside executeCnchQuery, which logs its query info at the
    // configured level.
    executeCnchQuery(
      super.opApply(_ => ())(f)
    )(
      stmt,
      jdbcConfig.queryInfoLogLevel
    )
  }

}
