/*
 * Defines the shared ClickHouse configuration in three layers: default values, the typed config
 * that sources and sinks read, and the Flink ConfigOptions that a table's options are parsed from.
 * An options object turns a ReadableConfig into its own config type through toInternalConfig. That
 * config exposes derived views: parsed log levels, the timestamp offset, and the query settings
 * list.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import java.lang.{Boolean => JBool, Integer => JInt}

import scala.concurrent.duration._
import scala.util.Try

import com.bytedance.bytehouse.clickhouse.ClickHouseSetting
import com.bytedance.bytehouse.commons.LoggingUtils.logLevelForName
import com.bytedance.bytehouse.flink.configuration.ConfigOptionUtils._
import com.bytedance.bytehouse.flink.connector.jdbc.{JdbcConfigDefaults, JdbcConfigOptionsLike}
import org.apache.flink.configuration.{ConfigOption, ReadableConfig}
import org.apache.logging.log4j.Level

/**
 * Extends the JDBC defaults so one object carries both sets; the companion object lets the options
 * refer to them without mixing in the trait.
 */
trait ClickHouseConfigCommonDefaults extends JdbcConfigDefaults {
  final val DefaultMetricsUpdateInterval: FiniteDuration = 10.seconds
  /** Metrics are reported in whole seconds. */
  final val MinMetricsUpdateInterval: FiniteDuration = 1.second
  final val DefaultMetricsLogLevel: String = "INFO"
  final val DefaultQueryInfoLogLevel: String = "DEBUG"
}

object ClickHouseConfigCommonDefaults extends ClickHouseConfigCommonDefaults

/**
 * What every ClickHouse source and sink config holds: the target table, the account, grouping and
 * partitioning, JDBC, metrics and logging settings.
 */
trait ClickHouseConfigLike {
  val database: String
  val tableName: String
  val executionId: Option[String]
  val username: Option[String]
  val password: Option[String]
  val groupByKey: Option[String]
  val groupByExpression: Option[String]
  val groupByNumberOfGroups: Option[Int]
  val partitionKey: Option[String]
  val partitionExpression: Option[String]
  val jdbcQueryTimeout: Duration
  val jdbcCustomSettings: Option[String]
  val jdbcLogLevel: String
  /** Shift applied to timestamps written to the server, e.g. 8 hours. */
  val timestampOffset: Option[Duration]
  val querySettings: Option[String]
  val metricsUpdateInterval: Duration
  val metricsLogLevel: String
  val logMetricsWhenIdle: Boolean
  val queryInfoLogLevel: String
  val logQueries: Boolean

  /**
   * These are left abstract for each config to resolve; the partition settings below default to
   * the raw values and may be overridden.
   */
  def resolvedGroupByKey: Option[String]
  def resolvedGroupByExpression: Option[String]
  def resolvedGroupByNumberOfGroups: Option[Int]
  def retrieveFlushParallelism: Option[Int]

  def resolvedPartitionKey: Option[String] = partitionKey

  def resolvedPartitionExpression: Option[String] = partitionExpression

  /** An unknown level name throws IllegalArgumentException. */
  def typedJdbcLogLevel: Level = logLevelForName(jdbcLogLevel)

  /**
   * Uses the same logLevelForName lookup as typedJdbcLogLevel.
   */
  def typedQueryInfoLogLevel: Level = logLevelForName(queryInfoLogLevel)

  /** Without a configured offset, timestamps are written unshifted. */
  def timestampOffsetWithFallback: Option[Duration] = timestampOffset

  /**
   * querySettings as settings for the SETTINGS clause: comma-separated `key=value` entries, e.g.
   * "max_threads=8, log_comment='etl'". Whole numbers stay numbers, other values become text without
   * their single quotes; an entry without `=` throws IllegalArgumentException.
   */
  def resolvedQuerySettings: Seq[ClickHouseSetting[_]] =
    // Trace: "max_threads=8, log_comment='etl'," splits on every comma into "max_threads=8", "
    // log_comment='etl'" and ""; after trimming, the empty entry is dropped. Stray or trailing
    // commas are therefore harmless, and None yields no settings. Quotes are not parsed, so a
    // comma inside a quoted value also splits.
    querySettings.toSeq.flatMap(_.split(",")).map(_.trim).filter(_.nonEmpty).map { entry =>
      // A limit of 2 splits at the first '=' only, so "a=b=c" gives key a and value "b=c", while
      // "a=" gives an empty value; an entry with no '=' at all matches neither case shape and
      // throws.
      entry.split("=", 2) match {
        case Array(key, text) => ClickHouseConfigLike.querySetting(key.trim, text.trim)
        case _ => throw new IllegalArgumentException(s"Invalid query setting: $entry")
      }
    }
}

