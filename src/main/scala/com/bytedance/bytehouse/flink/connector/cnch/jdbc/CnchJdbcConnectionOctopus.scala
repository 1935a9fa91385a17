/*
 * CNCH connections over the shard URLs that the supplier returns, built with the CNCH
 * configuration. The connection mode is read from that configuration rather than passed on its
 * own.
 */
package com.bytedance.bytehouse.flink.connector.cnch.jdbc

import com.bytedance.bytehouse.commons.net.SchemedNetAddress
import com.bytedance.bytehouse.jdbc.{ByteHouseDriver, JdbcConnectionMode, JdbcConnectionOctopus}

/**
 * CNCH connections, one arm per shard URL.
 */
final class CnchJdbcConnectionOctopus(override protected val getShardUrls: () => Seq[SchemedNetAddress],
                                      override protected val jdbcConfig: CnchJdbc.Config)
  extends JdbcConnectionOctopus[ByteHouseDriver](getShardUrls, jdbcConfig)
    with CnchJdbcCommons with GatewayConnectable {

  /**
   * Worker discovery builds this octopus from a copy of the config set to ServerDirect, so the
   * copy's mode is the one carried here.
   */
  override protected val connectionMode: JdbcConnectionMode = jdbcConfig.connectionMode
}
