/*
 * Builds shard-level metrics for a CNCH table: the companion's apply derives the metric group,
 * update interval, qualified table name and idle-logging flag from a CnchConfig. The class passes
 * these to AbstractClickHouseShardMetrics and reads query IDs from the given prepared statement.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.flink.connector.clickhouse.metrics._
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.CnchJdbcPreparedStatementOctopus
import com.bytedance.bytehouse.table._
import org.apache.flink.metrics.MetricGroup

object CnchShardMetrics extends ClickHouseMetricsUtilsLike {

  def apply(rootMetricGroup: MetricGroup, config: CnchConfig, stmt: CnchJdbcPreparedStatementOctopus): CnchShardMetrics =
    new CnchShardMetrics(
      metricGroup = baseMetricGroupWithTableName(rootMetricGroup, config),
      updateIntervalSeconds = config.metricsUpdateInterval.toSeconds.toInt,
      qualifiedTableName = QualifiedTableName(config.database, config.tableName),
      logMetricsWhenIdle = config.logMetricsWhenIdle,
      stmt
    )

}

/**
 * stmt is kept for this object's lifetime, so each reported query ID is whatever that statement
 * ran most recently.
 */
final class CnchShardMetrics(
  override val metricGroup: MetricGroup,
  override val updateIntervalSeconds: Int,
  override val qualifiedTableName: QualifiedTableName,
  logMetricsWhenIdle: Boolean = true,
  stmt: CnchJdbcPreparedStatementOctopus)
  extends AbstractClickHouseShardMetrics(metricGroup, updateIntervalSeconds, qualifiedTableName, logMetricsWhenIdle) {

  /**
   * Always Some, reading the statement's latest query ID on every call.
   */
  override protected def latestQueryId: Option[String] = Some(stmt.latestQueryId)

}
