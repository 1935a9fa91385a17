package com.bytedance.bytehouse.flink.connector.cnch

import java.sql.Driver

import scala.concurrent.duration.Duration

import com.bytedance.bytehouse.flink.connector.clickhouse.{AbstractClickHouseMultiSinkFunction, ClickHouseTableCache}
import com.bytedance.bytehouse.flink.connector.clickhouse.AbstractClickHouseMultiSinkFunction.RecordSerializer
import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.AbstractClickHouseShardMetrics
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.CnchJdbc
import com.bytedance.bytehouse.flink.table.data.RichRowData
import com.bytedance.bytehouse.jdbc.JdbcStatementOctopus
import com.bytedance.bytehouse.table.QualifiedTableName

/**
 * Writes each table's records through a [[CnchShardOutputFormat]] of its own. A table's config is
 * `config` naming the table, merged with the config added for the table where there is one; its
 * sink mode follows from that config and the table's unique keys.
 */
final class CnchMultiSinkFunction[IN](
    config: CnchConfig,
    tableConfigMap: Map[QualifiedTableName, CnchConfig],
    tableCache: ClickHouseTableCache,
    cleanupInterval: Duration,
    serializer: RecordSerializer[IN])
  extends AbstractClickHouseMultiSinkFunction[IN](tableCache, cleanupInterval, serializer) {

  private def configOf(table: QualifiedTableName): CnchConfig = {
    val tableConfig = config.copy(database = table.dbName, tableName = table.tableName)
    tableConfigMap.get(table).fold(tableConfig)(tableConfig.merge)
  }

  override protected def getJdbcStatementOctopus[T <: Driver](table: QualifiedTableName): JdbcStatementOctopus[T] =
    CnchUtils.getServerJdbcStatement(None, CnchJdbc.Config.by(configOf(table))).asInstanceOf[JdbcStatementOctopus[T]]

  override protected def createOutputFormat(
      table: QualifiedTableName,
      metricsOpt: Option[AbstractClickHouseShardMetrics]): AbstractMultiSinkOutputFormat = {
    val tableConfig = configOf(table)
    val schema = tableCache.getSchema(table)
    val sinkMode = createSinkMode(tableConfig, schema, tableCache.getUniqueKeys(table))
    val outputFormat = CnchShardOutputFormat.build[RichRowData](tableConfig, schema, metricsOpt)(sinkMode)
    setOutputFormatContext(outputFormat)
    outputFormat
  }
}
