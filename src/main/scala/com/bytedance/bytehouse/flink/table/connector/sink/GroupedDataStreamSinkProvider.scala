/*
 * Sends Flink table rows to a ClickHouse sink function so that all rows given the same group id
 * reach the same sink subtask. A grouping strategy is built from the schema and config, then
 * wrapped as a per-row group selector, and a custom partitioner reduces each group id to a
 * partition index. The sink's parallelism is then the configured flush parallelism capped by the
 * upstream parallelism. When no flush parallelism is configured, the job default applies. The
 * grouping fields are transient lazy values, so they are built on first use in whichever JVM
 * evaluates them.
 */
package com.bytedance.bytehouse.flink.table.connector.sink

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.Implicits.TryOps
import com.bytedance.bytehouse.commons.StringOps
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfigLike
import com.bytedance.bytehouse.flink.connector.clickhouse.selection.{ClickHouseGroupingStrategy, ClickHouseGroupingStrategyBuilder}
import org.apache.flink.streaming.api.datastream.{DataStream, DataStreamSink}
import org.apache.flink.streaming.api.functions.sink.SinkFunction
import org.apache.flink.table.connector.ProviderContext
import org.apache.flink.table.connector.sink.DataStreamSinkProvider
import org.apache.flink.table.data.RowData
import org.apache.flink.table.types.DataType
import org.apache.logging.log4j.LogManager

final class GroupedDataStreamSinkProvider(
    sinkFunction: SinkFunction[RowData],
    fieldNames: Array[String],
    fieldTypes: Array[DataType],
    config: ClickHouseConfigLike) extends DataStreamSinkProvider with Serializable {

    @transient
    private lazy val log = LogManager.getLogger

    /**
     * The group count comes from the resolved group-by count, else the flush parallelism, else 0.
     * The result is None when the builder cannot produce a strategy.
     */
    @transient
    private lazy val groupingStrategy: Option[ClickHouseGroupingStrategy] = new ClickHouseGroupingStrategyBuilder()
        .withNumberOfGroups(
            config.resolvedGroupByNumberOfGroups
                .orElse(config.retrieveFlushParallelism)
                .getOrElse(0))
        .withSchema(fieldNames, fieldTypes)
        .withGroupByKey(config.resolvedGroupByKey)
        .withGroupByExpression(config.resolvedGroupByExpression)
        .build()

    /**
     * The lambda passed to partitionCustom reads this field per row. A missing strategy therefore
     * throws when the first row is keyed, not when the provider is constructed.
     */
    @transient
    private lazy val selectGroup: RowData => Integer = groupingStrategy match {
        case Some(strategy) =>
            // A failed selection is rethrown with the offending row in the message, which stops
            // the job instead of dropping the row.
            row => strategy
                .select(row)
                .getOrElseThrow(e => new RuntimeException(s"Failed to select a group for row: $row", e))
        case None => throw new IllegalArgumentException("Failed to initialize pre-sink grouping")
    }

    /**
     * floorMod keeps the partition in [0, numPartitions) even for a negative group id, e.g.
     * floorMod(-3, 4) = 1.
     */
    private val partitionGroup: (Integer, Int) => Int = (groupId, numPartitions) =>
        Math.floorMod(groupId, numPartitions)

    override def consumeDataStream(ctx: ProviderContext, dataStream: DataStream[RowData]): DataStreamSink[_] = {

        dataStream
            .partitionCustom(partitionGroup(_, _), selectGroup(_))
            .addSink(sinkFunction)
            .name(config.tableName)
            .setDescription(s"Sink to ClickHouse table ${config.database.backQuotedIfNot}.${config.tableName.backQuotedIfNot}")
            .tap { stream =>
                // sink parallelism is capped by the upstream parallelism
                config.retrieveFlushParallelism match {
                    case Some(parallelism) =>
                        val upstreamParallelism = dataStream.getParallelism
                        // A flush parallelism of 8 with an upstream parallelism of 4 gives a sink
                        // parallelism of 4.
                        val calculatedParallelism = Math.min(parallelism, upstreamParallelism)
                        log.info(s"Upstream parallelism: $upstreamParallelism \n" +
                            s"Retrieve flush parallelism: $parallelism \n" +
                            "Calculated[Math.min(retrieveFlushParallelism, upstreamParallelism)] " +
                            s"parallelism: $calculatedParallelism, ")
                        // Applying the cap to the DataStreamSink returned by addSink changes only
                        // the sink operator, not the upstream partitioning.
                        stream.setParallelism(calculatedParallelism)
                    // Without a flush parallelism, no cap is applied and the sink keeps the job's
                    // parallelism.
                    case None => log.info("Sink parallelism: <default to job>")
                }
            }
    }

}
