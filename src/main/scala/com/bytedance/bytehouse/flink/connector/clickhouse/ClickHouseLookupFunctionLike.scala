package com.bytedance.bytehouse.flink.connector.clickhouse

import java.sql.Driver
import java.util

import scala.concurrent.duration._

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils.SettingsClauseSetting
import com.bytedance.bytehouse.commons.RetryUtils.{FiniteAttempt, FixedDelay, RetryDelay}
import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.AbstractClickHouseLookupMetrics
import com.bytedance.bytehouse.flink.table.jdbc.RowSerializer
import com.bytedance.bytehouse.flink.table.util.ResultSetRowDataConstructor
import com.bytedance.bytehouse.jdbc.{JdbcConnectionOctopus, JdbcPreparedStatementOctopus, JdbcStatementOctopus}
import org.apache.flink.table.data.RowData
import org.apache.flink.table.functions.FunctionContext
import org.apache.flink.table.types.DataType

/**
 * What a lookup function reads from its table: the fields, the keys it looks up by, the
 * statements to the shards, and how it retries; a key goes to the shard its hash picks.
 */
trait ClickHouseLookupFunctionLike[C <: ClickHouseConfigLike with ClickHouseSourceConfigLike] extends Serializable {

  protected val config: C
  protected val fieldNames: Array[String]
  protected val fieldTypes: Array[DataType]
  protected val keyNames: Array[String]
  protected val metricsOpt: Option[AbstractClickHouseLookupMetrics]

  protected def numShards: Int

  protected def jdbcConnection: JdbcConnectionOctopus[_ <: Driver]

  /** A statement per shard that selects the rows of one key. */
  protected def newLookupPreparedStatement(): JdbcPreparedStatementOctopus[_ <: Driver]

  /** A statement per shard for batch lookups. */
  protected def newLookupStatement(): JdbcStatementOctopus[Driver]

  protected def keyRowSerializer: RowSerializer

  protected def commonLookupSettings: SettingsClauseSetting

  protected final def keyTypes: Array[DataType] = keyNames.map(k => fieldTypes(fieldNames.indexOf(k)))

  @transient protected lazy val resultRowDataConstructor = new ResultSetRowDataConstructor(fieldNames, fieldTypes)

  @transient protected lazy val retryDelay: RetryDelay = new FixedDelay(100.millis)

  @transient protected lazy val retryAttempts: FiniteAttempt = new FiniteAttempt(config.lookupMaxRetries + 1)

  @transient private var contextMetrics: Option[AbstractClickHouseLookupMetrics] = None

  protected final def metrics: Option[AbstractClickHouseLookupMetrics] = metricsOpt orElse contextMetrics

  protected def initLookup(ctx: FunctionContext): Unit =
    if (metricsOpt.isEmpty) contextMetrics = Some(new AbstractClickHouseLookupMetrics(ctx.getMetricGroup) {})

  protected def finishLookup(): Unit = jdbcConnection.close()

  /** Counts a lookup that is about to be made. */
  protected final def acquireInvoke(): Unit = metrics.foreach(_.incLookups())

  protected def getShardId(keyRow: RowData): Int = Math.floorMod(keyRow.hashCode, numShards)
}

object ClickHouseLookupFunctionLike {
  final val NilLookupResult: util.Collection[RowData] = util.Collections.emptyList()
}
