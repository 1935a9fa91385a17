/*
 * Collects the settings for a multi-table sink on an immutable builder and leaves it to an
 * implementing class to produce the CnchMultiSinkFunction. Each setter changes one or a few fields
 * of the shared CnchConfig through its copy method, after checking the argument in most cases. It
 * hands the result, together with the existing table map, to the abstract copy, so calls chain in
 * any order and a later call to the same setter overwrites an earlier one. Overloads taking
 * seconds, milliseconds or a Java Duration convert their argument and route through a single main
 * setter. Per-table configs live apart in tableConfigMap, keyed by database and table name, and
 * build hands everything to buildSinkFunction.
 */
package com.bytedance.bytehouse.flink.connector.cnch.api.java

import bytehouse.shaded.com.google.common.base.Preconditions
import com.bytedance.bytehouse.commons.Builder0
import com.bytedance.bytehouse.commons.{Preconditions => ScalaPreconditions}
import com.bytedance.bytehouse.commons.JavaDurationOps
import com.bytedance.bytehouse.flink.connector.cnch._
import com.bytedance.bytehouse.table.QualifiedTableName
import java.time.{Duration => JDuration}

import scala.collection.JavaConverters._
import scala.concurrent.duration.Duration

/**
 * Every with- and enable- method returns the result of copy and never reassigns this builder's
 * config or tableConfigMap, so a builder can be branched without one branch seeing the other's
 * settings.
 */
trait CnchMultiSinkFunctionBuilderLike[IN] extends Builder0[CnchMultiSinkFunction[IN]] {

  /**
   * Default settings that every setter below edits; implementations supply it and receive the
   * edited value back through copy.
   */
  protected val config: CnchConfig
  /**
   * Per-table configs keyed by qualified name, filled only by addTableConfigList; every other
   * setter passes it through to copy as it stands.
   */
  protected val tableConfigMap: Map[QualifiedTableName, CnchConfig]

  /**
   * Implementations return a new builder holding exactly these two values; every setter depends on
   * it to produce its result.
   */
  protected def copy(
    newConfig: CnchConfig,
    newTableConfigMap: Map[QualifiedTableName, CnchConfig]
  ): CnchMultiSinkFunctionBuilderLike[IN]

  /**
   * Sealed as final so that building always goes through buildSinkFunction, which the implementing
   * class provides.
   */
  final override def build(): CnchMultiSinkFunction[IN] = buildSinkFunction()

  protected def buildSinkFunction(): CnchMultiSinkFunction[IN]

  final def withJobId(jobId: String): CnchMultiSinkFunctionBuilderLike[IN] =
    // The job id is kept only if checkNonBlank accepts it, and it is stored wrapped in Some.
    copy(config.copy(jobId = Some(ScalaPreconditions.checkNonBlank(jobId))), tableConfigMap)

  final def withAccount(username: String, password: String): CnchMultiSinkFunctionBuilderLike[IN] =
    copy(
      config.copy(
        username = Some(ScalaPreconditions.checkNonBlank(username)),
        password = Some(ScalaPreconditions.checkNonBlank(password))
      ),
      tableConfigMap
    )

  final def withPartitionKey(key: String): CnchMultiSinkFunctionBuilderLike[IN] = {
    // An empty key fails this require with IllegalArgumentException before any copy is made.
    require(key.nonEmpty)
    copy(config.copy(partitionKey = Some(key)), tableConfigMap)
  }

  final def withPartitionExpression(key: String, expr: String): CnchMultiSinkFunctionBuilderLike[IN] = {
    require(expr.nonEmpty)
    // The expression is checked first, then withPartitionKey checks the key, and the expression is
    // set on that builder's config, so the result carries both the key and the expression.
    copy(withPartitionKey(key).config.copy(partitionExpression = Some(expr)), tableConfigMap)
  }

  final def withJdbcQueryTimeoutSeconds(timeoutSeconds: Long): CnchMultiSinkFunctionBuilderLike[IN] =
    // Turns whole seconds into a Java Duration and reuses withJdbcQueryTimeout, so 30 becomes a
    // 30-second jdbcQueryTimeout.
    withJdbcQueryTimeout(JDuration.ofSeconds(Preconditions.checkNotNull(timeoutSeconds)))

