package com.bytedance.bytehouse.commons

import org.apache.logging.log4j.Level

object LoggingUtils {

  /**
   * Ignores case and surrounding spaces, e.g. "debug" gives DEBUG; an unknown name throws
   * IllegalArgumentException.
   */
  def logLevelForName(name: String): Level = Level.valueOf(name)
}
