package com.bytedance.bytehouse.commons

import scala.concurrent.duration.{Duration, FiniteDuration}
import scala.util.control.NonFatal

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
   * The delays of an [[ExponentialBackoff]], started anew at the first failure of each retry.
   */
  final class BackoffDelay(val backoff: ExponentialBackoff) extends RetryDelay {
    override def delayAfter(numFailures: Int): FiniteDuration = {
      if (numFailures <= 1) backoff.reset()
      backoff.next()
    }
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

  /**
   * Runs `f` when `onFailure` is given, up to `quota.remaining` times, pausing by `delay` after each
   * failure; the failure that uses up the quota goes to the `onFailure` handler (and is thrown if
   * the handler does not take it). With `fatal`, fatal throwables (see `NonFatal`) are retried too.
   */
  def retry[T](delay: RetryDelay, quota: AttemptQuota, fatal: Boolean)(f: => T): Attempts[T] =
    new Attempts(delay, quota, fatal, () => f)

  final class Attempts[T](delay: RetryDelay, quota: AttemptQuota, fatal: Boolean, f: () => T) {
    def onFailure[U >: T](handler: PartialFunction[Throwable, U]): U = {
      var remaining = quota
      var numFailures = 0
      while (true) {
        try return f()
        catch {
          case ex: Throwable if fatal || NonFatal(ex) =>
            numFailures += 1
            remaining = remaining.decrease
            if (remaining.isExhausted) return handler.applyOrElse(ex, (e: Throwable) => throw e)
            TimeUtils.sleep(delay.delayAfter(numFailures))
        }
      }
      throw new IllegalStateException("Unreachable")
    }
  }
}