object ClickHouseConfigLike {

  private def querySetting(key: String, text: String): ClickHouseSetting[_] = {
    // "8" stays the Long 8 and "-3" the Long -3. "8.5", "'8'" and numbers beyond the Long range
    // fall back to text, with one leading and one trailing single quote removed where present, so
    // "'8'" becomes the string 8.
    val value: Any = Try(text.toLong).getOrElse(text.stripPrefix("'").stripSuffix("'"))
    // The empty body makes an anonymous subclass of ClickHouseSetting that holds the key and the
    // value typed as Any.
    new ClickHouseSetting[Any](key, value) {}
  }
}

trait ClickHouseConfigCommonOptions[T] extends JdbcConfigOptionsLike {

  /**
   * It has no default, so an unset database reads as null; the table factory lists it and
   * table-name as required options.
   */
  val database: ConfigOption[String] = stringOption("database", None, Some("the database name"))

  val table: ConfigOption[String] = stringOption("table-name", None, Some("the table name"))

  val executionId: ConfigOption[String] =
    stringOption("execution-id", None, Some("the execution ID that groups the metrics of this table"))

  val groupByKey: ConfigOption[String] =
    stringOption("sink.group-by.key", None, Some("the column by which rows are grouped before the sink"))

  val groupByExpression: ConfigOption[String] =
    stringOption("sink.group-by.expression", None, Some("the expression of the group-by key that gives a row's group"))

  /**
   * Typed java.lang.Integer, so an unset value reads as null rather than 0.
   */
  val groupByNumberOfGroups: ConfigOption[JInt] =
    intOption("sink.group-by.number-of-groups", None, Some("the number of groups"))

  val partitionKey: ConfigOption[String] =
    stringOption("sink.partition-by.key", None, Some("the column by which rows are partitioned on writing"))

  val partitionExpression: ConfigOption[String] =
    stringOption("sink.partition-by.expression", None, Some("the expression of the partition key"))

  val timestampOffset: ConfigOption[String] =
    stringOption("timestamp-offset", None, Some("the shift applied to timestamps written, e.g. '8 hours'"))

  val querySettings: ConfigOption[String] =
    stringOption("query-settings", None, Some("the settings added to each query, e.g. 'a=1,b=2'"))

  /**
   * The default is a Scala FiniteDuration that durationOption converts to java.time.Duration.
   */
  val metricsUpdateInterval: ConfigOption[java.time.Duration] =
    durationOption(
      "metrics.update-interval",
      Some(ClickHouseConfigCommonDefaults.DefaultMetricsUpdateInterval),
      Some("the interval of updating metrics"))

  val metricsLogLevel: ConfigOption[String] =
    stringOption("metrics.log-level", Some(ClickHouseConfigCommonDefaults.DefaultMetricsLogLevel), Some("the log level of metrics"))

  /**
   * Declared as JBool, so booleanOption's T is java.lang.Boolean; with its default it reads true
   * unless set.
   */
  val metricsLogWhenIdle: ConfigOption[JBool] =
    booleanOption("metrics.log-when-idle", Some(true), Some("logging metrics when no data comes"))

  val queryInfoLogLevel: ConfigOption[String] =
    stringOption(
      "jdbc.query-info.log-level",
      Some(ClickHouseConfigCommonDefaults.DefaultQueryInfoLogLevel),
      Some("the log level of query information"))

  val logQueries: ConfigOption[JBool] =
    booleanOption("jdbc.log-queries", Some(false), Some("keeping the queries in the server's query history"))

  /**
   * Each concrete options object turns a table's ReadableConfig into its own config type T.
   */
  def toInternalConfig(config: ReadableConfig): T
}
