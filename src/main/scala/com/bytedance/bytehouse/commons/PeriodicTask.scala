package com.bytedance.bytehouse.commons

import java.util.{Timer, TimerTask}

import scala.concurrent.duration.Duration
import scala.util.control.NonFatal

import org.apache.logging.log4j.LogManager

/**
 * Runs `task` every `interval` on a daemon thread named `name`, once started, until closed. A run
 * that fails is logged, and the next one comes as planned.
 */
final class PeriodicTask(interval: Duration, name: String, task: () => Unit) extends AutoCloseable {

  @transient private lazy val log = LogManager.getLogger

  private val timer = new Timer(name, true)

  /** The first run comes `initialDelay` from now, each next one `interval` after the last ended. */
  def startPeriodicTask(initialDelay: Duration): Unit =
    timer.schedule(new TimerTask {
      override def run(): Unit =
        try task()
        catch { case NonFatal(ex) => log.error(s"Periodic task $name failed", ex) }
    }, initialDelay.toMillis, interval.toMillis)

  /** No run starts after this; one under way goes on to its end. */
  override def close(): Unit = timer.cancel()
}

object PeriodicTask {
  def every(interval: Duration, name: String)(task: => Unit): PeriodicTask = new PeriodicTask(interval, name, () => task)
}