  final def withJdbcCustomSettings(settings: String): CnchMultiSinkFunctionBuilderLike[IN] =
    copy(config.copy(jdbcCustomSettings = Some(Preconditions.checkNotNull(settings))), tableConfigMap)

  final def withFlushInterval(flushInterval: JDuration): CnchMultiSinkFunctionBuilderLike[IN] =
    // The converted interval goes through checkArgument with the predicate "at least
    // CnchConfig.MinFlushInterval", and the returned value is stored as flushInterval.
    copy(
      config.copy(
        flushInterval = ScalaPreconditions.checkArgument(flushInterval.asScala)(
          _ >= CnchConfig.MinFlushInterval
        )
      ),
      tableConfigMap
    )

  final def withFlushIntervalMillis(intervalMillis: Long): CnchMultiSinkFunctionBuilderLike[IN] =
    // A millisecond form of withFlushInterval, so 500 becomes a 500 ms Duration that must still
    // meet the same minimum.
    withFlushInterval(JDuration.ofMillis(Preconditions.checkNotNull(intervalMillis)))

  final def withFlushBatchSize(batchSize: Int): CnchMultiSinkFunctionBuilderLike[IN] = {
    // The predicate accepts only sizes of 100 or more, so 100 passes and 99 does not.
    copy(config.copy(flushBatchSize = ScalaPreconditions.checkArgument(batchSize)(_ >= 100)), tableConfigMap)
  }

  final def withFlushQueueCapacity(queueCapacity: Int): CnchMultiSinkFunctionBuilderLike[IN] =
    // The predicate requires at least one queue slot, so a capacity of 0 does not pass.
    copy(config.copy(flushQueueCapacity = ScalaPreconditions.checkArgument(queueCapacity)(_ >= 1)), tableConfigMap)

  final def withFlushMaxRetries(maxRetries: Int): CnchMultiSinkFunctionBuilderLike[IN] =
    copy(config.copy(flushMaxRetries = Preconditions.checkNotNull(maxRetries)), tableConfigMap)

  /**
   * Any non-negative backoff satisfies the predicate, and zero is allowed.
   */
  final def withJdbcMaxRetryBackoff(maxBackoff: JDuration): CnchMultiSinkFunctionBuilderLike[IN] =
    copy(
      config.copy(jdbcMaxRetryBackoff = ScalaPreconditions.checkArgument(maxBackoff.asScala)(_ >= Duration.Zero)),
      tableConfigMap
    )

  final def withFlushMaxRetryBackoffMillis(maxBackoffMillis: Long): CnchMultiSinkFunctionBuilderLike[IN] =
    // Despite its flush name, this forwards to withJdbcMaxRetryBackoff, so the milliseconds end up
    // in jdbcMaxRetryBackoff.
    withJdbcMaxRetryBackoff(JDuration.ofMillis(Preconditions.checkNotNull(maxBackoffMillis)))

  final def withFlushParallelism(parallelism: Int): CnchMultiSinkFunctionBuilderLike[IN] =
    copy(config.copy(flushParallelism = Some(Preconditions.checkNotNull(parallelism))), tableConfigMap)

  final def withMaxRowsPerSecond(maxRowsPerSecond: Long): CnchMultiSinkFunctionBuilderLike[IN] =
    copy(config.copy(maxRowsPerSecond = Some(Preconditions.checkNotNull(maxRowsPerSecond))), tableConfigMap)

  final def withMaxPartitionsPerBatch(maxPartitions: Int): CnchMultiSinkFunctionBuilderLike[IN] = {
    // Zero or a negative count fails this require with IllegalArgumentException.
    require(maxPartitions > 0)
    copy(config.copy(maxPartitionsPerBatch = Some(maxPartitions)), tableConfigMap)
  }

  final def enableStagingAreaForWrite: CnchMultiSinkFunctionBuilderLike[IN] =
    copy(config.copy(enableStagingAreaForWrite = Some(true)), tableConfigMap)

  final def enableWorkerDirectFlush(): CnchMultiSinkFunctionBuilderLike[IN] =
    copy(config.copy(isFlushWorkerDirect = true), tableConfigMap)

  final def withGatewayConnection(region: String): CnchMultiSinkFunctionBuilderLike[IN] =
    copy(config.copy(
      isJdbcThroughGateway = true,
      gatewayRegion = Some(ScalaPreconditions.checkNonBlank(region))
    ), tableConfigMap)

