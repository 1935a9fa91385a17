package com.bytedance.bytehouse.flink.connector.clickhouse

import java.lang.{Boolean => JBool, Integer => JInt, Long => JLong}

import scala.concurrent.duration._

import com.bytedance.bytehouse.flink.configuration.ConfigOptionUtils._
import com.bytedance.bytehouse.flink.connector.cnch.ConfigOptionsLike
import com.bytedance.bytehouse.flink.table.RowKindUtils.SinkMode
import com.bytedance.bytehouse.flink.table.jdbc.UserDefinedDml
import org.apache.flink.configuration.ConfigOption
import org.apache.flink.table.catalog.ResolvedSchema

trait ClickHouseSinkConfigCommonDefaults {
  final val DefaultFlushInterval: FiniteDuration = 1.second
  final val MinFlushInterval: FiniteDuration = 100.millis
  final val DefaultSinkDataValidationMode: String = SinkDataValidationMode.Strict.name
  final val DefaultShardingStrategy: String = "NONE"
}

object ClickHouseSinkConfigCommonDefaults extends ClickHouseSinkConfigCommonDefaults

/**
 * What happens to a row found invalid when a failing flush gets its rows validated.
 */
sealed abstract class SinkDataValidationMode(val name: String, val throwExceptionUponInvalid: Boolean)
    extends Serializable

object SinkDataValidationMode {

  /** Any invalid row is an error. */
  case object Strict extends SinkDataValidationMode("STRICT", throwExceptionUponInvalid = true)

  /** Invalid rows are not treated as errors. */
  case object Lenient extends SinkDataValidationMode("LENIENT", throwExceptionUponInvalid = false)

  /** Matches names ignoring case; an unknown name throws IllegalArgumentException. */
  def forName(name: String): SinkDataValidationMode =
    Seq(Strict, Lenient)
      .find(_.name.equalsIgnoreCase(name))
      .getOrElse(throw new IllegalArgumentException(s"Unknown sink data validation mode: $name"))
}

/**
 * The flush, retry and validation settings of a ClickHouse sink.
 */
trait ClickHouseSinkConfigLike {
  val flushInterval: Duration
  val flushBatchSize: Int
  /** Number of batches waiting to be flushed. */
  val flushQueueCapacity: Int
  val flushMaxRetries: Int
  val jdbcMaxRetryBackoff: Duration
  val flushParallelism: Option[Int]
  val maxRowsPerSecond: Option[Long]
  /** A [[SinkMode]] name. */
  val sinkMode: String
  val isUpsert: Boolean
  /** A [[SinkDataValidationMode]] name. */
  val sinkDataValidationMode: String
  val logInvalidFieldValue: Boolean
  val userDefinedDml: Option[UserDefinedDml]
  val isCheckpointDrainBuffer: Boolean
  val shardingStrategy: String
  val shardingKey: Option[String]
  val shardingExpression: Option[String]

  /**
   * The named mode for the schema; the upsert flag turns a plain INSERT into UPSERT when the schema
   * has a primary key.
   */
  def getSinkMode(schema: ResolvedSchema): SinkMode = SinkMode(sinkMode, schema) match {
    case SinkMode.Insert if isUpsert => SinkMode(SinkMode.Upsert.name, schema)
    case mode => mode
  }

  def resolvedSinkDataValidationMode: SinkDataValidationMode = SinkDataValidationMode.forName(sinkDataValidationMode)

  /**
   * One slot more than the configured capacity, so a control signal (checkpoint, drain or
   * termination) still fits behind a full queue of batches.
   */
  def flushQueueCapacityRelaxed: Int = flushQueueCapacity + 1
}

trait ClickHouseSinkConfigCommonOptions extends ConfigOptionsLike {

  val flushInterval: ConfigOption[java.time.Duration] =
    durationOption(
      "sink.flush.interval",
      Some(ClickHouseSinkConfigCommonDefaults.DefaultFlushInterval),
      Some("the longest time rows wait in the buffer before a flush"))

  val flushBatchSize: ConfigOption[JInt] =
    intOption("sink.flush.batch-size", Some(20000), Some("the number of rows that triggers a flush"))

  val flushQueueCapacity: ConfigOption[JInt] =
    intOption("sink.flush.queue-capacity", Some(1), Some("the number of batches waiting to be flushed"))

  val flushMaxRetries: ConfigOption[JInt] =
    intOption("sink.flush.max-retries", Some(15), Some("the number of retries of a failed flush"))

  val flushParallelism: ConfigOption[JInt] =
    intOption("sink.flush.parallelism", None, Some("the parallelism of the sink"))

  val maxRowsPerSecond: ConfigOption[JLong] =
    longOption("sink.max-rows-per-second", None, Some("the most rows written per second"))

  val sinkMode: ConfigOption[String] =
    stringOption("sink.mode", Some(SinkMode.Insert.name), Some("the sink mode: INSERT, UPSERT or UPSERT_WITH_DELETE_TO_NULL"))

  val isUpsert: ConfigOption[JBool] =
    booleanOption("sink.upsert", Some(false), Some("upserting rows of a table with a primary key"))

  val sinkDataValidationMode: ConfigOption[String] =
    stringOption(
      "sink.data-validation-mode",
      Some(ClickHouseSinkConfigCommonDefaults.DefaultSinkDataValidationMode),
      Some("the handling of invalid rows: STRICT or LENIENT"))

  val logInvalidFieldValue: ConfigOption[JBool] =
    booleanOption("sink.log-invalid-field-value", Some(true), Some("logging the values of invalid fields"))

  val isCheckpointDrainBuffer: ConfigOption[JBool] =
    booleanOption("sink.checkpoint.drain-buffer", Some(true), Some("waiting on a checkpoint until all buffered rows are flushed"))
}
