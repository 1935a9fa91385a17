/*
 * Exercises the commons helpers: repeating an app for a set duration, adapting a batch interval to
 * observed processing times, rate limiting, an interval trigger, JSON helpers, and time formatting
 * and clamping. Several tests depend on timing, so they assert lower bounds on elapsed time or
 * results of latch waits rather than exact values.
 */
package com.bytedance.bytehouse.commons

import java.time.Instant
import java.util.concurrent.{CountDownLatch, TimeUnit}

import com.bytedance.bytehouse.clickhouse.ClickHouseConstants
import com.bytedance.bytehouse.commons.AppExecutable.{Arguments, CommandArgumentConvertible}
import com.bytedance.bytehouse.commons.IntervalTriggerLike.IntervalTriggerException
import com.bytedance.bytehouse.kafka.KafkaPartition
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.duration.{Duration, DurationLong}

class CommonsTest {

  private final case class RepeatArgs(millis: Long) extends Arguments

  /**
   * Each run counts itself, sleeps 5 ms so that repeats take real time, and throws on every
   * even-numbered run. That makes failures equal to half the runs, rounded down.
   */
  private class Work extends AppExecutableLike {
    var runs = 0

    override def main(args: Array[String]): Unit = {
      runs += 1
      Thread.sleep(5)
      if (runs % 2 == 0) throw new IllegalStateException(s"run $runs")
    }
  }

  /**
   * The first command-line argument is read as the repeat duration in milliseconds.
   */
  private class RepeatedWork extends Work with AppRepeatByDuration[RepeatArgs] with CommandArgumentConvertible[RepeatArgs] {
    var successes = 0
    var failures: List[String] = Nil

    override protected def toAppArguments(args: Array[String]): RepeatArgs = RepeatArgs(args.head.toLong)

    override protected def getRepeatDuration(args: RepeatArgs): Duration = args.millis.millis

    override protected def onEachSuccess(i: Long): Unit = successes += 1

    /**
     * Failures are prepended, so the last element holds the earliest failure.
     */
    override protected def onEachFailure(i: Long, ex: Throwable): Unit = failures ::= ex.getMessage
  }

  @Test
  def appRepeatsUntilItsDurationEnds(): Unit = {
    val app = new RepeatedWork
    val start = System.currentTimeMillis()
    // main returns normally even though every second run throws, so the repeat loop catches each
    // failure and reports it through onEachFailure.
    app.main(Array("60"))
    assertTrue(System.currentTimeMillis() - start >= 60)
    assertTrue(app.runs >= 2)
    assertEquals(app.runs, app.successes + app.failures.size)
    // For example, 11 runs give 5 failures, from runs 2, 4, 6, 8 and 10.
    assertEquals(app.runs / 2, app.failures.size)
    assertEquals("run 2", app.failures.last)
  }

  @Test
  def batchIntervalOracleFollowsObservations(): Unit = {
    val oracle = new BatchIntervalOracle(5000)
    // Before any observation, the oracle reports 500.
    assertEquals(500, oracle.nextBatchInterval)
    // Constant processing time: the interval grows by the adjustment.
    (1 to 6).foreach(_ => oracle.observed(500, 100))
    assertEquals(600, oracle.nextBatchInterval)
    // Slower with the larger interval but still under TargetProcessingRatio: the interval becomes processing time / ratio.
    (1 to 3).foreach(_ => oracle.observed(600, 400))
    assertEquals(571, oracle.nextBatchInterval)
    // A change of interval discards the partial sample; unstable processing backs off, bounded below.
    oracle.observed(800, 100)
    (1 to 3).foreach(_ => oracle.observed(700, 650))
    // After the mismatched 800 ms observation and three slow ones, the interval is back at the
    // starting value of 500.
    assertEquals(500, oracle.nextBatchInterval)
  }

