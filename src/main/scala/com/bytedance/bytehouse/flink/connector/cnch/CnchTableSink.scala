package com.bytedance.bytehouse.flink.connector.cnch

import scala.collection.JavaConverters._

import com.bytedance.bytehouse.flink.connector.cnch.api.java.CnchSinkFunctionBuilder
import com.bytedance.bytehouse.flink.table.RowKindUtils.SinkMode
import com.bytedance.bytehouse.flink.table.connector.sink.GroupedDataStreamSinkProvider
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.connector.ChangelogMode
import org.apache.flink.table.connector.sink.{DynamicTableSink, SinkFunctionProvider}
import org.apache.flink.table.connector.sink.DynamicTableSink.{Context, SinkRuntimeProvider}

/**
 * Writes a table's rows through the sink function of its sink mode and strategy: inserts only,
 * or the upserts and deletes of a table with a primary key. Rows go to the sink by their group
 * where a group-by key is set.
 */
final class CnchTableSink(schema: ResolvedSchema, config: CnchConfig) extends DynamicTableSink {

  private def sinkMode: SinkMode = config.getSinkMode(schema)

  override def getChangelogMode(requestedMode: ChangelogMode): ChangelogMode =
    if (SinkMode.isUpsert(sinkMode)) ChangelogMode.upsert() else ChangelogMode.insertOnly()

  override def getSinkRuntimeProvider(context: Context): SinkRuntimeProvider = {
    val sinkFunction =
      if (SinkMode.isUpsert(sinkMode)) new CnchSinkFunctionBuilder.Upsert(schema, config).build()
      else new CnchSinkFunctionBuilder.Insert(schema, config).build()
    if (config.resolvedGroupByKey.isDefined)
      new GroupedDataStreamSinkProvider(sinkFunction, schema.getColumnNames.asScala.toArray,
        schema.getColumnDataTypes.asScala.toArray, config)
    else SinkFunctionProvider.of(sinkFunction, config.retrieveFlushParallelism.map(Int.box).orNull)
  }

  override def copy(): DynamicTableSink = new CnchTableSink(schema, config)

  override def asSummaryString(): String = s"CNCH table sink (${config.database}.${config.tableName})"
}
