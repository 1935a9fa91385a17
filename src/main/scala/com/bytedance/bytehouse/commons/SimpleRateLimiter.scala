/*
 * Optionally throttles calls to a fixed number per second.
 */
package com.bytedance.bytehouse.commons

import bytehouse.shaded.com.google.common.util.concurrent.RateLimiter

import scala.language.postfixOps

final class SimpleRateLimiter(numInvokesPerSecond: Option[Long]) {

  private val underlying: Option[RateLimiter] =
    // None, zero or a negative rate creates no limiter.
    numInvokesPerSecond filter (_ > 0) map (_ toDouble) map (RateLimiter.create(_))

  def rateLimit: Option[Double] = underlying map (_.getRate)

  /**
   * Without a limiter this is a no-op, so callers can call it every time without checking first.
   */
  val acquire: () => Unit = underlying.fold(() => ())(rateLimiter => () => { rateLimiter.acquire(); () })
}
