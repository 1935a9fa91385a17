package com.bytedance.bytehouse.flink.connector.cnch

import org.apache.flink.configuration.ReadableConfig

import scala.util.{Success, Try}

/**
 * Base of the option traits. Each trait that overrides `validate` runs `super.validate` first, so
 * the checks of every mixed-in trait run in turn and the first failure is returned.
 */
trait ConfigOptionsLike {

  def validate(config: ReadableConfig): Try[ReadableConfig] = Success(config)
}
