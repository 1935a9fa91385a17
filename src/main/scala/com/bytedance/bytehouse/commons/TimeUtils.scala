/*
 * Time helpers: a blocking sleep for a Scala Duration, a formatter that writes a millisecond count
 * in the largest fitting unit from milliseconds to days, and clamps that pull a Timestamp or
 * Instant into the DateTime64 bounds from ClickHouseConstants.
 */
package com.bytedance.bytehouse.commons

import com.bytedance.bytehouse.clickhouse.ClickHouseConstants
import java.sql.Timestamp
import java.time.Instant
import java.util.concurrent.TimeUnit.MILLISECONDS
import scala.concurrent.duration.Duration

object TimeUtils {

  def sleep(duration: Duration): Unit = {
    MILLISECONDS.sleep(duration.toMillis)
  }

  /**
   * Each branch divides by its unit's length in milliseconds, so 90000 is under one hour and
   * prints as 90000 / 60e3 = 1.5 followed by the minutes name.
   */
  def formatMillis(millis: Long, unitNames: TimeUnitNamesLike = SpacedGeneralTimeUnitNames): String = {
    if (millis < 1000L)
      s"$millis${unitNames.milliseconds}"
    else if (millis < 60 * 1000L)
      f"${millis / 1e3}%.3f${unitNames.seconds}"
    else if (millis < 60 * 60 * 1000L)
      f"${millis / 60e3}%.1f${unitNames.minutes}"
    else if (millis < 24 * 60 * 60 * 1000L)
      f"${millis / 3.6e6}%.2f${unitNames.hours}"
    else
      f"${millis / 8.64e7}%.3f${unitNames.days}"
  }

  /**
   * before and after are strict, so a value exactly on a bound is returned unchanged.
   */
  def clampToClickHouseBounds(ts: Timestamp): Timestamp = ts match {
    case _ if ts.before(ClickHouseConstants.DateTime64MinTimestamp) => ClickHouseConstants.DateTime64MinTimestamp
    case _ if ts.after(ClickHouseConstants.DateTime64MaxTimestamp) => ClickHouseConstants.DateTime64MaxTimestamp
    case _ => ts
  }

  def clampToClickHouseBounds(instant: Instant): Instant = instant match {
    case _ if instant.isBefore(ClickHouseConstants.DateTime64MinInstant) => ClickHouseConstants.DateTime64MinInstant
    case _ if instant.isAfter(ClickHouseConstants.DateTime64MaxInstant) => ClickHouseConstants.DateTime64MaxInstant
    case _ => instant
  }
}
