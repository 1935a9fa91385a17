/*
 * Calls triggerExecution from a background java.util.Timer, but only when no trigger has been
 * marked for a full interval. Each task runs once after triggerIntervalMillis and compares the
 * elapsed time with lastTriggerTimeMillis, which callers refresh through markTriggerTimestamp.
 * rescheduleIntervalTriggerAfter cancels the pending task, runs an operation, then schedules a
 * fresh one.
 */
package com.bytedance.bytehouse.commons

import java.util.{Timer, TimerTask}

import com.bytedance.bytehouse.commons.IntervalTriggerLike.IntervalTriggerException
import com.bytedance.bytehouse.commons.atomic.Atomic

import scala.util.chaining._

trait IntervalTriggerLike {

  protected def triggerExecution(): Unit

  protected def triggerIntervalMillis: Long

  /**
   * A Timer created this way runs a non-daemon thread, which keeps the JVM alive until
   * shutdownIntervalTrigger cancels it.
   */
  private val timer = new Timer(s"IntervalTriggerTimer@${Thread.currentThread().getName}")

  private var intervalTriggerTask: Option[TimerTask] = Option.empty

  private val _lastTriggerTimeMillis = Atomic(System.currentTimeMillis())

  final def lastTriggerTimeMillis: Long = _lastTriggerTimeMillis()

  final protected def markTriggerTimestamp(): Unit = _lastTriggerTimeMillis := System.currentTimeMillis()

  /**
   * The interval is read once, so the check uses the delay the task was scheduled with. For
   * example, with an interval of 1000 ms and a mark 400 ms before the task runs, nothing fires.
   */
  private def newIntervalTriggerTask(): TimerTask = triggerIntervalMillis.pipe { currentIntervalMillis =>
    timer.scheduleOnce(currentIntervalMillis) {
      (System.currentTimeMillis() - lastTriggerTimeMillis).pipe { deltaMillis =>
        if (deltaMillis >= currentIntervalMillis) {
          triggerExecution()
        }
      }
    }
  }

  final def scheduleIntervalTrigger(): TimerTask = newIntervalTriggerTask().tap { task =>
    intervalTriggerTask = Some(task)
  }

  // Return true if a currently scheduled trigger task was actually cancelled.
  final def cancelCurrentIntervalTrigger(): Boolean = intervalTriggerTask.exists(_.cancel())

  /**
   * If op throws, no new task is scheduled. Scheduling failures, such as after shutdown, are
   * wrapped in IntervalTriggerException.
   */
  final def rescheduleIntervalTriggerAfter[T](op: => T): TimerTask = {
    cancelCurrentIntervalTrigger()
    op
    try {
      scheduleIntervalTrigger()
    } catch {
      case ex: Throwable => throw new IntervalTriggerException("Failed to schedule a new interval trigger", ex)
    }
  }

  final def shutdownIntervalTrigger(): Unit = timer.cancel()
}

object IntervalTriggerLike {
  final class IntervalTriggerException(message: String, cause: Throwable = None.orNull)
    extends RuntimeException(message, cause)
}