  /**
   * Builds on the one-argument overload, so the result also sets isJdbcThroughGateway and
   * gatewayRegion in addition to host and port.
   */
  final def withGatewayConnection(region: String, host: String, port: Int): CnchMultiSinkFunctionBuilderLike[IN] = {
    copy(withGatewayConnection(region).config.copy(
      gatewayHost = Some(ScalaPreconditions.checkNonBlank(host)),
      gatewayPort = Preconditions.checkNotNull(port)
    ), tableConfigMap)
  }

  final def withGatewayCredentials(accessKeyId: String, secretKey: String): CnchMultiSinkFunctionBuilderLike[IN] = {
    copy(config.copy(
      gatewayAccessKeyId = Some(ScalaPreconditions.checkNonBlank(accessKeyId)),
      gatewaySecretKey = Some(ScalaPreconditions.checkNonBlank(secretKey))
    ), tableConfigMap)
  }

  final def withGatewayApiToken(apiToken: String): CnchMultiSinkFunctionBuilderLike[IN] =
    copy(config.copy(gatewayApiToken = Some(ScalaPreconditions.checkNonBlank(apiToken))), tableConfigMap)

  final def withGatewayServiceImpersonationCredentials(
    serviceToken: String,
    impersonatedAccountID: String,
    impersonatedUserID: String,
    impersonatedUserActiveRole: String
  ): CnchMultiSinkFunctionBuilderLike[IN] = {
    // The three identity values must pass checkNonBlank, whereas the active role is optional: null
    // or a whitespace-only role is stored as None.
    copy(config.copy(
      gatewayServiceToken = Some(ScalaPreconditions.checkNonBlank(serviceToken)),
      gatewayImpersonatedAccountID = Some(ScalaPreconditions.checkNonBlank(impersonatedAccountID)),
      gatewayImpersonatedUserID = Some(ScalaPreconditions.checkNonBlank(impersonatedUserID)),
      gatewayImpersonatedUserActiveRole = Option(impersonatedUserActiveRole).filter(_.trim.nonEmpty)
    ), tableConfigMap)
  }

  /**
   * Sets only gatewayHost; unlike withGatewayConnection, it leaves isJdbcThroughGateway as it was.
   */
  final def withDoradoConnection(host: String): CnchMultiSinkFunctionBuilderLike[IN] =
    copy(config.copy(gatewayHost = Some(ScalaPreconditions.checkNonBlank(host))), tableConfigMap)

  final def withGatewayAccount(accountId: String): CnchMultiSinkFunctionBuilderLike[IN] =
    copy(config.copy(gatewayAccount = Some(ScalaPreconditions.checkNonBlank(accountId))), tableConfigMap)

  final def withGatewayAccount(
    accountId: String,
    username: String,
    password: String
  ): CnchMultiSinkFunctionBuilderLike[IN] = {
    // Two chained copies: the first sets gatewayAccount, and the second sets username and password
    // on the builder that the first returned.
    withGatewayAccount(accountId).withAccount(username, password)
  }

  final def withGatewayVirtualWarehouse(vwList: String): CnchMultiSinkFunctionBuilderLike[IN] = {
    copy(config.copy(gatewayWarehouse = Some(ScalaPreconditions.checkNonBlank(vwList))), tableConfigMap)
  }

  final def withJdbcQueryTimeout(queryTimeout: JDuration): CnchMultiSinkFunctionBuilderLike[IN] = {
    copy(config.copy(jdbcQueryTimeout = Preconditions.checkNotNull(queryTimeout).asScala), tableConfigMap)
  }

  final def withSinkMode(sinkModeStr: String): CnchMultiSinkFunctionBuilderLike[IN] =
    // The mode string is stored without any check.
    copy(config.copy(sinkMode = sinkModeStr), tableConfigMap)

  final def withSinkStrategy(strategyName: String): CnchMultiSinkFunctionBuilderLike[IN] = {
    // A strategy name is accepted only when CnchSinkStrategies.containsName holds for it.
    copy(config.copy(sinkStrategy = ScalaPreconditions.checkArgument(strategyName)(
      CnchSinkStrategies.containsName
    )), tableConfigMap)
  }

