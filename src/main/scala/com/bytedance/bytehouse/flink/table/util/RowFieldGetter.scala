/*
 * Converts one field of a Flink RowData into the JVM value for its SQL type, so a row can be
 * written out even when the field's physical form differs from the declared type. Nearly every
 * getter first calls the typed RowData accessor, then on failure falls back to other accessors or
 * to matching the runtime class of the generic field, and finally wraps any remaining error in an
 * IOException naming the field index and row. Some getters build on others (getByte on getShort,
 * getDate on getEpochDay, getTime on getLocalTime), and the time getters share one cached JVM
 * default zone.
 */
package com.bytedance.bytehouse.flink.table.util

import com.bytedance.bytehouse.commons.Implicits._
import com.bytedance.bytehouse.flink.table.data.RowDataUtils._
import com.bytedance.bytehouse.commons.TemporalUtils
import com.bytedance.bytehouse.commons.ChainingOps._

import java.io.IOException
import java.time.{LocalDate, LocalDateTime, ZoneId}
import java.sql
import org.apache.flink.table.data.{RowData, StringData}
import org.apache.flink.table.types.logical.{DecimalType, LocalZonedTimestampType, TimestampType}

import scala.util.Try

object RowFieldGetter {

  def getBoolean(row: RowData, i: Int): Boolean = {
    Try(row.getBoolean(i))
      .recover { case _ => row.getShort(i) > 0 } // Int, Short
      .getOrElseThrow(e => new IOException(s"Failed to serialize BOOLEAN field $i of row data: $row", e))
  }

  def getLong(row: RowData, i: Int): Long = {
    Try(row.getLong(i))
      .recover { case e: Throwable =>
        // If no case matches, the accessor's original exception is rethrown, so it becomes the
        // cause of the IOException; a non-numeric String fails with NumberFormatException instead.
        row.getGenericField(i) match {
          case value: Boolean => if (value) 1L else 0L
          case value: Int => value.toLong
          case value: Short => value.toLong
          case value: String => value.toLong
          case _ => throw e
        }
      }
      .getOrElseThrow(e => new IOException(s"Failed to serialize BIGINT field $i of row data: $row", e))
  }

  def getInt(row: RowData, i: Int): Int = {
    Try(row.getInt(i))
      .recover { case e: Throwable =>
        row.getGenericField(i) match {
          case value: Boolean => if (value) 1 else 0
          // toInt keeps only the low 32 bits, so 4294967297L becomes 1 without an error.
          case value: Long => value.toInt
          case value: Short => value.toInt
          case value: String => value.toInt
          case _ => throw e
        }
      }
      .getOrElseThrow(e => new IOException(s"Failed to serialize INT field $i of row data: $row", e))
  }

  def getShort(row: RowData, i: Int): Short = {
    Try(row.getShort(i))
      .recover { case e: Throwable =>
        row.getGenericField(i) match {
          case value: Boolean => if (value) 1.toShort else 0.toShort
          // Narrowing keeps the low 16 bits, so 70000 becomes 4464.
          case value: Long => value.toShort
          case value: Int => value.toShort
          case value: String => value.toShort
          case _ => throw e
        }
      }
      .getOrElseThrow(e => new IOException(s"Failed to serialize SMALLINT field $i of row data: $row", e))
  }

  def getByte(row: RowData, i: Int): Byte = {
    Try(row.getByte(i))
      .recover { case _ => getShort(row, i).toByte }
      .getOrElseThrow(e => new IOException(s"Failed to serialize TINYINT field $i of row data: $row", e))
  }

  def getDouble(row: RowData, i: Int): Double = {
    Try(row.getDouble(i))
      .recover { case e: Throwable =>
        row.getGenericField(i) match {
          case value: Boolean => if (value) 1.toDouble else 0.toDouble
          case value: Long => value.toDouble
          case value: Int => value.toDouble
          case value: Short => value.toDouble
          case value: Float => value.toDouble
          case value: String => value.toDouble
          case _ => throw e
        }
      }
      .getOrElseThrow(e => new IOException(s"Failed to serialize DOUBLE field $i of row data: $row", e))
  }

