package com.bytedance.bytehouse.commons

import scala.concurrent.duration.{Duration, FiniteDuration}

/**
 * Delays that double from `initial` at each backoff, capped at `max`: for 1 s and a cap of 5 s,
 * 1 s, 2 s, 4 s, 5 s, 5 s, ...
 */
final class ExponentialBackoff(initial: FiniteDuration, max: Duration) extends Serializable {

  @volatile private var numBackoffs = 0

  private def delayAt(n: Int): FiniteDuration = {
    val delay = initial * (1L << math.min(n, 30))
    max match {
      case cap: FiniteDuration if delay > cap => cap
      case _ => delay
    }
  }

  /** The delay of this backoff; the next one doubles it. */
  def next(): FiniteDuration = synchronized {
    val delay = delayAt(numBackoffs)
    numBackoffs += 1
    delay
  }

  /** The delay that `next` will give, in milliseconds. */
  def peekNextApproximateMillis(): Long = delayAt(numBackoffs).toMillis

  def reset(): Unit = numBackoffs = 0
}
