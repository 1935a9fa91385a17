/*
 * Picks the shard-discovery strategy from the configured JDBC connection mode and hands it, with
 * the configured log level, to the ShardDiscoveryFactoryLike base.
 */
package com.bytedance.bytehouse.flink.connector.cnch.shard

import com.bytedance.bytehouse.cnch.CnchConnectable
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.CnchJdbc
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.GatewayConnectable.JdbcThroughGateway
import com.bytedance.bytehouse.shard.{ShardDiscoveryFactoryLike, ShardDiscoveryLike}
import org.apache.logging.log4j.Level

/**
 * Cnch shard discovery which creates corresponded `ShardDiscovery` per JDBC connection mode.
 */
final class CnchShardDiscovery(jdbcConfig: CnchJdbc.Config) extends ShardDiscoveryFactoryLike {
  override val logLevel: Level = jdbcConfig.jdbcLogLevel
  /**
   * The strategy is lazy, so the match runs on first access: an unsupported mode throws
   * IllegalArgumentException then, not when the class is constructed.
   */
  override lazy protected val strategy: ShardDiscoveryLike = jdbcConfig.connectionMode match {
    case JdbcThroughGateway(region) =>
      new GatewayShardDiscovery(region)
    case CnchConnectable.ServerDirect =>
      CnchServerShardDiscovery
    case CnchConnectable.WorkerDirect(assignHint) =>
      // With an assign hint, hint-driven worker discovery is used; without one, random worker
      // discovery is used. Both receive the full JDBC config.
      assignHint match {
        case Some(hint) => new CnchDoradoWorkerShardDiscovery(hint, jdbcConfig)
        case None       => new CnchRandomWorkerShardDiscovery(jdbcConfig)
      }
    case illegalMode =>
      throw new IllegalArgumentException(s"Invalid JDBC connection mode for shard discovery: ${illegalMode}")
  }
}
