/*
 * Runs an application's main body repeatedly by stacking over a concrete main, which it reaches
 * through super.main. Arguments are parsed once and passed to beforeAllExecutions. Each iteration
 * then runs beforeEachExecution and the wrapped main, counts the outcome and reports it through
 * the success or failure hooks. The loop ends only once the attempt quota is exhausted and isDone
 * is true. AppRepeatByDuration derives isDone from a deadline that it fixes in
 * beforeAllExecutions.
 */
package com.bytedance.bytehouse.commons

import com.bytedance.bytehouse.commons.AppExecutable.{Arguments, CommandArgumentConvertible}
import com.bytedance.bytehouse.commons.RetryUtils.AttemptQuota
import com.bytedance.bytehouse.commons.StringUtils.{FailureTag, InfoTag, SuccessTag}
import com.bytedance.bytehouse.commons.TimeUtils.sleep
import com.bytedance.bytehouse.commons.atomic.Atomic

import scala.concurrent.duration.{Duration, DurationInt, FiniteDuration}
import scala.util.{Failure, Success, Try}

object AppExecutable {

  trait Arguments

  trait CommandArgumentConvertible[A <: Arguments] {
    protected def toAppArguments(args: Array[String]): A
  }
}

trait AppExecutableLike {
  def main(args: Array[String]): Unit
}

trait AppRepeatExecutableLike[A <: Arguments] extends AppExecutableLike {
  self: CommandArgumentConvertible[A] =>

  protected def beforeAllExecutions(args: A): Unit = {}

  protected def beforeEachExecution(args: A): Unit = {}

  protected def isDone: Boolean

  protected def onEachSuccess(i: Long): Unit

  protected def onEachFailure(i: Long, ex: Throwable): Unit

  protected val minAttempts: AttemptQuota = AttemptQuota(1)

  protected val sleepDurationAfterEachFailure: FiniteDuration = 0.millis

  /**
   * Because of abstract override, this trait must be mixed in after one that implements main;
   * super.main is the real application body.
   */
  abstract override def main(args: Array[String]): Unit = {
    val appArgs = toAppArguments(args)
    beforeAllExecutions(appArgs)

    var attempts = minAttempts
    var count = 0
    var countSuccess = 0
    var countFailure = 0

    // At least there will be one execution
    while (!attempts.isExhausted || !isDone) {
      count += 1

      // Non-fatal exceptions, including those from beforeEachExecution, are caught, so one failed
      // run never stops the loop.
      Try {
        beforeEachExecution(appArgs)
        super.main(args)
      } match {
        case Success(_) =>
          countSuccess += 1
          onEachSuccess(count)
        case Failure(ex) =>
          countFailure += 1
          onEachFailure(count, ex)
          sleep(sleepDurationAfterEachFailure)
      }

      attempts = attempts.decrease
    }

    println(s"$InfoTag Completed $count repeated executions: $countSuccess succeeded, $countFailure failed")
  }
}

trait AppRepeatByDuration[A <: Arguments] extends AppRepeatExecutableLike[A] {
  self: CommandArgumentConvertible[A] =>

  protected def getRepeatDuration(args: A): Duration

  private val endTimeMillis = Atomic(-1L)

  final override protected def beforeAllExecutions(args: A): Unit = {
    // The deadline is fixed once, before the first run; for example, a 5-minute duration starting
    // at time t gives t + 300000 ms.
    endTimeMillis := System.currentTimeMillis() + getRepeatDuration(args).toMillis
  }

  /**
   * Until beforeAllExecutions runs, endTimeMillis holds -1, so this returns true.
   */
  final override protected def isDone: Boolean = System.currentTimeMillis() >= endTimeMillis()

  override protected def onEachSuccess(i: Long): Unit = {
    println(s"$SuccessTag Execution $i succeeded")
  }

  override protected def onEachFailure(i: Long, ex: Throwable): Unit = {
    Console.err.println(s"$FailureTag Execution $i failed: ${ex.getMessage}")
  }
}
