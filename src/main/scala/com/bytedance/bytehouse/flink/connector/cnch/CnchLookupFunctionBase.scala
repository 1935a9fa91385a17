/*
 * Supplies a generic lookup function with what it needs for CNCH: connections, statements, a key
 * serializer and query settings. The JDBC config, the shard discovery and the shared connection
 * are built lazily from `config` on first use and are not serialized with the function. Every
 * prepared or plain lookup statement is given the same discovery's URL lookup and the same JDBC
 * config.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import java.sql.Driver

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils.SettingsClauseSetting
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseLookupFunctionLike
import com.bytedance.bytehouse.flink.connector.cnch.jdbc._
import com.bytedance.bytehouse.flink.connector.cnch.shard.CnchShardDiscovery
import com.bytedance.bytehouse.flink.connector.cnch.util.ByteHouseCdwSqlUtils
import com.bytedance.bytehouse.jdbc.JdbcPreparedStatement.BySql
import com.bytedance.bytehouse.jdbc.JdbcStatementOctopus

/** Looks up a CNCH table through the connections its config gives. */
trait CnchLookupFunctionBase extends ClickHouseLookupFunctionLike[CnchConfig] {

  /**
   * Transient and lazy, so a deserialized function rebuilds it from `config` on its own task
   * instead of carrying it over.
   */
  @transient private lazy val jdbcConfig: CnchJdbc.Config = CnchJdbc.Config.by(config)

  @transient private lazy val discovery = new CnchShardDiscovery(jdbcConfig)

  @transient implicit protected lazy val jdbcConnection: CnchJdbcConnectionOctopus =
    new CnchJdbcConnectionOctopus(discovery.retrieveUrls, jdbcConfig)

  /**
   * The SQL is built from all field names, the key names and the config; `keyRowSerializer` is
   * built from the same `keyNames`.
   */
  override protected def newLookupPreparedStatement(): CnchJdbcPreparedStatementOctopus =
    new CnchJdbcPreparedStatementOctopus(BySql(ByteHouseCdwSqlUtils.sqlLookup(fieldNames, keyNames, config)),
      discovery.retrieveUrls, jdbcConfig)

  override protected def newLookupStatement(): JdbcStatementOctopus[Driver] =
    // `None` gives the statement no parameters magnet, and the cast widens its driver type to the
    // plain java.sql.Driver the parent expects.
    new CnchJdbcStatementOctopus(None, discovery.retrieveUrls, jdbcConfig).asInstanceOf[JdbcStatementOctopus[Driver]]

  @transient override protected lazy val keyRowSerializer: CnchRowSerializer = CnchRowSerializer(keyNames, keyTypes, config)

  override protected def commonLookupSettings: SettingsClauseSetting = ByteHouseCdwSqlUtils.commonLookupSettings
}
