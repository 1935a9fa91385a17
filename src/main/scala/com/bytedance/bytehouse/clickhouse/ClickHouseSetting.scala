package com.bytedance.bytehouse.clickhouse

import com.bytedance.bytehouse.commons._

/**
 * A setting of a query or a session, rendered as `key = value`: a Boolean as 1 or 0, a number
 * bare, anything else single-quoted.
 */
abstract class ClickHouseSetting[T](val key: String, val value: T) extends Serializable {

  def toSqlString: String = {
    val sqlValue = value match {
      case enabled: Boolean => if (enabled) "1" else "0"
      case number: Number => number.toString
      case other => String.valueOf(other).singleQuoted
    }
    s"$key = $sqlValue"
  }
}

object ClickHouseSetting {

  /** A setting that is on or off. */
  abstract class Toggle(val key: String) extends Serializable {

    object Enable extends ClickHouseSetting[Boolean](Toggle.this.key, true) {
      def apply(): ClickHouseSetting[Boolean] = this
    }

    object Disable extends ClickHouseSetting[Boolean](Toggle.this.key, false)

    def by(enabled: Boolean): ClickHouseSetting[Boolean] = if (enabled) Enable else Disable
  }
}
