package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils
import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils.TableEngineTypes.CnchMergeTree
import com.bytedance.bytehouse.cnch.{CnchConnectable, CnchSqlUtils}
import com.bytedance.bytehouse.commons.StringOps
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.{CnchJdbc, CnchJdbcConnectionOctopus, CnchJdbcPreparedStatementOctopus, CnchJdbcStatementOctopus}
import com.bytedance.bytehouse.flink.connector.cnch.shard.{CnchServerShardDiscovery, CnchShardDiscovery}
import com.bytedance.bytehouse.jdbc.JdbcPreparedStatement.BySql
import com.bytedance.bytehouse.jdbc.JdbcStatement.StatementMagnet
import com.bytedance.bytehouse.table.TableSchema.{BasicTableSchema, BasicTableSchemaOps}

/**
 * Builds the JDBC configurations, connections and statements of CNCH.
 */
object CnchUtils {

  /**
   * Through the gateway of a region, authenticated by an API token.
   */
  def getJdbcConfig(gatewayRegion: String, gatewayHost: String, gatewayPort: Int, gatewayApiToken: String,
                    gatewayWarehouse: String, database: String, table: String): CnchJdbc.Config =
    CnchJdbc.Config.by(CnchConfig(database, table, isJdbcThroughGateway = true, gatewayRegion = Some(gatewayRegion),
      gatewayHost = Some(gatewayHost), gatewayPort = gatewayPort, gatewayApiToken = Some(gatewayApiToken),
      gatewayWarehouse = Some(gatewayWarehouse)))

  /**
   * Through the gateway of a region, impersonating an account's user by a service token.
   */
  def getJdbcConfig(gatewayRegion: String, gatewayHost: String, gatewayPort: Int, gatewayServiceToken: String,
                    gatewayImpersonatedAccountID: String, gatewayImpersonatedUserID: String,
                    gatewayImpersonatedUserActiveRole: String, gatewayWarehouse: String,
                    database: String, table: String): CnchJdbc.Config =
    CnchJdbc.Config.by(CnchConfig(database, table, isJdbcThroughGateway = true, gatewayRegion = Some(gatewayRegion),
      gatewayHost = Some(gatewayHost), gatewayPort = gatewayPort, gatewayServiceToken = Some(gatewayServiceToken),
      gatewayImpersonatedAccountID = Some(gatewayImpersonatedAccountID),
      gatewayImpersonatedUserID = Some(gatewayImpersonatedUserID),
      gatewayImpersonatedUserActiveRole = Option(gatewayImpersonatedUserActiveRole).filter(_.nonEmpty),
      gatewayWarehouse = Some(gatewayWarehouse)))

  /**
   * Straight to the server of a cluster; the host is kept in the configuration.
   */
  def getJdbcConfig(geminiHost: String, clusterName: String, databaseName: String, tableName: String): CnchJdbc.Config =
    CnchJdbc.Config.by(CnchConfig(databaseName, tableName, isFlushWorkerDirect = false))
      .copy(clusterName = Some(clusterName), gatewayHost = Some(geminiHost))

  def getJdbcConnection(jdbcConfig: CnchJdbc.Config): CnchJdbcConnectionOctopus = {
    val discovery = new CnchShardDiscovery(jdbcConfig)
    new CnchJdbcConnectionOctopus(() => discovery.retrieveUrls(), jdbcConfig)
  }

  /**
   * A statement to the server: through the gateway when the configuration goes through one, else
   * straight to the server (never to a worker).
   */
  def getServerJdbcStatement(paramsMagnetOpt: Option[StatementMagnet])(implicit jdbcConfig: CnchJdbc.Config): CnchJdbcStatementOctopus =
    getServerJdbcStatement(paramsMagnetOpt, jdbcConfig)

  def getServerJdbcStatement(paramsMagnetOpt: Option[StatementMagnet], jdbcConfig: CnchJdbc.Config)
                            (implicit d: DummyImplicit): CnchJdbcStatementOctopus = {
    val serverConfig = jdbcConfig.connectionMode match {
      case CnchConnectable.WorkerDirect(_) => jdbcConfig.copy(connectionMode = CnchConnectable.ServerDirect)
      case _ => jdbcConfig
    }
    val discovery = new CnchShardDiscovery(serverConfig)
    new CnchJdbcStatementOctopus(paramsMagnetOpt, () => discovery.retrieveUrls(), serverConfig)
  }

  /**
   * An insert of every column of the schema, dumped with `dumpParallelism` threads.
   */
  def getInsertPreparedStatement(tableName: String, schema: BasicTableSchema, dumpParallelism: Int)
                                (implicit jdbcConfig: CnchJdbc.Config): CnchJdbcPreparedStatementOctopus = {
    val sql = CnchSqlUtils.sqlInsertWithParallelDump(tableName, schema.columnNames.toArray, dumpParallelism, None)
    val discovery = new CnchShardDiscovery(jdbcConfig)
    new CnchJdbcPreparedStatementOctopus(BySql(sql), () => discovery.retrieveUrls(), jdbcConfig)
  }

  def createTableIfNotExists(jdbcStmt: CnchJdbcStatementOctopus, tableName: String, schema: BasicTableSchema): Boolean = {
    val sql = ClickHouseSqlUtils.sqlCreateTableIfNotExists(jdbcStmt.cnchJdbcConfig.database, tableName, schema)(CnchMergeTree)
    jdbcStmt.op(_ => ())(_().execute(sql))
  }

  /**
   * Empties the table if it is there: a buffer table may already be dropped by the sink's closing
   * coordinator when another subtask empties it.
   */
  def truncateTable(jdbcStmt: CnchJdbcStatementOctopus, tableName: String): Boolean = {
    val sql = s"TRUNCATE TABLE IF EXISTS ${jdbcStmt.cnchJdbcConfig.database.backQuotedIfNot}.${tableName.backQuotedIfNot}"
    jdbcStmt.op(_ => ())(_().execute(sql))
  }
}
