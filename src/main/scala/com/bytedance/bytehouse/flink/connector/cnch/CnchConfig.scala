/*
 * Holds every setting for CNCH sources and sinks as one immutable case class, with defaults drawn
 * from the companion object's mixed-in default traits. The require checks in the class body run on
 * every construction, including each copy, and throw IllegalArgumentException as soon as a
 * combination breaks an invariant. Group-by, partition and flush-parallelism values are resolved
 * lazily: explicit settings win, and only when autoInferenceEnable is set are the gaps filled from
 * table DDL fetched through a client built from this same config. merge overlays a second config
 * onto this one and yields a freshly validated instance.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import scala.concurrent.duration.Duration

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.Implicits.JavaOptionalOps

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfigCommonDefaults
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfigLike
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.CnchJdbc
import com.bytedance.bytehouse.flink.connector.jdbc.JdbcConfigDefaults
import com.bytedance.bytehouse.flink.table.jdbc.UserDefinedDml

/** Configuration for the CNCH sources and sinks.
  * @param database Target database.
  * @param tableName Target table.
  * @param jobId User specified job ID. Mandatory if exactly-once flush is enabled.
  * @param executionId User specified execution ID.
  * @param username User name.
  * @param password User's password.
  */
final case class CnchConfig(
    override val database: String,
    override val tableName: String,
    override val jobId: Option[String] = None,
    override val executionId: Option[String] = None,
    override val username: Option[String] = None,
    override val password: Option[String] = None,
    override val filterCondition: Option[String] = None,
    override val scanMaxSplitSize: Long = CnchConfig.defaultScanMaxSplitSize,
    override val lookupAsyncScaleFactor: Int = CnchConfig.defaultLookupAsyncScaleFactor,
    override val lookupMaxBatchSize: Int = CnchConfig.defaultLookupMaxBatchSize,
    override val lookupMaxBatchInterval: Duration = CnchConfig.defaultLookupMaxBatchInterval,
    override val lookupCacheMaxRows: Long = CnchConfig.defaultLookupCacheMaxRows,
    override val lookupCacheTtl: Option[Duration] = None,
    override val lookupCacheSkipMissingKey: Boolean = CnchConfig.defaultLookupCacheSkipMissingKey,
    override val lookupMaxRetries: Int = CnchConfig.defaultLookupMaxRetries,
    override val groupByKey: Option[String] = None,
    override val groupByExpression: Option[String] = None,
    override val groupByNumberOfGroups: Option[Int] = None,
    override val partitionKey: Option[String] = None,
    override val partitionExpression: Option[String] = None,
    override val jdbcQueryTimeout: Duration = CnchConfig.DefaultJdbcQueryTimeout,
    override val jdbcCustomSettings: Option[String] = None,
    override val jdbcLogLevel: String = JdbcConfigDefaults.DefaultJdbcLogLevel,
    override val isJdbcThroughGateway: Boolean = false,
    override val flushInterval: Duration = CnchConfig.DefaultFlushInterval,
    override val flushBatchSize: Int = 20000,
    override val flushQueueCapacity: Int = 1,
    override val flushMaxRetries: Int = 15,
    override val jdbcMaxRetryBackoff: Duration = CnchConfig.DefaultJdbcMaxRetryBackoff,
    override val flushParallelism: Option[Int] = None,
    override val maxRowsPerSecond: Option[Long] = None,
    override val dumpParallelism: Int = 1,
    override val maxPartitionsPerBatch: Option[Int] = None,
    override val enableStagingAreaForWrite: Option[Boolean] = None,
    override val isFlushWorkerDirect: Boolean = true,
    override val gatewayRegion: Option[String] = None,
    override val gatewayHost: Option[String] = None,
    override val gatewayPort: Int = 19000,
    override val gatewayAccount: Option[String] = None,
    override val gatewayAccessKeyId: Option[String] = None,
    override val gatewaySecretKey: Option[String] = None,
    override val gatewayApiToken: Option[String] = None,
    override val gatewayServiceToken: Option[String] = None,
    override val gatewayImpersonatedAccountID: Option[String] = None,
    override val gatewayImpersonatedUserID: Option[String] = None,
    override val gatewayImpersonatedUserActiveRole: Option[String] = None,
    override val gatewayWarehouse: Option[String] = None,
    override val sinkMode: String = "INSERT",
    override val isUpsert: Boolean = false,
    override val sinkStrategy: String = CnchConfig.DefaultSinkStrategy,
    override val sinkTransactionTimeout: Duration = CnchConfig.DefaultSinkTransactionTimeout,
    override val timestampOffset: Option[Duration] = None,
    override val querySettings: Option[String] = None,
    override val sinkDataValidationMode: String = CnchConfig.DefaultSinkDataValidationMode,
    override val metricsUpdateInterval: Duration = CnchConfig.DefaultMetricsUpdateInterval,
    override val metricsLogLevel: String = CnchConfig.DefaultMetricsLogLevel,
    override val logMetricsWhenIdle: Boolean = true,
    override val queryInfoLogLevel: String = CnchConfig.DefaultQueryInfoLogLevel,
    override val logQueries: Boolean = false,
    override val logInvalidFieldValue: Boolean = true,
    override val userDefinedDml: Option[UserDefinedDml] = None,
    override val isCheckpointDrainBuffer: Boolean = true,
    override val autoInferenceEnable: Boolean = false,
    override val shardingStrategy: String = CnchConfig.DefaultShardingStrategy,
    override val shardingKey: Option[String] = None,
    override val shardingExpression: Option[String] = None
) extends ClickHouseConfigLike
    with CnchSourceConfig
    with CnchSinkConfig
    with CnchExactlyOnceSinkConfig
    with GatewayConfig
    with BytehouseCdwConfig {
  import CnchConfig._

  // MinFlushInterval and the other bare names in these checks come from the companion through the
  // import above. A failing check aborts construction, so an invalid config can never exist as an
  // instance.
  require(flushInterval >= MinFlushInterval)
  // A batch of fewer than 100 rows is rejected; the default of 20000 passes.
  require(flushBatchSize >= 100)
  // A capacity of 0 is rejected, so the flush queue can always hold at least one item; the default
  // is 1.
  require(flushQueueCapacity >= 1)
  // The bounds are inclusive at both ends, so 1 and 32 pass while 0 and 33 fail.
  require(0 < dumpParallelism && dumpParallelism <= 32)
  // An unset value maps to 0 and passes, as does Some(0); only a negative count fails, for example
  // Some(-1).
  require(maxPartitionsPerBatch.getOrElse(0) >= 0)
  // typedSinkStrategy is the typed form of sinkStrategy, and this check is bypassed only for
  // strategies that are not exactly-once. For an exactly-once strategy, jobId must be Some, or
  // construction fails with the message given here.
  require(
    !CnchSinkStrategies.isExactlyOnce(typedSinkStrategy) || jobId.isDefined,
    "Unique job ID is mandatory for exactly-once flush"
  )
  // Only the ExactlyOnceTransaction strategy is constrained, and it needs a finite
  // sinkTransactionTimeout; Duration.Inf fails here.
  require(
    typedSinkStrategy != CnchSinkStrategies.ExactlyOnceTransaction || sinkTransactionTimeout.isFinite()
  )
  // Like the flush interval, the metrics update interval has a lower bound taken from the
  // companion defaults.
  require(metricsUpdateInterval >= MinMetricsUpdateInterval)
  // Routing JDBC through the gateway is allowed only when a gateway region is set; with
  // isJdbcThroughGateway false the region may be absent.
  require(!isJdbcThroughGateway || gatewayRegion.isDefined)

  /**
   * The client is built from this config only on first access, which in this class happens only
   * through the auto-inference branches below. Being transient, it is left out of Java
   * serialization and is built again on first use after deserialization.
   */
  @transient lazy val bhCli: ByteHouseCdwClient = new ByteHouseCdwClient(CnchJdbc.Config by this)

  /**
   * The explicit groupByKey always wins. The DDL is read only when auto-inference is on and no key
   * was given, because orElse evaluates its argument only when the left side is None.
   */
  @transient lazy val resolvedGroupByKey: Option[String] =
    if (autoInferenceEnable)
      // The |> operator passes the cached DDL info into the function, which derives the bucket key
      // from the table's cluster-by expression. For example, Some("id") returns as is without a
      // server call, and None with inference off stays None.
      groupByKey orElse (
        bhCli
          .getCachedTableDdlInfo(database, tableName)
          |> { info => ClickHouseSqlUtils.resolvedBucketKey(info.exprClusterBy) }
      )
    else groupByKey

  /**
   * This resolves the same way as the group-by key, but the derivation also uses whether the
   * cluster-by clause is an explicit expression.
   */
  @transient lazy val resolvedGroupByExpression: Option[String] =
    if (autoInferenceEnable)
      groupByExpression orElse (
        bhCli
          .getCachedTableDdlInfo(database, tableName)
          |> { info => ClickHouseSqlUtils.resolvedBucketKeyExpression(info.isClusterByExplicitExpression, info.exprClusterBy) }
      )
    else groupByExpression

  /**
   * An explicit group count is kept; otherwise, with inference on, it comes from the table's
   * bucket count.
   */
  @transient lazy val resolvedGroupByNumberOfGroups: Option[Int] =
    if (autoInferenceEnable)
      groupByNumberOfGroups orElse (
        bhCli
          .getCachedTableDdlInfo(database, tableName)
          |> { info => ClickHouseSqlUtils.resolvedNumBuckets(info.numBuckets) }
      )
    else
      // With inference off, an unset count stays None even if the table defines buckets.
      groupByNumberOfGroups

  /**
   * This overrides the inherited member. The DDL exposes the partition columns as a Java Optional,
   * which asScala turns into an Option, so an absent partition clause gives None.
   */
  @transient override lazy val resolvedPartitionKey: Option[String] =
    if (autoInferenceEnable)
      partitionKey orElse (
        bhCli.getCachedTableDdlInfo(database, tableName).optionalColNamesPartitionBy().asScala
      )
    else
      partitionKey

  /**
   * This follows the same precedence as the partition key, reading the table's partition-by
   * expression instead of its column names.
   */
  @transient override lazy val resolvedPartitionExpression: Option[String] =
    if (autoInferenceEnable)
      partitionExpression orElse (
        bhCli.getCachedTableDdlInfo(database, tableName).optionalExprPartitionBy().asScala
      )
    else
      partitionExpression

  /**
   * An explicit flushParallelism always wins. With inference on, the fallback is the resolved
   * group count, which may itself come from groupByNumberOfGroups or the DDL. For example, None
   * with groupByNumberOfGroups Some(8) gives Some(8) when inference is on, but None when it is
   * off.
   */
  @transient lazy val retrieveFlushParallelism: Option[Int] = {
    if (autoInferenceEnable)
      flushParallelism orElse resolvedGroupByNumberOfGroups
    else
      flushParallelism
  }

  /**
   * Option fields take the other config's value when it is Some and fall back to this one's. Plain
   * fields are always taken from the other config, so its defaults replace values set here. Fields
   * not named in the copy, such as database, tableName, jobId, the lookup, gateway and sharding
   * settings, and userDefinedDml, keep this config's values. Because copy re-runs every require,
   * merging can throw, for example when the other config picks an exactly-once strategy and this
   * one has no jobId.
   */
  def merge(otherCnchConfig: CnchConfig): CnchConfig = {
    // This config is treated as the base whose values fill the gaps left in the other one.
    val defaultCnchConfig = this
    // The copy is a new instance, so its lazy resolved values are computed afresh from the merged
    // fields rather than carried over from either input.
    defaultCnchConfig.copy(
      username = otherCnchConfig.username orElse defaultCnchConfig.username,
      password = otherCnchConfig.password orElse defaultCnchConfig.password,
      groupByKey = otherCnchConfig.groupByKey orElse defaultCnchConfig.groupByKey,
      groupByExpression = otherCnchConfig.groupByExpression orElse defaultCnchConfig.groupByExpression,
      groupByNumberOfGroups = otherCnchConfig.groupByNumberOfGroups orElse defaultCnchConfig.groupByNumberOfGroups,
      partitionKey = otherCnchConfig.partitionKey orElse defaultCnchConfig.partitionKey,
      partitionExpression = otherCnchConfig.partitionExpression orElse defaultCnchConfig.partitionExpression,
      jdbcQueryTimeout = otherCnchConfig.jdbcQueryTimeout,
      jdbcCustomSettings = otherCnchConfig.jdbcCustomSettings orElse defaultCnchConfig.jdbcCustomSettings,
      jdbcLogLevel = otherCnchConfig.jdbcLogLevel,
      flushInterval = otherCnchConfig.flushInterval,
      flushBatchSize = otherCnchConfig.flushBatchSize,
      flushQueueCapacity = otherCnchConfig.flushQueueCapacity,
      flushMaxRetries = otherCnchConfig.flushMaxRetries,
      jdbcMaxRetryBackoff = otherCnchConfig.jdbcMaxRetryBackoff,
      flushParallelism = otherCnchConfig.flushParallelism orElse defaultCnchConfig.flushParallelism,
      maxRowsPerSecond = otherCnchConfig.maxRowsPerSecond orElse defaultCnchConfig.maxRowsPerSecond,
      dumpParallelism = otherCnchConfig.dumpParallelism,
      maxPartitionsPerBatch = otherCnchConfig.maxPartitionsPerBatch orElse defaultCnchConfig.maxPartitionsPerBatch,
      enableStagingAreaForWrite = otherCnchConfig.enableStagingAreaForWrite orElse defaultCnchConfig.enableStagingAreaForWrite,
      isFlushWorkerDirect = otherCnchConfig.isFlushWorkerDirect,
      sinkMode = otherCnchConfig.sinkMode,
      isUpsert = otherCnchConfig.isUpsert,
      sinkStrategy = otherCnchConfig.sinkStrategy,
      sinkTransactionTimeout = otherCnchConfig.sinkTransactionTimeout,
      timestampOffset = otherCnchConfig.timestampOffset orElse defaultCnchConfig.timestampOffset,
      querySettings = otherCnchConfig.querySettings orElse defaultCnchConfig.querySettings,
      sinkDataValidationMode = otherCnchConfig.sinkDataValidationMode,
      metricsUpdateInterval = otherCnchConfig.metricsUpdateInterval,
      metricsLogLevel = otherCnchConfig.metricsLogLevel,
      logMetricsWhenIdle = otherCnchConfig.logMetricsWhenIdle,
      queryInfoLogLevel = otherCnchConfig.queryInfoLogLevel,
      logQueries = otherCnchConfig.logQueries,
      logInvalidFieldValue = otherCnchConfig.logInvalidFieldValue,
      autoInferenceEnable = otherCnchConfig.autoInferenceEnable
    )
  }

  /**
   * Options are unwrapped, so Some(x) prints as x and an absent value prints as None. A string
   * whose value is literally "None" looks the same as an unset one. The password, secret key and
   * tokens print as *** when set.
   */
  override def toString(): String = {
    s"CnchConfig(database=$database, tableName=$tableName, jobId=${jobId.getOrElse("None")}, " +
    s"executionId=${executionId.getOrElse("None")}, username=${username.getOrElse("None")}, " +
    s"password=${password.map(_ => "***").getOrElse("None")}, filterCondition=${filterCondition.getOrElse("None")}, " +
    s"scanMaxSplitSize=$scanMaxSplitSize, lookupAsyncScaleFactor=$lookupAsyncScaleFactor, " +
    s"lookupMaxBatchSize=$lookupMaxBatchSize, lookupMaxBatchInterval=$lookupMaxBatchInterval, " +
    s"lookupCacheMaxRows=$lookupCacheMaxRows, lookupCacheTtl=${lookupCacheTtl.getOrElse("None")}, " +
    s"lookupCacheSkipMissingKey=$lookupCacheSkipMissingKey, lookupMaxRetries=$lookupMaxRetries, " +
    s"groupByKey=${groupByKey.getOrElse("None")}, groupByExpression=${groupByExpression.getOrElse("None")}, " +
    s"groupByNumberOfGroups=${groupByNumberOfGroups.getOrElse("None")}, " +
    s"partitionKey=${partitionKey.getOrElse("None")}, " +
    s"partitionExpression=${partitionExpression.getOrElse("None")}, " +
    s"jdbcQueryTimeout=$jdbcQueryTimeout, jdbcCustomSettings=${jdbcCustomSettings.getOrElse("None")}, " +
    s"jdbcLogLevel=$jdbcLogLevel, isJdbcThroughGateway=$isJdbcThroughGateway, flushInterval=$flushInterval, " +
    s"flushBatchSize=$flushBatchSize, flushQueueCapacity=$flushQueueCapacity, flushMaxRetries=$flushMaxRetries, " +
    s"jdbcMaxRetryBackoff=$jdbcMaxRetryBackoff, flushParallelism=${flushParallelism.getOrElse("None")}, " +
    s"maxRowsPerSecond=${maxRowsPerSecond.getOrElse("None")}, dumpParallelism=$dumpParallelism, " +
    s"maxPartitionsPerBatch=${maxPartitionsPerBatch.getOrElse("None")}, enableStagingAreaForWrite=${enableStagingAreaForWrite.getOrElse("None")}, " +
    s"isFlushWorkerDirect=$isFlushWorkerDirect, gatewayRegion=${gatewayRegion.getOrElse("None")}, " +
    s"gatewayHost=${gatewayHost.getOrElse("None")}, gatewayPort=$gatewayPort, " +
    s"gatewayWarehouse=${gatewayWarehouse.getOrElse("None")}, gatewayAccount=${gatewayAccount.getOrElse("None")}, " +
    s"gatewayAccessKeyId=${gatewayAccessKeyId.getOrElse("None")}, gatewaySecretKey=${gatewaySecretKey.map(_ => "***").getOrElse("None")}, " +
    s"gatewayApiToken=${gatewayApiToken.map(_ => "***").getOrElse("None")}, " +
    s"gatewayServiceToken=${gatewayServiceToken.map(_ => "***").getOrElse("None")}, " +
    s"gatewayImpersonatedAccountID=${gatewayImpersonatedAccountID.getOrElse("None")}, " +
    s"gatewayImpersonatedUserID=${gatewayImpersonatedUserID.getOrElse("None")}, " +
    s"gatewayImpersonatedUserActiveRole=${gatewayImpersonatedUserActiveRole.getOrElse("None")}, " +
    s"sinkMode=$sinkMode, isUpsert=$isUpsert, sinkStrategy=$sinkStrategy, sinkTransactionTimeout=$sinkTransactionTimeout, " +
    s"timestampOffset=${timestampOffset.getOrElse("None")}, querySettings=${querySettings.getOrElse("None")}, " +
    s"sinkDataValidationMode=$sinkDataValidationMode, metricsUpdateInterval=$metricsUpdateInterval, " +
    s"metricsLogLevel=$metricsLogLevel, logMetricsWhenIdle=$logMetricsWhenIdle, queryInfoLogLevel=$queryInfoLogLevel, logInvalidFieldValue=$logInvalidFieldValue, " +
    s"logQueries=$logQueries, isCheckpointDrainBuffer=$isCheckpointDrainBuffer, autoInferenceEnable=$autoInferenceEnable, " +
    s"shardingStrategy=$shardingStrategy, shardingKey=${shardingKey.getOrElse("None")}, shardingExpression=${shardingExpression.getOrElse("None")})"
  }

}

/**
 * The mixed-in default traits supply the constants that the constructor defaults and require
 * checks refer to through CnchConfig. Some constructor defaults, such as flushBatchSize and
 * gatewayPort, are literals instead.
 */
object CnchConfig
    extends ClickHouseConfigCommonDefaults
    with CnchSourceConfigDefaults
    with CnchSinkConfigDefaults
    with CnchExactlyOnceSinkConfigDefaults
    with GatewayConfigDefaults
    with BytehouseConfigDefaults
