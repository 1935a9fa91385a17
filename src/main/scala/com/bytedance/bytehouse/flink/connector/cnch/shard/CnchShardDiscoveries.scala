/*
 * Gives the JDBC addresses that a CNCH connection goes to: the region's gateway, the server named
 * by the environment, or one worker of a virtual warehouse. Worker discovery first asks the
 * server, over a server-direct connection, for the warehouse's workers in worker id order. A
 * subclass then picks one of them, either by a hint modulo their count or at random. Each
 * retrieveUrls call returns a single address with the bytehouse scheme.
 */
package com.bytedance.bytehouse.flink.connector.cnch.shard

import java.util.concurrent.ThreadLocalRandom

import com.bytedance.bytehouse.ByteHouseEnvVars
import com.bytedance.bytehouse.cnch.CnchConnectable
import com.bytedance.bytehouse.commons.Using
import com.bytedance.bytehouse.commons.net.{NetAddress, SchemedNetAddress}
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.CnchJdbcCommons.CnchJdbcScheme
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.GatewayConnectable.GatewayRegion
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.{CnchJdbc, CnchJdbcConnectionOctopus}
import com.bytedance.bytehouse.shard.ShardDiscoveryLike

/**
 * The gateway of the region.
 */
final class GatewayShardDiscovery(region: GatewayRegion) extends ShardDiscoveryLike {
  override def retrieveUrls(): Seq[SchemedNetAddress] = Seq(region.address.schemedBy(CnchJdbcScheme))
}

/**
 * The CNCH server, at the address the environment variable `CNCH_SERVER_ADDRESS` gives
 * (`host:port`).
 */
object CnchServerShardDiscovery extends ShardDiscoveryLike {
  override def retrieveUrls(): Seq[SchemedNetAddress] = {
    // The variable is read on each call, so a missing address fails only when the server is
    // actually needed.
    val address = ByteHouseEnvVars.envCnchServerAddress.get().getOrElse(
      throw new IllegalStateException(s"Missing the CNCH server address: set ${ByteHouseEnvVars.envCnchServerAddress.name}"))
    Seq(NetAddress.fromString(address).schemedBy(CnchJdbcScheme))
  }
}

/**
 * The workers of the virtual warehouse, as the server lists them: the `vw_name` property of the
 * configuration, else the environment variable `CNCH_WORKER_VW`.
 */
abstract class CnchWorkerShardDiscoveryLike(jdbcConfig: CnchJdbc.Config) extends ShardDiscoveryLike {

  /**
   * Always given a non-empty list in worker id order, because retrieveUrls throws first when no
   * worker is listed.
   */
  protected def choose(workers: IndexedSeq[SchemedNetAddress]): SchemedNetAddress

  override def retrieveUrls(): Seq[SchemedNetAddress] = {
    // A vw_name in the configuration wins over the environment, and its value is turned to text.
    val vwName = jdbcConfig.properties.get(CnchJdbc.DriverSettingKeyNames.vwName).map(String.valueOf)
      .orElse(ByteHouseEnvVars.envCnchWorkerVw.get())
      .getOrElse(throw new IllegalStateException(s"Missing the virtual warehouse of the workers: set ${ByteHouseEnvVars.envCnchWorkerVw.name}"))
    // The listing query must reach the server itself, whatever mode the caller's configuration
    // holds.
    val serverConfig = jdbcConfig.copy(connectionMode = CnchConnectable.ServerDirect)
    // The octopus is closed once the worker list has been read.
    val workers = Using.resource(new CnchJdbcConnectionOctopus(() => CnchServerShardDiscovery.retrieveUrls(), serverConfig)) {
      _.op(_ => ()) { conn =>
        Using.resource(conn().prepareStatement("SELECT host, tcp_port FROM system.workers WHERE vw_name = ? ORDER BY worker_id")) { stmt =>
          stmt.setString(1, vwName)
          Using.resource(stmt.executeQuery()) { rs =>
            // Reads rows until next() is false and builds the IndexedSeq before the result set
            // closes.
            Iterator.continually(rs).takeWhile(_.next())
              .map(r => NetAddress(r.getString(1), r.getInt(2)).schemedBy(CnchJdbcScheme)).toIndexedSeq
          }
        }
      }
    }
    if (workers.isEmpty) throw new IllegalStateException(s"No worker in virtual warehouse '$vwName'")
    Seq(choose(workers))
  }
}

/**
 * The worker that the assign hint picks (modulo the number of workers).
 */
final class CnchDoradoWorkerShardDiscovery(assignHint: Int, jdbcConfig: CnchJdbc.Config)
  extends CnchWorkerShardDiscoveryLike(jdbcConfig) {
  override protected def choose(workers: IndexedSeq[SchemedNetAddress]): SchemedNetAddress =
    // floorMod keeps negative hints in range: hint -1 with 3 workers picks index 2, and hint 7
    // picks index 1.
    workers(Math.floorMod(assignHint, workers.size))
}

/**
 * A worker picked at random.
 */
final class CnchRandomWorkerShardDiscovery(jdbcConfig: CnchJdbc.Config) extends CnchWorkerShardDiscoveryLike(jdbcConfig) {
  override protected def choose(workers: IndexedSeq[SchemedNetAddress]): SchemedNetAddress =
    // Any index from 0 to size-1, picked anew on every call.
    workers(ThreadLocalRandom.current().nextInt(workers.size))
}