  @Test
  def rateLimiterLimitsOnlyPositiveRates(): Unit = {
    // A missing rate, a zero rate and a negative rate all mean that no limit is applied.
    Seq(None, Some(0L), Some(-3L)).foreach { rate =>
      assertEquals(None, new SimpleRateLimiter(rate).rateLimit)
    }
    val limiter = new SimpleRateLimiter(Some(5L))
    assertEquals(Some(5.0), limiter.rateLimit)
    val start = System.nanoTime()
    (1 to 3).foreach(_ => limiter.acquire())
    // Three acquires at 5 per second take at least 350 ms, so permits are spaced out rather than
    // granted at once.
    assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) >= 350)
  }

  /**
   * Each firing records a trigger timestamp and counts down the latch. Wrapping the body in
   * rescheduleIntervalTriggerAfter schedules the next firing once the body has run.
   */
  private class Flusher(override val triggerIntervalMillis: Long) extends IntervalTriggerLike {
    val flushed = new CountDownLatch(2)

    override protected def triggerExecution(): Unit = rescheduleIntervalTriggerAfter {
      markTriggerTimestamp()
      flushed.countDown()
    }

    /**
     * Records a trigger without flushing, so the next scheduled flush sees recent activity.
     */
    def touch(): Unit = markTriggerTimestamp()
  }

  @Test
  def intervalTriggerFiresAndReschedules(): Unit = {
    val flusher = new Flusher(30)
    flusher.scheduleIntervalTrigger()
    // The latch starts at 2, so passing here needs the trigger to fire, reschedule and fire again.
    assertTrue(flusher.flushed.await(5, TimeUnit.SECONDS))
    flusher.shutdownIntervalTrigger()
    // Once shut down, rescheduling throws IntervalTriggerException instead of running.
    assertThrows(classOf[IntervalTriggerException], () => flusher.rescheduleIntervalTriggerAfter(()))

    // A trigger recorded within the interval suppresses the scheduled flush.
    val quiet = new Flusher(300)
    quiet.scheduleIntervalTrigger()
    // Halfway through the 300 ms interval a trigger is recorded; over the following 400 ms no
    // flush happens at all.
    Thread.sleep(150)
    quiet.touch()
    assertFalse(quiet.flushed.await(400, TimeUnit.MILLISECONDS))
    assertEquals(2, quiet.flushed.getCount)
    quiet.shutdownIntervalTrigger()
  }

  @Test
  def jsonRoundTrips(): Unit = {
    // A Symbol key is written as its plain name.
    assertEquals("""{"a":1}""", JsonUtils.toJson(Map('a -> 1)))
    assertEquals(KafkaPartition("t", 3), JsonUtils.fromJson[KafkaPartition]("""{"topic":"t","partition":3}""").get)
    assertEquals(Map("k" -> List(1, 2)), JsonUtils.toMap("""{"k":[1,2]}""").get)
    assertEquals("v", JsonUtils.unmarshall("""{"k":"v"}""").get("k"))
    // Malformed JSON raises a RuntimeException whose message ends with the offending input.
    val ex = assertThrows(classOf[RuntimeException], () => JsonUtils.unmarshall("[oops"))
    assertTrue(ex.getMessage.endsWith("[oops"))
  }

  @Test
  def formatsAndClampsTimes(): Unit = {
    // Units switch at each boundary: below a second the value stays in ms, then seconds with three
    // decimals, minutes with one, hours with two and days with three.
    assertEquals("999 ms", TimeUtils.formatMillis(999))
    assertEquals("1.500 s", TimeUtils.formatMillis(1500))
    assertEquals("1.5 min", TimeUtils.formatMillis(90000))
    assertEquals("1.50 h", TimeUtils.formatMillis(5400000))
    assertEquals("2.000 d", TimeUtils.formatMillis(2 * 86400000L))

    val early = Instant.parse("1900-01-01T00:00:00Z")
    // An instant before the ClickHouse range is raised to the minimum; the in-range instant on the
    // next check comes back unchanged.
    assertEquals(ClickHouseConstants.DateTime64MinInstant, TimeUtils.clampToClickHouseBounds(early))
    val now = Instant.now()
    assertEquals(now, TimeUtils.clampToClickHouseBounds(now))
    // The Timestamp overload clamps a value above the range to the maximum Timestamp.
    assertEquals(ClickHouseConstants.DateTime64MaxTimestamp,
      TimeUtils.clampToClickHouseBounds(java.sql.Timestamp.from(Instant.parse("2300-01-01T00:00:00Z"))))
  }
}
