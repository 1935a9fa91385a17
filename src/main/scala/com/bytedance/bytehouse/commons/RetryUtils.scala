package com.bytedance.bytehouse.commons

import scala.concurrent.duration.{Duration, FiniteDuration}

object RetryUtils {

  /**
   * The pause before the next attempt, given how many attempts have failed so far.
   */
  trait RetryDelay extends Serializable {
    def delayAfter(numFailures: Int): FiniteDuration
  }

  final class FixedDelay(delay: FiniteDuration) extends RetryDelay {
    override def delayAfter(numFailures: Int): FiniteDuration = delay
  }

  object FixedDelay {
    val Zero: FixedDelay = new FixedDelay(Duration.Zero)
  }

  /**
   * At most `maxAttempts` attempts in all.
   */
  class FiniteAttempt(val maxAttempts: Int) extends Serializable {
    require(maxAttempts > 0, s"At least one attempt is required, but got $maxAttempts")
  }

  /**
   * How many attempts are left; it is exhausted when none are.
   */
  final case class AttemptQuota(remaining: Int) {
    def isExhausted: Boolean = remaining <= 0

    def decrease: AttemptQuota = AttemptQuota(remaining - 1)
  }

  /**
   * Runs `f` until it succeeds or the attempts are used up, pausing by `delay` after each failure;
   * `onFailure` sees each failure that is followed by another attempt. The last failure is thrown.
   */
  def retry[T](delay: RetryDelay, attempts: FiniteAttempt)(onFailure: (Int, Throwable) => Unit)(f: => T): T = {
    def attempt(numFailures: Int): T =
      try f
      catch {
        case ex: Exception if numFailures + 1 < attempts.maxAttempts =>
          onFailure(numFailures + 1, ex)
          TimeUtils.sleep(delay.delayAfter(numFailures + 1))
          attempt(numFailures + 1)
      }

    attempt(0)
  }
}
