/*
 * Builds the Flink metric group path under which connector metrics are registered: an optional
 * executionId key-value group, then the bytehouse group, then for table-level metrics dbName and
 * tableName key-value groups.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.metrics

import org.apache.flink.metrics.MetricGroup

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfigLike

trait ClickHouseMetricsUtilsLike {

  private val ByteHouseUnifiedGroupName: String = "bytehouse"
  private final val ExecutionIdSubgroupName: String = "executionId"
  private final val DatabaseSubgroupName: String = "dbName"
  private final val TableSubgroupName: String = "tableName"

  def baseMetricGroupWithTableName(rootMetricGroup: MetricGroup, configLike: ClickHouseConfigLike): MetricGroup = {
    baseMetricGroup(rootMetricGroup, configLike.executionId)
      .addGroup(DatabaseSubgroupName, configLike.database)
      .addGroup(TableSubgroupName, configLike.tableName)
  }

  /**
   * With Some("e1") the path is executionId=e1 then bytehouse; with None it is only bytehouse.
   */
  def baseMetricGroup(rootMetricGroup: MetricGroup, executionIdOpt: Option[String]): MetricGroup = executionIdOpt match {
    case Some(executionId) => rootMetricGroup.addGroup(ExecutionIdSubgroupName, executionId)
      .addGroup(ByteHouseUnifiedGroupName)
    case None => rootMetricGroup.addGroup(ByteHouseUnifiedGroupName)
  }

}
