package com.bytedance.bytehouse.commons

import org.apache.logging.log4j.Level

object LoggingUtils {

  /**
   * Ignores case and surrounding spaces, e.g. "debug" gives DEBUG; an unknown name throws
   * IllegalArgumentException.
   */
  def logLevelForName(name: String): Level = Level.valueOf(name)

  /**
   * The items between `start` and `end`, split by `sep`; past `maxItems`, the rest is counted
   * instead of listed, e.g. "a, b, ... (3 more)".
   */
  def summarizeExcess(items: Iterable[Any], maxItems: Int, start: String, sep: String, end: String): String = {
    val excess = items.size - maxItems
    val listed = items.take(maxItems).map(String.valueOf)
    (if (excess > 0) listed ++ Seq(s"... ($excess more)") else listed).mkString(start, sep, end)
  }
}
