package com.bytedance.bytehouse.commons

import scala.concurrent.duration.Duration

import com.bytedance.bytehouse.commons.ChainingOps._

/** All entries, loaded by `loadAll` on first use and again once `ttl` has passed. */
abstract class SimpleTtlFullCache[K, V](ttl: Duration) {

  def loadAll(): collection.Map[K, V]

  @volatile private var entries: Option[(collection.Map[K, V], Long)] = None

  private def current: collection.Map[K, V] = synchronized {
    entries match {
      case Some((loaded, at)) if !ttl.isFinite || System.currentTimeMillis() - at < ttl.toMillis => loaded
      case _ => loadAll().tap(loaded => entries = Some(loaded -> System.currentTimeMillis()))
    }
  }

  def getOrElse(key: K, default: => V): V = current.getOrElse(key, default)

}
