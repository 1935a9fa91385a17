/*
 * Runs CNCH JDBC statement operations through `executeCnchQuery`, so each operation gets a fresh
 * query id, timing and logging at `jdbcConfig.queryInfoLogLevel`. The implicit `logLevel` is a
 * separate setting taken from `jdbcConfig.jdbcLogLevel`.
 */
package com.bytedance.bytehouse.flink.connector.cnch.jdbc

import com.bytedance.bytehouse.commons.net.SchemedNetAddress
import com.bytedance.bytehouse.jdbc.{JdbcStatement, LazyStatement}
import com.bytedance.bytehouse.jdbc._

final class CnchJdbcStatementOctopus(
    override protected val paramsMagnetOpt: Option[JdbcStatement.StatementMagnet],
    override protected val getShardUrls: () => Seq[SchemedNetAddress],
    override protected val jdbcConfig: CnchJdbc.Config
  ) extends JdbcStatementOctopus[ByteHouseDriver](paramsMagnetOpt, getShardUrls, jdbcConfig)
    with CnchJdbcCommons with GatewayConnectable
    with CnchJdbcQueryExecutable[LazyStatement] {

  override protected val connectionMode = jdbcConfig.connectionMode
  override implicit protected val logLevel = jdbcConfig.jdbcLogLevel

  override protected def opApply[U](init: LazyStatement => Unit)(f: LazyStatement => U)(stmt: LazyStatement): U = {
    init(stmt)
    // `init` runs here, before the query id is set and outside the timed section. The parent
    // `opApply` then gets a no-op init, so `init` is not handed to it a second time.
    executeCnchQuery(super.opApply(_ => ())(f))(stmt, logLevel = jdbcConfig.queryInfoLogLevel)
  }
}