  def getFloat(row: RowData, i: Int): Float = {
    Try(row.getFloat(i))
      .recover { case e: Throwable =>
        row.getGenericField(i) match {
          case value: Boolean => if (value) 1.toFloat else 0.toFloat
          case value: Long => value.toFloat
          case value: Int => value.toFloat
          case value: Short => value.toFloat
          case value: Double => value.toFloat
          case value: String => value.toFloat
          case _ => throw e
        }
      }
      .getOrElseThrow(e => new IOException(s"Failed to serialize FLOAT field $i of row data: $row", e))
  }

  def getBigDecimal(row: RowData, i: Int, precision: Int, scale: Int): java.math.BigDecimal = {
    Try(row.getDecimal(i, precision, scale).toBigDecimal)
      .recover { case _ => scala.math.BigDecimal(row.getString(i).toString).bigDecimal }
      .recover { case _ => row.getGenericField(i).asInstanceOf[java.math.BigDecimal] }
      .getOrElseThrow(e => new IOException(s"Failed to serialize DECIMAL field $i of row data: $row", e))
  }

  def getBigDecimal(row: RowData, i: Int, precision: Int): java.math.BigDecimal = {
    // The overloads fill in Flink's DecimalType default scale and then default precision.
    getBigDecimal(row, i, precision, DecimalType.DEFAULT_SCALE)
  }

  def getBigDecimal(row: RowData, i: Int): java.math.BigDecimal = {
    getBigDecimal(row, i, DecimalType.DEFAULT_PRECISION)
  }

  def getChar(row: RowData, i: Int, length: Int): AnyRef = {
    // Returns a String or a raw byte array, depending on the accessor that works. Length is
    // counted in chars for text and in bytes for binary.
    Try(row.getString(i).toString.tap { str =>
      if (str.length > length) {
        throw new IllegalStateException(s"Exceeding CHAR length as StringData: [Expected] $length, [Actual] ${str.length}")
      }
    })
      .recover { case e =>
        row.getBinary(i).tap { bytes =>
          if (bytes.length > length) {
            throw new IllegalStateException(s"Exceeding CHAR length as Binary: [Expected] $length, [Actual] ${bytes.length}", e)
          }
        }
      }
      .recover { case e =>
        row.getGenericField(i).asInstanceOf[String].tap { str =>
          if (str.length > length) {
            throw new IllegalStateException(s"Exceeding CHAR length as String: [Expected] $length, [Actual] ${str.length}", e)
          }
        }
      }
      .getOrElseThrow(e => new IOException(s"Failed to serialize CHAR field $i of row data: $row", e))
  }

  def getString(row: RowData, i: Int): String = {
    Try(row.getString(i).toString)
      .recover { case _ => StringData.fromBytes(row.getBinary(i)).toString }
      .recover { case _ => row.getGenericField(i).asInstanceOf[String] }
      .getOrElseThrow(e => new IOException(s"Failed to serialize STRING field $i of row data: $row", e))
  }

  def getBytes(row: RowData, i: Int): Array[Byte] = {
    // Unlike the other getters, failures here are not wrapped in IOException.
    row.getBinary(i) // byte[], BINARY, VARBINARY
  }

  def getDate(row: RowData, i: Int): sql.Date = {
    // Day 0 gives 1970-01-01 and day 1 gives 1970-01-02; errors from getEpochDay arrive already
    // wrapped and are wrapped once more.
    Try(sql.Date.valueOf(LocalDate.ofEpochDay(getEpochDay(row, i))))
      .getOrElseThrow(e => new IOException(s"Failed to serialize DATE field $i of row data: $row", e))
  }

  def getEpochDay(row: RowData, i: Int): Int = {
    Try(row.getInt(i)) // int (days since epoch)
      .recover { case e: Throwable =>
        row.getGenericField(i) match {
          case value: LocalDate => value.toEpochDay.toInt
          // Text values are parsed by TemporalUtils.parseDate and reduced to a day count.
          case value: CharSequence => TemporalUtils.parseDate(value).toEpochDay.toInt
          case value: StringData => TemporalUtils.parseDate(value.toString).toEpochDay.toInt
          case _ => throw e
        }
      }
      .getOrElseThrow(e => new IOException(s"Failed to serialize EPOCH DATE field $i of row data: $row", e))
  }

