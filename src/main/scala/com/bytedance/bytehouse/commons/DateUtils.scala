package com.bytedance.bytehouse.commons

import com.bytedance.bytehouse.clickhouse.ClickHouseConstants

import java.time.LocalDate

object DateUtils {

  /** Days since 1970-01-01 as a java.sql.Date of that calendar day. */
  def epochDaysToSqlDate(epochDays: Int): java.sql.Date = java.sql.Date.valueOf(LocalDate.ofEpochDay(epochDays))

  /**
   * Days outside the range a ClickHouse Date32 holds become the nearest bound.
   */
  def clampToClickHouseBounds(epochDays: Int): Int =
    math.min(math.max(epochDays, ClickHouseConstants.Date32Min), ClickHouseConstants.Date32Max)
}
