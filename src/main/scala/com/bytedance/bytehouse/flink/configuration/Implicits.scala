package com.bytedance.bytehouse.flink.configuration

import org.apache.flink.configuration.{ConfigOption, ReadableConfig}

object Implicits {

  /**
   * An option counts as contained only when its key is set; a default value does not count.
   */
  implicit class ReadableConfigOps(val config: ReadableConfig) extends AnyVal {

    def contains(option: ConfigOption[_]): Boolean = config.getOptional(option).isPresent

    def containsExactlyOneOf(options: ConfigOption[_]*): Boolean = options.count(contains) == 1

    /** Both options are set, or neither is. */
    def coexistOrNone(option: ConfigOption[_], other: ConfigOption[_]): Boolean =
      contains(option) == contains(other)
  }
}
