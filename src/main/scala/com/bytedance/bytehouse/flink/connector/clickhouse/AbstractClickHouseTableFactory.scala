package com.bytedance.bytehouse.flink.connector.clickhouse

import java.util

import scala.collection.JavaConverters._

import com.bytedance.bytehouse.flink.connector.cnch.CnchSourceConfigOptions
import org.apache.flink.configuration.{ConfigOption, ReadableConfig}
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.connector.sink.DynamicTableSink
import org.apache.flink.table.factories.{DynamicTableSinkFactory, DynamicTableSourceFactory}

/**
 * A table factory whose tables name their database and table, and may set the account, JDBC,
 * grouping, partitioning, flush, scan and lookup options of `configOptions`.
 */
abstract class AbstractClickHouseTableFactory[C](
    protected val configOptions: ClickHouseConfigCommonOptions[C] with ClickHouseSinkConfigCommonOptions with CnchSourceConfigOptions
) extends DynamicTableSourceFactory with DynamicTableSinkFactory {

  import configOptions._

  override def requiredOptions: util.Set[ConfigOption[_]] = Set[ConfigOption[_]](database, table).asJava

  override def optionalOptions: util.Set[ConfigOption[_]] = Set[ConfigOption[_]](
    username, password, jdbcQueryTimeout, jdbcCustomSettings, jdbcLogLevel, jdbcMaxRetryBackoff, logQueries,
    groupByKey, groupByExpression, groupByNumberOfGroups, partitionKey, partitionExpression, timestampOffset, querySettings,
    flushInterval, flushBatchSize, flushQueueCapacity, flushMaxRetries, flushParallelism, maxRowsPerSecond, logInvalidFieldValue,
    filterCondition, scanMaxSplitSize, lookupAsyncScaleFactor, lookupMaxBatchSize, lookupMaxBatchInterval, lookupCacheMaxRows,
    lookupCacheTtl, lookupCacheSkipMissingKey, lookupMaxRetries
  ).asJava

  /** The sink of a table of `schema` with the validated `config`. */
  protected def createDynamicTableSink(schema: ResolvedSchema, config: ReadableConfig): DynamicTableSink
}
