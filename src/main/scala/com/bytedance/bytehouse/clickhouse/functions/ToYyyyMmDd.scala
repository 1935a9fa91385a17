package com.bytedance.bytehouse.clickhouse.functions

import bytehouse.shaded.com.google.common.primitives.UnsignedInteger
import com.bytedance.bytehouse.expr4s.FunctionExpr

import java.time.{LocalDate, LocalDateTime}

/**
 * ClickHouse's `toYYYYMMDD`: a date as the number year * 10000 + month * 100 + day. Like
 * ClickHouse's UInt32 result, the value is an UnsignedInteger, so hash functions take it as 4 bytes.
 * A string is read as an ISO date, and only its first 10 characters count, so a date-time string
 * works too.
 */
object ToYyyyMmDd extends FunctionExpr("toYYYYMMDD", 1) {

  override type ReturnType = UnsignedInteger

  override def applyToAny(args: Any*): UnsignedInteger = {
    require(args.length == numArgs, s"Illegal number of arguments for '$name': [Expected] $numArgs, [Actual] ${args.length}")
    args.head match {
      case x: LocalDate          => apply(x)
      case x: LocalDateTime      => apply(x.toLocalDate)
      case x: java.sql.Date      => apply(x.toLocalDate)
      case x: java.sql.Timestamp => apply(x.toLocalDateTime.toLocalDate)
      case x: String             => apply(LocalDate.parse(x.trim.take(10)))
      case other                 => throw new IllegalArgumentException(s"Illegal type of argument for '$name': $other")
    }
  }

  def apply(date: LocalDate): UnsignedInteger =
    UnsignedInteger.valueOf(date.getYear * 10000L + date.getMonthValue * 100 + date.getDayOfMonth)
}
