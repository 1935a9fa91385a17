/*
 * Collects execution settings for the JDBC sink through an immutable builder and writes them onto
 * a CnchConfig. Each builder setter copies the Config case class with one field changed,
 * validating it where a check is applied, and returns a new Builder, so calls chain and earlier
 * builders stay unchanged. build wraps the current Config in JdbcExecutionOptions, whose patch
 * copies every setting onto a given CnchConfig and turns millisecond longs into durations.
 */
package com.bytedance.bytehouse.flink.connector.cnch.api.java

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.{Builder0, Patchable, Preconditions}
import com.bytedance.bytehouse.flink.connector.cnch.CnchConfig._
import com.bytedance.bytehouse.flink.connector.cnch.api.java.JdbcExecutionOptions.Config
import com.bytedance.bytehouse.flink.connector.cnch.{CnchConfig, CnchSinkStrategies}

import scala.concurrent.duration._

/**
 * Holds one fixed Config and is Serializable, so the options can be serialized along with whatever
 * holds them.
 */
final class JdbcExecutionOptions(execConfig: Config) extends Patchable[CnchConfig] with Serializable {
  /**
   * Every listed field is overwritten whatever the incoming CnchConfig held, while unlisted fields
   * keep their values. For example, batchIntervalMs 500 becomes a flushInterval of 500
   * milliseconds. jobId and flushParallelism pass as Options, so an unset None replaces any
   * earlier value.
   */
  override def patch(cnchConfig: CnchConfig): CnchConfig = {
    cnchConfig.copy(
      jobId = execConfig.jobId,
      jdbcQueryTimeout = execConfig.queryTimeoutMs.millis,
      flushInterval = execConfig.batchIntervalMs.millis,
      flushBatchSize = execConfig.batchSize,
      flushQueueCapacity = execConfig.batchQueueCapacity,
      flushMaxRetries = execConfig.maxRetries,
      flushParallelism = execConfig.flushParallelism,
      dumpParallelism = execConfig.dumpParallelism,
      isFlushWorkerDirect = execConfig.isFlushWorkerDirect,
      sinkStrategy = execConfig.sinkStrategy,
      sinkTransactionTimeout = execConfig.sinkTransactionTimeoutMs.millis,
      sinkDataValidationMode = execConfig.sinkDataValidationMode,
      metricsUpdateInterval = execConfig.metricsUpdateIntervalMs.millis,
      metricsLogLevel = execConfig.metricsLogLevel,
    )
  }
}

object JdbcExecutionOptions extends Serializable {
  /**
   * Starts from the Config defaults, so any option never set keeps the default listed in Config.
   */
  def builder() = new Builder(Config())

  final class Builder(execConfig: Config) extends Builder0[JdbcExecutionOptions] {

    override def build(): JdbcExecutionOptions = new JdbcExecutionOptions(execConfig)

    /** Sets the assigned job id. Must not be blank. */
    def withJobId(jobId: String): Builder =
      execConfig
        .copy(jobId = Some(Preconditions.checkNonBlank(jobId)))
        .pipe(new Builder(_))

    def withQueryTimeout(timeoutMs: Long): Builder =
      execConfig
        .copy(queryTimeoutMs = Preconditions.checkNotNull(timeoutMs))
        .pipe(new Builder(_))

    def withBatchIntervalMs(intervalMs: Long): Builder =
      execConfig
        .copy(batchIntervalMs = Preconditions.checkNotNull(intervalMs))
        .pipe(new Builder(_))

    def withBatchSize(size: Int): Builder =
      execConfig
        .copy(batchSize = Preconditions.checkNotNull(size))
        .pipe(new Builder(_))

    /**
     * This setter and withSinkStrategy are the only ones that check the value itself:
     * checkArgument accepts only values of 1 or more. A capacity of 0 is rejected, and 1 is both
     * the minimum and the default.
     */
    def withFlushQueueCapacity(queueCapacity: Int): Builder =
      execConfig
        .copy(batchQueueCapacity = Preconditions.checkArgument(queueCapacity)(_ >= 1))
        .pipe(new Builder(_))

    def withMaxRetries(maxRetries: Int): Builder =
      execConfig
        .copy(maxRetries = Preconditions.checkNotNull(maxRetries))
        .pipe(new Builder(_))

    /**
     * The value is wrapped in Some, so once this is called no builder method can return the field
     * to None.
     */
    def setParallelism(parallelism: Int): Builder =
      execConfig
        .copy(flushParallelism = Some(Preconditions.checkNotNull(parallelism)))
        .pipe(new Builder(_))

    /**
     * Stored as given with no check, so zero or negative values reach the patched CnchConfig.
     */
    def setDumpParallelism(parallelism: Int): Builder =
      execConfig
        .copy(dumpParallelism = parallelism)
        .pipe(new Builder(_))

    def withSinkStrategy(strategyName: String): Builder =
      // The name must be one that CnchSinkStrategies.containsName accepts; otherwise checkArgument
      // rejects it.
      execConfig
        .copy(sinkStrategy = Preconditions.checkArgument(strategyName)(CnchSinkStrategies.containsName))
        .pipe(new Builder(_))

    def withSinkTransactionTimeoutMs(timeoutMs: Long): Builder =
      execConfig
        .copy(sinkTransactionTimeoutMs = Preconditions.checkNotNull(timeoutMs))
        .pipe(new Builder(_))

    /**
     * The builder has no matching setter to turn this off, so the flag can only go from the
     * default false to true.
     */
    def enableWorkerDirectFlush(): Builder =
      execConfig
        .copy(isFlushWorkerDirect = true)
        .pipe(new Builder(_))

    def withSinkDataValidationMode(mode: String): Builder =
      // Stored without any check, unlike withMetricsLogLevel, which rejects blank text.
      execConfig
        .copy(sinkDataValidationMode = mode)
        .pipe(new Builder(_))

    def withMetricsUpdateIntervalMs(intervalMs: Long): Builder =
      execConfig
        .copy(metricsUpdateIntervalMs = Preconditions.checkNotNull(intervalMs))
        .pipe(new Builder(_))

    def withMetricsLogLevel(level: String): Builder =
      execConfig
        .copy(metricsLogLevel = Preconditions.checkNonBlank(level))
        .pipe(new Builder(_))
  }

  /**
   * Defaults taken from CnchConfig durations are stored here as milliseconds and turned back into
   * durations in patch.
   */
  final case class Config(
      jobId: Option[String] = None,
      queryTimeoutMs: Long = DefaultJdbcQueryTimeout.toMillis,
      batchIntervalMs: Long = DefaultFlushInterval.toMillis,
      batchSize: Int = 20000,
      batchQueueCapacity: Int = 1,
      maxRetries: Int = 15,
      flushParallelism: Option[Int] = None,
      dumpParallelism: Int = 1,
      isFlushWorkerDirect: Boolean = false,
      sinkStrategy: String = DefaultSinkStrategy,
      sinkTransactionTimeoutMs: Long = DefaultSinkTransactionTimeout.toMillis,
      sinkDataValidationMode: String = DefaultSinkDataValidationMode,
      metricsUpdateIntervalMs: Long = DefaultMetricsUpdateInterval.toMillis,
      metricsLogLevel: String = DefaultMetricsLogLevel
  )
}
