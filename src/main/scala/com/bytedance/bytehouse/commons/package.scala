/*
 * String helpers for quoting and tidying text, conversions between Scala and Java durations, and a
 * one-shot timer task; each is an implicit value class in the package object, so it is in scope
 * throughout the package.
 */
package com.bytedance.bytehouse

import java.util.{Timer, TimerTask}

import scala.concurrent.duration.{Duration, FiniteDuration}

package object commons {

  implicit class StringOps(val str: String) extends AnyVal {

    def nonBlank: Boolean = str != null && str.trim.nonEmpty

    def isBackQuoted: Boolean = str.length >= 2 && str.startsWith("`") && str.endsWith("`")

    def backQuoted: String = s"`$str`"

    def backQuotedIfNot: String = if (isBackQuoted) str else backQuoted

    /**
     * Backslashes are doubled before quotes are escaped, or the backslashes added for quotes would
     * be doubled too: a'b gives 'a\'b'.
     */
    def singleQuoted: String = s"'${str.replace("\\", "\\\\").replace("'", "\\'")}'"

    def removeBackQuotesIfExists: String = if (isBackQuoted) str.substring(1, str.length - 1) else str

    /**
     * Unlike trimExtraWhitespace, spaces inside a line stay; only line edges and blank lines go,
     * and the lines are joined by one space.
     */
    def flattenToSingleLine: String = str.linesIterator.map(_.trim).filter(_.nonEmpty).mkString(" ")

    def trimExtraWhitespace: String = str.trim.replaceAll("\\s+", " ")

    def blankLinesRemoved: String = str.linesIterator.filter(_.trim.nonEmpty).mkString("\n")

    def withIndent(numSpaces: Int): String = str.linesIterator.map(" " * numSpaces + _).mkString("\n")
  }

  implicit class DurationOps(val duration: Duration) extends AnyVal {
    /**
     * Only a finite duration converts, since Duration.Inf has no count of nanoseconds.
     */
    def asJava: java.time.Duration = java.time.Duration.ofNanos(duration.toNanos)
  }

  implicit class JavaDurationOps(val duration: java.time.Duration) extends AnyVal {
    def asScala: FiniteDuration = Duration.fromNanos(duration.toNanos)
  }

  implicit class TimerOps(val timer: Timer) extends AnyVal {
    /**
     * Runs `f` once after `delayMillis` and returns the scheduled task.
     */
    def scheduleOnce(delayMillis: Long)(f: => Unit): TimerTask = {
      val task = new TimerTask {
        override def run(): Unit = f
      }
      timer.schedule(task, delayMillis)
      task
    }
  }
}
