/*
 * Turns a Flink ReadableConfig of CNCH connector options into one CnchConfig value. The object
 * mixes in the source, sink, exactly-once sink, gateway and Bytehouse option traits, so all the
 * option keys that the method reads are in scope as members. toInternalConfig is the single
 * conversion step. It reads each key once, maps nullable entries to Scala Options, and converts
 * Java durations to Scala durations, so later code works only with the returned case class.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.commons._
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfigCommonOptions
import org.apache.flink.configuration.ReadableConfig

/**
 * Option keys come from the mixed-in traits and the common ClickHouse base, which fixes CnchConfig
 * as the result type. Adding a setting means declaring its key in one of these traits and passing
 * it in toInternalConfig below.
 */
object CnchConfigOptions extends ClickHouseConfigCommonOptions[CnchConfig]
    with CnchSourceConfigOptions with CnchSinkConfigOptions with CnchExactlyOnceSinkConfigOptions
    with GatewayConfigOptions with BytehouseConfigOptions {

  /**
   * Keys read through Option(...) may be absent: an unset key with no default comes back as null
   * from ReadableConfig.get and becomes None. Boxed numbers and booleans are then unboxed with
   * map, so an unset flushParallelism is None rather than 0. An unset enableStagingAreaForWrite
   * likewise stays None, distinct from Some(false). Keys read directly are expected to carry
   * defaults. timestampOffset is parsed as text by Scala's Duration, so "5 seconds" becomes a
   * 5-second Duration and malformed text throws during this call.
   */
  override def toInternalConfig(config: ReadableConfig): CnchConfig = CnchConfig(
    database = config.get(database),
    tableName = config.get(table),
    jobId = Option(config.get(jobId)),
    executionId = Option(config.get(executionId)),
    username = Option(config.get(username)),
    password = Option(config.get(password)),
    filterCondition = Option(config.get(filterCondition)),
    scanMaxSplitSize = config.get(scanMaxSplitSize),
    lookupAsyncScaleFactor = config.get(lookupAsyncScaleFactor),
    lookupMaxBatchSize = config.get(lookupMaxBatchSize),
    lookupMaxBatchInterval = config.get(lookupMaxBatchInterval).asScala,
    lookupCacheMaxRows = config.get(lookupCacheMaxRows),
    lookupCacheTtl = Option(config.get(lookupCacheTtl)).map(_.asScala),
    lookupCacheSkipMissingKey = config.get(lookupCacheSkipMissingKey),
    lookupMaxRetries = config.get(lookupMaxRetries),
    groupByKey = Option(config.get(groupByKey)),
    groupByExpression = Option(config.get(groupByExpression)),
    groupByNumberOfGroups = Option(config.get(groupByNumberOfGroups)).map(_.toInt),
    partitionKey = Option(config.get(partitionKey)),
    partitionExpression = Option(config.get(partitionExpression)),
    jdbcQueryTimeout = config.get(jdbcQueryTimeout).asScala,
    jdbcCustomSettings = Option(config.get(jdbcCustomSettings)),
    jdbcLogLevel = config.get(jdbcLogLevel),
    isJdbcThroughGateway = config.get(isJdbcThroughGateway),
    flushInterval = config.get(flushInterval).asScala,
    flushBatchSize = config.get(flushBatchSize),
    flushQueueCapacity = config.get(flushQueueCapacity),
    flushMaxRetries = config.get(flushMaxRetries),
    jdbcMaxRetryBackoff = config.get(jdbcMaxRetryBackoff).asScala,
    flushParallelism = Option(config.get(flushParallelism)).map(_.toInt),
    maxRowsPerSecond = Option(config.get(maxRowsPerSecond)).map(_.toLong),
    dumpParallelism = config.get(dumpParallelism),
    maxPartitionsPerBatch = Option(config.get(maxPartitionsPerBatch)).map(_.toInt),
    enableStagingAreaForWrite = Option(config.get(enableStagingAreaForWrite)).map(_.booleanValue()),
    isFlushWorkerDirect = config.get(isFlushWorkerDirect),
    gatewayRegion = Option(config.get(gatewayRegion)),
    gatewayHost = Option(config.get(gatewayHost)),
    gatewayPort = config.get(gatewayPort),
    gatewayAccount = Option(config.get(gatewayAccount)),
    gatewayAccessKeyId = Option(config.get(gatewayAccessKeyId)),
    gatewaySecretKey = Option(config.get(gatewaySecretKey)),
    gatewayApiToken = Option(config.get(gatewayApiToken)),
    gatewayServiceToken = Option(config.get(gatewayServiceToken)),
    gatewayImpersonatedAccountID = Option(config.get(gatewayImpersonatedAccountID)),
    gatewayImpersonatedUserID = Option(config.get(gatewayImpersonatedUserID)),
    gatewayImpersonatedUserActiveRole = Option(config.get(gatewayImpersonatedUserActiveRole)),
    gatewayWarehouse = Option(config.get(gatewayWarehouse)),
    sinkMode = config.get(sinkMode),
    isUpsert = config.get(isUpsert),
    sinkStrategy = config.get(sinkStrategy),
    sinkTransactionTimeout = config.get(sinkTransactionTimeout).asScala,
    timestampOffset = Option(config.get(timestampOffset)).map(scala.concurrent.duration.Duration(_)),
    querySettings = Option(config.get(querySettings)),
    sinkDataValidationMode = config.get(sinkDataValidationMode),
    metricsUpdateInterval = config.get(metricsUpdateInterval).asScala,
    metricsLogLevel = config.get(metricsLogLevel),
    logMetricsWhenIdle = config.get(metricsLogWhenIdle),
    queryInfoLogLevel = config.get(queryInfoLogLevel),
    logInvalidFieldValue = config.get(logInvalidFieldValue),
    logQueries = config.get(logQueries),
    isCheckpointDrainBuffer = config.get(isCheckpointDrainBuffer),
    autoInferenceEnable = config.get(autoInferenceEnable)
  )
}
