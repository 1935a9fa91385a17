/*
 * Declares the JDBC options that a connector reads from the Flink configuration, built by the
 * project's option helpers. The timeout, log level and backoff defaults come from
 * JdbcConfigDefaults. As a ConfigOptionsLike it adds no validation of its own, so mixing it in
 * keeps the inherited checks.
 */
package com.bytedance.bytehouse.flink.connector.jdbc

import scala.concurrent.duration._

import com.bytedance.bytehouse.flink.configuration.ConfigOptionUtils._
import com.bytedance.bytehouse.flink.connector.cnch.ConfigOptionsLike
import org.apache.flink.configuration.ConfigOption

trait JdbcConfigDefaults {
  /** The timeouts ClickHouse itself gives sending and receiving. */
  final val DefaultJdbcQueryTimeout: FiniteDuration = 5.minutes
  final val DefaultJdbcMaxRetryBackoff: FiniteDuration = 30.seconds
  final val DefaultJdbcLogLevel: String = "INFO"
}

/**
 * Lets the option values read the defaults without mixing the trait in.
 */
object JdbcConfigDefaults extends JdbcConfigDefaults

trait JdbcConfigOptionsLike extends ConfigOptionsLike {

  val username: ConfigOption[String] = stringOption("username", None, Some("the user name"))

  val password: ConfigOption[String] = stringOption("password", None, Some("the user's password"))

  /**
   * Five minutes unless set.
   */
  val jdbcQueryTimeout: ConfigOption[java.time.Duration] =
    durationOption("jdbc.query.timeout", Some(JdbcConfigDefaults.DefaultJdbcQueryTimeout), Some("the timeout of a JDBC query"))

  val jdbcCustomSettings: ConfigOption[String] =
    // Has no default, so it is absent unless set.
    stringOption("jdbc.custom-settings", None, Some("additional JDBC settings, e.g. 'a=1,b=2'"))

  val jdbcLogLevel: ConfigOption[String] =
    // INFO by default; the text is not checked against known levels here.
    stringOption("jdbc.log-level", Some(JdbcConfigDefaults.DefaultJdbcLogLevel), Some("the log level of JDBC operations"))

  val jdbcMaxRetryBackoff: ConfigOption[java.time.Duration] =
    // Caps the wait between flush retries, 30 seconds unless set.
    durationOption(
      "jdbc.max-retry-backoff",
      Some(JdbcConfigDefaults.DefaultJdbcMaxRetryBackoff),
      Some("the longest wait between two attempts of a failed flush"))
}
