package com.bytedance.bytehouse.shard

import com.bytedance.bytehouse.commons.net.SchemedNetAddress
import org.apache.logging.log4j.{Level, LogManager, Logger}

/**
 * Finds the addresses of the shards to connect to.
 */
trait ShardDiscoveryLike extends Serializable {
  def retrieveUrls(): Seq[SchemedNetAddress]
}

/**
 * Hands the discovery on to the strategy that a factory chooses.
 */
trait ShardDiscoveryFactoryLike extends ShardDiscoveryLike {

  @transient private lazy val log: Logger = LogManager.getLogger(classOf[ShardDiscoveryFactoryLike])

  val logLevel: Level

  protected val strategy: ShardDiscoveryLike

  override def retrieveUrls(): Seq[SchemedNetAddress] = {
    val urls = strategy.retrieveUrls()
    log.atLevel(logLevel).log(s"Discovered ${urls.size} shard(s) by ${strategy.getClass.getSimpleName}: ${urls.mkString(", ")}")
    urls
  }
}
