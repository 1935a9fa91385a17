/*
 * Serves the query handler's calls on a CNCH statement octopus whose shard URLs come from shard
 * discovery on the same configuration. Both are lazy and transient, so they are built on first
 * use, and a deserialized handler builds its own. Each call runs through the octopus's op with a
 * first argument that does nothing.
 */
package com.bytedance.bytehouse.flink.connector.cnch.jdbc

import java.sql.ResultSet
import java.util

import com.bytedance.bytehouse.commons.Using
import com.bytedance.bytehouse.flink.connector.cnch.shard.CnchShardDiscovery
import com.bytedance.bytehouse.flink.connector.jdbc.JdbcQueryExecutable.QueryHandler

/**
 * Runs client queries on one CNCH statement, reached the way the configuration's connection mode
 * says.
 */
final class CnchJdbcRowDataQueryExecutionHandler(jdbcConfig: CnchJdbc.Config) extends QueryHandler with Serializable {

  @transient private lazy val discovery = new CnchShardDiscovery(jdbcConfig)

  /**
   * The URLs are passed as a supplier, so discovery runs when the octopus calls it, not when this
   * is built.
   */
  @transient private lazy val statement = new CnchJdbcStatementOctopus(None, () => discovery.retrieveUrls(), jdbcConfig)

  override def execute(sql: String): Boolean = statement.op(_ => ())(_().execute(sql))

  override def executeQuery(sql: String): ResultSet = statement.op(_ => ())(_().executeQuery(sql))

  /**
   * Every row is converted before the result set closes, and it closes even if a conversion
   * throws; an empty result gives an empty list.
   */
  override def executeQuery[T](sql: String, convertResult: ResultSet => T): util.Collection[T] =
    statement.op(_ => ()) { stmt =>
      Using.resource(stmt().executeQuery(sql)) { rs =>
        val rows = new util.ArrayList[T]()
        while (rs.next()) rows.add(convertResult(rs))
        rows
      }
    }

  override def close(): Unit = statement.close()
}
