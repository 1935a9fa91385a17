package com.bytedance.bytehouse.flink.table.data

import org.apache.flink.table.data.TimestampData

import java.time.ZonedDateTime
import scala.util.Try

object TimestampDataUtils {

  /**
   * ISO-8601 text with an offset or zone, e.g. `2024-01-31T12:00:00.5+08:00` or
   * `2024-01-31T04:00:00.5Z`, as the instant it names.
   */
  def parseAsZonedDateTime(text: String): Try[TimestampData] =
    Try(ZonedDateTime.parse(text)).map(zoned => TimestampData.fromInstant(zoned.toInstant))
}
