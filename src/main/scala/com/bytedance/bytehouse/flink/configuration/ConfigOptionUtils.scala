package com.bytedance.bytehouse.flink.configuration

import java.lang.{Integer => JInt, Long => JLong}

import scala.concurrent.duration.Duration

import com.bytedance.bytehouse.commons.DurationOps
import org.apache.flink.configuration.{ConfigOption, ConfigOptions}
import org.apache.flink.configuration.ConfigOptions.TypedConfigOptionBuilder

/**
 * Builds Flink [[ConfigOption]]s from a key, an optional default and an optional description. An
 * option without a default reads as null when it is not set.
 */
object ConfigOptionUtils {

  def stringOption(
      key: String,
      defaultValue: Option[String] = None,
      description: Option[String] = None): ConfigOption[String] =
    option(ConfigOptions.key(key).stringType(), defaultValue, description)

  def intOption(
      key: String,
      defaultValue: Option[Int] = None,
      description: Option[String] = None): ConfigOption[JInt] =
    option(ConfigOptions.key(key).intType(), defaultValue.map(Int.box), description)

  def longOption(
      key: String,
      defaultValue: Option[Long] = None,
      description: Option[String] = None): ConfigOption[JLong] =
    option(ConfigOptions.key(key).longType(), defaultValue.map(Long.box), description)

  /**
   * T is Scala's Boolean or java.lang.Boolean, as the declaring val asks; both hold the same boxed
   * value. Declare it java.lang.Boolean where an unset option must read as null rather than false.
   */
  def booleanOption[T](
      key: String,
      defaultValue: Option[T] = None,
      description: Option[String] = None): ConfigOption[T] =
    option(ConfigOptions.key(key).booleanType().asInstanceOf[TypedConfigOptionBuilder[T]], defaultValue, description)

  /**
   * The default is a Scala duration; the option holds a java.time.Duration.
   */
  def durationOption(
      key: String,
      defaultValue: Option[Duration] = None,
      description: Option[String] = None): ConfigOption[java.time.Duration] =
    option(ConfigOptions.key(key).durationType(), defaultValue.map(_.asJava), description)

  private def option[T](
      builder: TypedConfigOptionBuilder[T],
      defaultValue: Option[T],
      description: Option[String]): ConfigOption[T] = {
    val configOption = defaultValue.fold(builder.noDefaultValue())(value => builder.defaultValue(value))
    description.fold(configOption)(text => configOption.withDescription(text))
  }
}