  def getLocalTime(row: RowData, i: Int): java.time.LocalTime = {
    Try(row.getInt(i).toLong) // int (millis of day)
      .recover { case _: Throwable => row.getLong(i) } // long (millis of day)
      .map(millis => java.time.LocalTime.ofNanoOfDay(millis * 1000000L))
      .recover { case e: Throwable =>
        row.getGenericField(i) match {
          case value: java.time.LocalTime => value
          case value: CharSequence => TemporalUtils.parseTime(value)
          case value: StringData => TemporalUtils.parseTime(value.toString)
          case _ => throw e
        }
      }
      .getOrElseThrow(e => new IOException(s"Failed to serialize TIME field $i of row data: $row", e))
  }

  /**
   * sql.Time.valueOf uses only the hour, minute and second of the LocalTime, so any fraction of a
   * second is dropped.
   */
  def getTime(row: RowData, i: Int): sql.Time = {
    // TODO precision > 0 ?
    sql.Time.valueOf(getLocalTime(row, i))
  }

  /** Reads a TIMESTAMP field and shifts it by the given offset in milliseconds. */
  def getShiftedTimestamp(offsetMillis: Long)(row: RowData, i: Int, precision: Int): sql.Timestamp = {
    // The value is read as local time in the JVM default zone, as the zone-less values below, and
    // the offset is added. Example: an offset of 3600000 moves 10:00:00.000 to 11:00:00.000.
    Try(sql.Timestamp.from(row.getTimestamp(i, precision).toLocalDateTime.atZone(thisZoneId).toInstant.plusMillis(offsetMillis)))
      .recover { case e: Throwable =>
        // A sql.Timestamp already fixes a point in time and is used as is; only zone-less values
        // are placed in the JVM default zone. Because the offset is passed in a separate parameter
        // list, giving only the offset yields a function with the same (row, i, precision)
        // parameters as getTimestamp.
        val instant = row.getGenericField(i) match {
          case value: sql.Timestamp => value.toInstant
          case value: LocalDateTime => value.atZone(thisZoneId).toInstant
          case value: CharSequence => TemporalUtils.parseDateTime(value).atZone(thisZoneId).toInstant
          case value: StringData => TemporalUtils.parseDateTime(value.toString).atZone(thisZoneId).toInstant
          case _ => throw e
        }
        sql.Timestamp.from(instant.plusMillis(offsetMillis))
      }
      .getOrElseThrow(e => new IOException(s"Failed to serialize TIMESTAMP field $i of row data: $row", e))
  }

  @transient
  private lazy val thisZoneId = ZoneId.systemDefault()

  def getTimestamp(row: RowData, i: Int, precision: Int): sql.Timestamp = {
    // toTimestamp builds the value from the stored date and time fields, with no offset applied,
    // in contrast to getShiftedTimestamp.
    Try(row.getTimestamp(i, precision).toTimestamp)
      .recover { case e: Throwable =>
        row.getGenericField(i) match {
          case value: sql.Timestamp => value
          case value: LocalDateTime => sql.Timestamp.valueOf(value)
          case value: CharSequence => sql.Timestamp.valueOf(TemporalUtils.parseDateTime(value))
          case value: StringData => sql.Timestamp.valueOf(TemporalUtils.parseDateTime(value.toString))
          case _ => throw e
        }
      }
      .getOrElseThrow(e => new IOException(s"Failed to serialize TIMESTAMP field $i of row data: $row", e))
  }

  def getTimestamp(row: RowData, i: Int): sql.Timestamp = {
    // Precision falls back to Flink's TimestampType default.
    getTimestamp(row, i, TimestampType.DEFAULT_PRECISION)
  }

  def getTimestampWithLocalTimeZone(row: RowData, i: Int, precision: Int): sql.Timestamp = {
    // toInstant reads the stored value as milliseconds and nanoseconds since the epoch in UTC.
    // There is no fallback, and errors are not wrapped in IOException.
    sql.Timestamp.from(row.getTimestamp(i, precision).toInstant)
  }

  def getTimestampWithLocalTimeZone(row: RowData, i: Int): sql.Timestamp = {
    getTimestampWithLocalTimeZone(row, i, LocalZonedTimestampType.DEFAULT_PRECISION)
  }

}
