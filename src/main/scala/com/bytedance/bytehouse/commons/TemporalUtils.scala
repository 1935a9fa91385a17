package com.bytedance.bytehouse.commons

import java.time.format.DateTimeFormatter
import java.time.{LocalDate, LocalDateTime, LocalTime}

/**
 * Parses date and time text in its SQL and ISO forms: `2024-01-31`, `12:34:56.789`, and
 * `2024-01-31 12:34:56.789` or `2024-01-31T12:34:56.789`. Fractions of a second are optional.
 */
object TemporalUtils {

  def parseDate(text: CharSequence): LocalDate = LocalDate.parse(text.toString.trim)

  def parseTime(text: CharSequence): LocalTime = LocalTime.parse(text.toString.trim, DateTimeFormatter.ISO_LOCAL_TIME)

  def parseDateTime(text: CharSequence): LocalDateTime =
    LocalDateTime.parse(text.toString.trim.replaceFirst(" ", "T"), DateTimeFormatter.ISO_LOCAL_DATE_TIME)
}
