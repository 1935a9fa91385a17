package com.bytedance.bytehouse.flink.connector.cnch.api.java

import java.time.{Duration => JDuration}

import com.bytedance.bytehouse.commons.Builder0
import com.bytedance.bytehouse.commons.JavaDurationOps
import com.bytedance.bytehouse.commons.{Preconditions => CommonsPreconditions}
import com.bytedance.bytehouse.flink.connector.cnch.{CnchConfig, CnchShardOutputFormat, CnchSinkFunction, CnchSinkStrategies}
import com.bytedance.bytehouse.flink.table.RowKindUtils.SinkMode
import com.bytedance.bytehouse.flink.table.jdbc.{JdbcStatementBuilder, UserDefinedDml}

import org.apache.flink.table.catalog.{Column, ResolvedSchema, UniqueConstraint}
import org.apache.flink.table.data.RowData
import org.apache.flink.table.types.DataType

import bytehouse.shaded.com.google.common.base.{Preconditions => GuavaPreconditions}

/**
 * Builder for building a [[CnchSinkFunction]].
 *
 * @tparam T  the subclass type.
 * @tparam A  the type of input of this sink function.
 */
trait CnchSinkFunctionBuilderLike[A <: RowData, T <: CnchSinkFunctionBuilderLike[A, T]]
  extends Builder0[CnchSinkFunction[A]] { this: T =>

  /** Schema of output table. */
  protected val schema: ResolvedSchema

  /** Various config. for [[CnchSinkFunction]]. */
  protected val config: CnchConfig

  /**
   * Creates a copy of this builder with new `schema` and `config`.
   *
   * @note
   * This method must be implemented in every leaf subclasses.
   */
  protected def copy(
      newSchema: ResolvedSchema,
      newConfig: CnchConfig): T

  /**
   * Creates [[CnchShardOutputFormat]] for building a [[CnchSinkFunction]].
   */
  protected def createOutputFormat(): CnchShardOutputFormat[A]

  /**
   * Final so every subclass builds through buildSinkFunction; build itself adds no checks.
   */
  final override def build(): CnchSinkFunction[A] = buildSinkFunction()

  /**
   * Returns the accumulated config unchecked; required fields such as the job ID or account may
   * still be unset.
   */
  final def buildConfig(): CnchConfig = config

  protected def buildSinkFunction(): CnchSinkFunction[A]

  /**
   * Sets the schema (column definitions) of the output table.
   */
  final def withSchema(columns: java.util.List[Column]): T = {
    // ResolvedSchema.of builds a schema with no primary key, which discards any key set earlier
    // through withPrimaryKey.
    copy(ResolvedSchema.of(columns), config)
  }

  /**
   * Sets the schema (names and data types of columns) of the output table.
   */
  final def withSchema(columnNames: java.util.List[String], columnDataTypes: java.util.List[DataType]): T = {
    // Also drops any earlier primary key, as the list overload does.
    copy(ResolvedSchema.physical(columnNames, columnDataTypes), config)
  }

  /**
   * Sets the job ID of current Flink job.
   */
  final def withJobId(jobId: String): T = {
    copy(schema, config.copy(jobId = Some(CommonsPreconditions.checkNonBlank(jobId))))
  }

  /**
   * Sets the primary keys of output table.
   */
  final def withPrimaryKey(primaryKeyColumnNames: java.util.List[String]): T = {
    // Keeps the current columns and watermark specs but replaces any earlier constraint. A later
    // withSchema drops the key again, so call withSchema first.
    copy(
      new ResolvedSchema(
        schema.getColumns,
        schema.getWatermarkSpecs,
        UniqueConstraint.primaryKey("PrimaryKey", primaryKeyColumnNames)),
      config)
  }

  /**
   * Sets account used to connect to ByteHouse.
   */
  final def withAccount(username: String, password: String): T = {
    copy(
      schema,
      config.copy(
        username = Some(CommonsPreconditions.checkNonBlank(username)),
        password = Some(CommonsPreconditions.checkNonBlank(password))
      )
    )
  }

  /**
   * Sets the (physical) column used to group data on writing.
   */
  final def withGroupByKey(key: String): T = {
    // Rejects "" with IllegalArgumentException. A null key fails earlier with NullPointerException
    // from nonEmpty.
    require(key.nonEmpty)
    copy(schema, config.copy(groupByKey = Some(key)))
  }

  /**
   * Sets the group-by key together with the expression used to group data on writing.
   */
  final def withGroupByExpression(key: String, expr: String): T = {
    // The expression is checked before the key, so an empty expression fails before the key is
    // looked at.
    require(expr.nonEmpty)
    // withGroupByKey validates and stores the key on an intermediate builder, and only its config
    // is kept. The schema comes from this builder, so the result holds both the key and the
    // expression.
    copy(schema, withGroupByKey(key).config.copy(groupByExpression = Some(expr)))
  }

  /**
   * Sets the suggested number of groups.
   *
   * @group Optional
   */
  final def withGroupByNumberOfGroups(n: Int): T = {
    // Zero passes this check; only negative counts are rejected.
    require(n >= 0)
    copy(schema, config.copy(groupByNumberOfGroups = Some(n)))
  }

  /**
   * Sets the (physical) column used to partition data on writing.
   */
  final def withPartitionKey(key: String): T = {
    require(key.nonEmpty)
    copy(schema, config.copy(partitionKey = Some(key)))
  }

  /**
   * Sets the partition key together with the expression used to partition data on writing.
   */
  final def withPartitionExpression(key: String, expr: String): T = {
    require(expr.nonEmpty)
    // Same chaining as withGroupByExpression: the key is set through withPartitionKey, then the
    // expression is added on top of that config.
    copy(schema, withPartitionKey(key).config.copy(partitionExpression = Some(expr)))
  }

  /**
   * Sets the timeout of executing JDBC query to ByteHouse.
   *
   * @group Optional
   */
  final def withJdbcQueryTimeout(queryTimeout: JDuration): T = {
    copy(schema, config.copy(jdbcQueryTimeout = GuavaPreconditions.checkNotNull(queryTimeout).asScala))
  }

  /** Shortcut of `withJdbcQueryTimeout(Duration.ofSeconds(...))`. */
  final def withJdbcQueryTimeoutSeconds(timeoutSeconds: Long): T =
    withJdbcQueryTimeout(JDuration.ofSeconds(GuavaPreconditions.checkNotNull(timeoutSeconds)))

  /**
   * Sets the additional JDBC query options to ByteHouse, multiple settings
   * splits by &.
   *
   * @group Optional
   */
  final def withJdbcCustomSettings(settings: String): T = {
    copy(schema, config.copy(jdbcCustomSettings = Some(GuavaPreconditions.checkNotNull(settings))))
  }

  /**
   * Sets the threshold of time interval forcing pre-batch buffer to flush out.
   */
  final def withFlushInterval(flushInterval: JDuration): T = {
    // Intervals shorter than CnchConfig.MinFlushInterval are rejected after conversion to a Scala
    // duration.
    copy(
      schema,
      config.copy(
        flushInterval = CommonsPreconditions.checkArgument(flushInterval.asScala)(_ >= CnchConfig.MinFlushInterval)))
  }

  /** Shortcut of `withFlushInterval(Duration.ofMillis(...))`. */
  final def withFlushIntervalMillis(intervalMillis: Long): T =
    // For example, 1500 becomes a 1.5 s interval, which then goes through the minimum check in
    // withFlushInterval.
    withFlushInterval(JDuration.ofMillis(GuavaPreconditions.checkNotNull(intervalMillis)))

  /**
   * Sets the threshold of rows number forcing pre-batch buffer to flush out.
   */
  final def withFlushBatchSize(batchSize: Int): T = {
    // Batches smaller than 100 rows are refused; for example, 50 throws and 100 is accepted.
    copy(schema, config.copy(flushBatchSize = CommonsPreconditions.checkArgument(batchSize)(_ >= 100)))
  }

  /**
   * Sets the queue capacity of main flush buffer.
   *
   * @group Optional
   */
  final def withFlushQueueCapacity(queueCapacity: Int): T = {
    // A capacity of 0 is rejected; 1 is the smallest allowed queue.
    copy(schema, config.copy(flushQueueCapacity = CommonsPreconditions.checkArgument(queueCapacity)(_ >= 1)))
  }

  /** Sets the times retrying a lookup. */
  final def withLookupMaxRetries(lookupMaxRetries: Int): T = {
    copy(schema, config.copy(lookupMaxRetries = GuavaPreconditions.checkNotNull(lookupMaxRetries)))
  }

  /**
   * Sets the times retrying a batch.
   *
   * @group Optional
   */
  final def withFlushMaxRetries(maxRetries: Int): T = {
    copy(schema, config.copy(flushMaxRetries = GuavaPreconditions.checkNotNull(maxRetries)))
  }

  /** Sets the max backoff between JDBC retries, which must not be negative. */
  final def withJdbcMaxRetryBackoff(maxBackoff: JDuration): T = {
    // Zero is allowed and means no backoff; any negative duration throws.
    copy(
      schema,
      config.copy(
        jdbcMaxRetryBackoff = CommonsPreconditions.checkArgument(maxBackoff.asScala)(
          _ >= scala.concurrent.duration.Duration.Zero)))
  }

  /** Shortcut of `withJdbcMaxRetryBackoff(Duration.ofMillis(...))`. */
  final def withJdbcMaxRetryBackoffMillis(maxBackoffMillis: Long): T =
    withJdbcMaxRetryBackoff(JDuration.ofMillis(GuavaPreconditions.checkNotNull(maxBackoffMillis)))

  /**
   * Sets the parallelism of main flush buffer.
   */
  final def withFlushParallelism(parallelism: Int): T = {
    copy(schema, config.copy(flushParallelism = Some(GuavaPreconditions.checkNotNull(parallelism))))
  }

  /**
   * Sets the cap of rows send to ByteHouse per second.
   */
  final def withMaxRowsPerSecond(maxRowsPerSecond: Long): T = {
    copy(schema, config.copy(maxRowsPerSecond = Some(GuavaPreconditions.checkNotNull(maxRowsPerSecond))))
  }

  /**
   * Sets the parallelism of sink shard dumpers.
   */
  final def withDumpParallelism(parallelism: Int): T = {
    copy(schema, config.copy(dumpParallelism = GuavaPreconditions.checkNotNull(parallelism)))
  }

  /**
   * Sets the max number of partitions in one single batch.
   *
   * @group Optional
   */
  final def withMaxPartitionsPerBatch(maxPartitions: Int): T = {
    // Strictly positive, so 0 is rejected here even though withGroupByNumberOfGroups accepts 0.
    require(maxPartitions > 0)
    copy(schema, config.copy(maxPartitionsPerBatch = Some(maxPartitions)))
  }

  final def enableStagingAreaForWrite: T = {
    // Stored as Some(true); without this call the option keeps whatever the config already holds.
    copy(schema, config.copy(enableStagingAreaForWrite = Some(true)))
  }

  final def enableWorkerDirectFlush(): T = {
    // Only turns the flag on; no method here turns it off.
    copy(schema, config.copy(isFlushWorkerDirect = true))
  }

  /**
   * Sets the host of BytehouseDorado, stored as the gateway host.
   *
   * @group Dorado
   */
  final def withDoradoConnection(host: String): T = {
    // Writes the same gatewayHost field as withGatewayConnection(region, host, port), so whichever
    // of the two is called last decides the host.
    copy(schema, config.copy(gatewayHost = Some(CommonsPreconditions.checkNonBlank(host))))
  }

  /**
   * Enables sending JDBC queries through the gateway of the given region.
   *
   * @group Gateway
   */
  final def withGatewayConnection(region: String): T = {
    copy(
      schema,
      config.copy(
        isJdbcThroughGateway = true,
        gatewayRegion = Some(CommonsPreconditions.checkNonBlank(region))))
  }

  /**
   * Sets region, host and port of gateway connection.
   *
   * @group Gateway
   */
  final def withGatewayConnection(region: String, host: String, port: Int): T = {
    // Starts from the single-argument overload's config, so isJdbcThroughGateway is set to true
    // and the region is stored along with host and port.
    copy(
      schema,
      withGatewayConnection(region).config.copy(
        gatewayHost = Some(CommonsPreconditions.checkNonBlank(host)),
        gatewayPort = GuavaPreconditions.checkNotNull(port)))
  }

  /**
   * Sets AK and SK used to connect gateway service.
   *
   * @group Gateway
   */
  final def withGatewayCredentials(accessKeyId: String, secretKey: String): T = {
    // Both keys are checked before the copy, so a blank secret leaves no half-set credentials on
    // the returned builder.
    copy(
      schema,
      config.copy(
        gatewayAccessKeyId = Some(CommonsPreconditions.checkNonBlank(accessKeyId)),
        gatewaySecretKey = Some(CommonsPreconditions.checkNonBlank(secretKey))))
  }

  /** @group Gateway */
  final def withGatewayApiToken(apiToken: String): T = {
    copy(schema, config.copy(gatewayApiToken = Some(CommonsPreconditions.checkNonBlank(apiToken))))
  }

  /** @group Gateway */
  final def withGatewayServiceImpersonationCredentials(
      serviceToken: String,
      impersonatedAccountID: String,
      impersonatedUserID: String,
      impersonatedUserActiveRole: String): T = {
    // All four values must be non-blank; one blank value fails the whole call.
    copy(
      schema,
      config.copy(
        gatewayServiceToken = Some(CommonsPreconditions.checkNonBlank(serviceToken)),
        gatewayImpersonatedAccountID = Some(CommonsPreconditions.checkNonBlank(impersonatedAccountID)),
        gatewayImpersonatedUserID = Some(CommonsPreconditions.checkNonBlank(impersonatedUserID)),
        gatewayImpersonatedUserActiveRole = Some(CommonsPreconditions.checkNonBlank(impersonatedUserActiveRole))))
  }

  /**
   * Sets the account ID of ByteHouse cloud service to use.
   *
   * @group Gateway
   */
  final def withGatewayAccount(accountId: String): T = {
    copy(schema, config.copy(gatewayAccount = Some(CommonsPreconditions.checkNonBlank(accountId))))
  }

  /**
   * Sets the account ID and username/password of ByteHouse cloud service to use.
   *
   * @group Gateway
   */
  final def withGatewayAccount(accountId: String, username: String, password: String): T = {
    // Two chained copies: the account ID is set first, then username and password on the returned
    // builder. A blank value in either step throws.
    withGatewayAccount(accountId).withAccount(username, password)
  }

  /**
   * Sets the virtual warehouse list to use.
   *
   * @group Gateway
   */
  final def withGatewayVirtualWarehouse(vwList: String): T = {
    copy(schema, config.copy(gatewayWarehouse = Some(CommonsPreconditions.checkNonBlank(vwList))))
  }

  final def withSinkMode(sinkModeStr: String): T = {
    // isUpsert is worked out from the schema held at this call and is not recomputed later, so set
    // the schema and primary key before calling this.
    copy(schema, config.copy(sinkMode = sinkModeStr, isUpsert = SinkMode(sinkModeStr, schema).isInstanceOf[SinkMode.Upsert]))
  }

  /**
   * Sets the sink strategy.
   * See optional values in [[com.bytedance.bytehouse.flink.connector.cnch.CnchSinkStrategies]].
   *
   * @group Unstable
   */
  final def withSinkStrategy(strategyName: String): T = {
    // The name must be one that CnchSinkStrategies.containsName recognises; anything else throws
    // at build time rather than at run time.
    copy(
      schema,
      config.copy(
        sinkStrategy = CommonsPreconditions.checkArgument(strategyName)(
          CnchSinkStrategies.containsName)
      )
    )
  }

  /**
   * Sets the timeout of cnch txn for writing data into, which must be finite.
   *
   * @group Unstable
   */
  final def withSinkTransactionTimeout(txnTimeout: JDuration): T = {
    // Only finite durations pass, so an infinite timeout cannot be configured.
    copy(
      schema,
      config.copy(
        sinkTransactionTimeout =
          CommonsPreconditions.checkArgument(txnTimeout.asScala)(_.isFinite)))
  }

  /**
   * Sets the timeout of cnch txn for writing data into.
   *
   * @group Unstable
   */
  final def withSinkTransactionTimeoutMillis(timeoutMillis: Long): T =
    withSinkTransactionTimeout(JDuration.ofMillis(GuavaPreconditions.checkNotNull(timeoutMillis)))

  /** @group Optional */
  final def withTimestampOffset(offset: JDuration): T = {
    // A null offset is stored as None, which clears a previously set offset. The millis overload
    // always stores Some.
    copy(schema, config.copy(timestampOffset = Option(offset).map(_.asScala)))
  }

  /** @group Optional */
  final def withTimestampOffsetMillis(offsetMillis: Long): T =
    withTimestampOffset(JDuration.ofMillis(GuavaPreconditions.checkNotNull(offsetMillis)))

  /** @group Optional */
  final def withQuerySettings(querySettings: String): T = copy(schema, config.copy(querySettings = Option(querySettings)))

  final def withSinkDataValidationMode(mode: String): T = {
    copy(schema, config.copy(sinkDataValidationMode = GuavaPreconditions.checkNotNull(mode)))
  }

  /** @group Unstable */
  final def withMetricsUpdateInterval(updateInterval: JDuration): T = {
    // Like the transaction timeout, the interval must be finite.
    copy(
      schema,
      config.copy(
        metricsUpdateInterval = CommonsPreconditions.checkArgument(updateInterval.asScala)(_.isFinite)))
  }

  /** @group Unstable */
  final def withMetricsUpdateIntervalMillis(intervalMillis: Long): T =
    withMetricsUpdateInterval(JDuration.ofMillis(GuavaPreconditions.checkNotNull(intervalMillis)))

  /** @group Unstable */
  final def withMetricsLogLevel(level: String): T = copy(schema, config.copy(metricsLogLevel = CommonsPreconditions.checkNonBlank(level)))

  /** @group Unstable */
  final def withLogMetricsWhenIdle(willLog: Boolean): T = copy(schema, config.copy(logMetricsWhenIdle = willLog))

  /** @group Unstable */
  final def withQueryInfoLogLevel(level: String): T = copy(schema, config.copy(queryInfoLogLevel = CommonsPreconditions.checkNonBlank(level)))

  final def enableLogQueries(): T = copy(schema, config.copy(logQueries = true))

  final def enableLogInvalidFieldValue(): T = copy(schema, config.copy(logInvalidFieldValue = true))

  final def withUserDefinedDml(sql: String, stmtBuilder: JdbcStatementBuilder): T = {
    // Both parts are checked together: the SQL must be non-blank and the statement builder
    // non-null.
    copy(
      schema,
      config.copy(
        userDefinedDml = Some(
          new UserDefinedDml(CommonsPreconditions.checkNonBlank(sql), GuavaPreconditions.checkNotNull(stmtBuilder)))))
  }

  /**
   * Both true and false are written, so this can also turn the flag off.
   */
  final def waitForCheckpointDrainBuffer(enable: Boolean): T =
    copy(schema, config.copy(isCheckpointDrainBuffer = enable))

  final def withAutoInferenceEnable(enable: Boolean): T =
    copy(schema, config.copy(autoInferenceEnable = enable))

}
