/*
 * Provides the "cnch" table factory, which builds table sources and sinks from a table's schema
 * and options. It keeps the parent's required options unchanged and adds gateway, sink, metrics
 * and logging options to the parent's optional set. Both creation paths read the context's config
 * through validatedConfigOf before converting it with toInternal.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.flink.connector.clickhouse.AbstractClickHouseTableFactory
import com.bytedance.bytehouse.flink.table.factories.Implicits._
import org.apache.flink.configuration.{ConfigOption, ReadableConfig}
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.connector.sink.DynamicTableSink
import org.apache.flink.table.connector.source.DynamicTableSource
import org.apache.flink.table.factories.DynamicTableFactory.Context

import java.{util => ju}
import scala.collection.JavaConverters._

class CnchTableFactory extends AbstractClickHouseTableFactory(CnchConfigOptions) {

  import CnchConfigOptions._

  override val factoryIdentifier: String = CnchTableFactory.Identifier

  override val requiredOptions: ju.Set[ConfigOption[_]] =
    super.requiredOptions

  /**
   * The union is built as a Scala set, so an option also declared by the parent appears only once,
   * then it is converted back to a Java set.
   */
  override val optionalOptions: ju.Set[ConfigOption[_]] = (
    super.optionalOptions.asScala ++
    Set(
      jobId,
      executionId,
      isJdbcThroughGateway,
      sinkMode,
      isUpsert,
      sinkStrategy,
      dumpParallelism,
      maxPartitionsPerBatch,
      enableStagingAreaForWrite,
      sinkTransactionTimeout,
      isFlushWorkerDirect,
      gatewayRegion,
      gatewayHost,
      gatewayPort,
      gatewayWarehouse,
      gatewayAccount,
      gatewayAccessKeyId,
      gatewaySecretKey,
      gatewayApiToken,
      gatewayServiceToken,
      gatewayImpersonatedAccountID,
      gatewayImpersonatedUserID,
      gatewayImpersonatedUserActiveRole,
      sinkDataValidationMode,
      metricsUpdateInterval,
      metricsLogLevel,
      metricsLogWhenIdle,
      queryInfoLogLevel,
      isCheckpointDrainBuffer,
      autoInferenceEnable,
    )
  ).asJava

  override def createDynamicTableSource(ctx: Context): DynamicTableSource = {
    new CnchTableSource(
      ctx.schema,
      ctx.validatedConfigOf(this, configOptions).toInternal
    )
  }

  /**
   * Delegates to the protected overload, which performs the toInternal conversion, so the source
   * and sink paths both end in the same conversion.
   */
  override def createDynamicTableSink(ctx: Context): DynamicTableSink =
    createDynamicTableSink(ctx.schema, ctx.validatedConfigOf(this, configOptions))

  override protected def createDynamicTableSink(schema: ResolvedSchema, config: ReadableConfig): DynamicTableSink = {
    new CnchTableSink(schema, config.toInternal)
  }
}

object CnchTableFactory {
  /**
   * Flink matches this against the table's 'connector' option, so DDL declares 'connector' =
   * 'cnch' to select this factory.
   */
  final val Identifier = "cnch"
}
