/*
 * Unit suffixes for milliseconds through days, which a formatter puts after a number.
 */
package com.bytedance.bytehouse.commons

/**
 * The unit suffixes that [[TimeUtils.formatMillis]] puts after a number.
 */
trait TimeUnitNamesLike {
  def milliseconds: String
  def seconds: String
  def minutes: String
  def hours: String
  def days: String
}

object SpacedGeneralTimeUnitNames extends TimeUnitNamesLike {
  /**
   * Each suffix begins with a space to part it from the number, as in "5 min".
   */
  override val milliseconds: String = " ms"
  override val seconds: String = " s"
  override val minutes: String = " min"
  override val hours: String = " h"
  override val days: String = " d"
}