  final def withTimestampOffset(offset: JDuration): CnchMultiSinkFunctionBuilderLike[IN] = {
    // A null offset becomes None, which clears any offset set earlier.
    copy(config.copy(timestampOffset = Option(offset).map(_.asScala)), tableConfigMap)
  }

  final def withTimestampOffsetMillis(offsetMillis: Long): CnchMultiSinkFunctionBuilderLike[IN] =
    // The millisecond form always produces Some, so it cannot clear an offset.
    withTimestampOffset(JDuration.ofMillis(Preconditions.checkNotNull(offsetMillis)))

  final def withQuerySettings(querySettings: String): CnchMultiSinkFunctionBuilderLike[IN] =
    // A null string becomes None rather than being stored.
    copy(config.copy(querySettings = Option(querySettings)), tableConfigMap)

  final def withSinkDataValidationMode(mode: String): CnchMultiSinkFunctionBuilderLike[IN] =
    copy(config.copy(sinkDataValidationMode = Preconditions.checkNotNull(mode)), tableConfigMap)

  final def withMetricsUpdateInterval(updateInterval: JDuration): CnchMultiSinkFunctionBuilderLike[IN] = {
    // The predicate accepts only a finite interval.
    copy(
      config.copy(metricsUpdateInterval = ScalaPreconditions.checkArgument(updateInterval.asScala)(_.isFinite)),
      tableConfigMap
    )
  }

  final def withMetricsUpdateIntervalMillis(intervalMillis: Long): CnchMultiSinkFunctionBuilderLike[IN] =
    withMetricsUpdateInterval(JDuration.ofMillis(Preconditions.checkNotNull(intervalMillis)))

  final def withMetricsLogLevel(level: String): CnchMultiSinkFunctionBuilderLike[IN] =
    copy(config.copy(metricsLogLevel = ScalaPreconditions.checkNonBlank(level)), tableConfigMap)

  final def withLogMetricsWhenIdle(willLog: Boolean): CnchMultiSinkFunctionBuilderLike[IN] =
    // Unlike the enable methods, this takes a flag, so it can also switch the setting back off.
    copy(config.copy(logMetricsWhenIdle = willLog), tableConfigMap)

  final def withQueryInfoLogLevel(level: String): CnchMultiSinkFunctionBuilderLike[IN] =
    copy(config.copy(queryInfoLogLevel = ScalaPreconditions.checkNonBlank(level)), tableConfigMap)

  final def enableLogQueries(): CnchMultiSinkFunctionBuilderLike[IN] =
    copy(config.copy(logQueries = true), tableConfigMap)

  final def enableLogInvalidFieldValue(): CnchMultiSinkFunctionBuilderLike[IN] =
    copy(config.copy(logInvalidFieldValue = true), tableConfigMap)

  final def waitForCheckpointDrainBuffer(enable: Boolean): CnchMultiSinkFunctionBuilderLike[IN] =
    // Takes an explicit flag, so draining on checkpoint can be turned off again as well as on.
    copy(config.copy(isCheckpointDrainBuffer = enable), tableConfigMap)

  final def withAutoInferenceEnable(enable: Boolean): CnchMultiSinkFunctionBuilderLike[IN] =
    copy(config.copy(autoInferenceEnable = enable), tableConfigMap)

  final def addTableConfigList(tableConfigList: java.util.List[CnchConfig]): CnchMultiSinkFunctionBuilderLike[IN] = {
    // Seeds a mutable map with the existing entries, so tables added by earlier calls are kept
    // unless a key is repeated.
    val mutableTableConfigMap = collection.mutable.Map[QualifiedTableName, CnchConfig](tableConfigMap.toSeq: _*)
    // An empty list leaves the entries unchanged, though a new builder is still returned.
    tableConfigList.asScala.foreach { tableConfig =>
      require(tableConfig.database.nonEmpty, "Database name cannot be empty")
      require(tableConfig.tableName.nonEmpty, "Table name cannot be empty")
      // A repeated database and table pair replaces the earlier entry, so the last config given
      // for a table wins, whether it came from this list or from an earlier call.
      mutableTableConfigMap += new QualifiedTableName(tableConfig.database, tableConfig.tableName) -> tableConfig
    }
    // Converts back to an immutable Map so the new builder shares no mutable state with this one.
    copy(config, mutableTableConfigMap.toMap)
  }
}
