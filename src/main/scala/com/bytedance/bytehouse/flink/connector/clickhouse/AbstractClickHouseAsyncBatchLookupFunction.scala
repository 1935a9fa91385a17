/*
 * Async lookup function that sends each key row to a batch reader for that row's shard. Lazy
 * fields build everything: the lookup statements (one copy per scale factor step), the shard count
 * taken from the first copy, a thread pool sized shards times scale factor, and one reader per
 * shard. open forces the statements so a bad setup fails early. close tears down readers,
 * statements, lookup state, pool and parent in turn, each in its own finally.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import bytehouse.shaded.com.google.common.base.Stopwatch
import com.bytedance.bytehouse.commons.Implicits.FutureOps
import com.bytedance.bytehouse.commons.concurrent.ExecutionContextUtils.newWorkStealingPoolExecutionContext
import com.bytedance.bytehouse.flink.connector.jdbc.JdbcBatchLookupOperationHandler
import com.bytedance.bytehouse.flink.table.util.{BatchLookupSqlConstructor, RowDataExtractor}
import com.bytedance.bytehouse.jdbc.JdbcStatementOctopus
import java.sql.Driver
import java.util.concurrent.CompletableFuture
import org.apache.flink.table.data.RowData
import org.apache.flink.table.functions.{AsyncLookupFunction, FunctionContext}
import org.apache.logging.log4j.LogManager
import scala.concurrent.ExecutionContextExecutorService

abstract class AbstractClickHouseAsyncBatchLookupFunction extends AsyncLookupFunction {
  self: ClickHouseLookupFunctionLike[_ <: ClickHouseConfigLike with ClickHouseSourceConfigLike] =>

  @transient private lazy val log = LogManager.getLogger

  @transient implicit private lazy val executionContext: ExecutionContextExecutorService = {
    // With 4 shards and a scale factor of 3, the pool allows 12 threads, one per handler across
    // all shards.
    val maxThreads = numShards * config.lookupAsyncScaleFactor
    log.info(s"Creating an execution context with maximum $maxThreads threads ...")
    newWorkStealingPoolExecutionContext(maxThreads)
  }

  @transient private lazy val jdbcLookup: Vector[JdbcStatementOctopus[Driver]] = {
    log.info("Constructing JDBC Statements for lookup ...")
    // A scale factor of 1 or less is rejected; this throws on first access, which open triggers
    // through numShards.
    require(config.lookupAsyncScaleFactor > 1, s"Async lookup scale factor must be greater than 1: [Actual] ${config.lookupAsyncScaleFactor}")
    log.info(s"Async lookup scale factor: ${config.lookupAsyncScaleFactor}")
    Vector.fill(config.lookupAsyncScaleFactor)(newLookupStatement())
  }

  @transient final override protected lazy val numShards: Int = jdbcLookup.head.arms.size

  // Async reader on each shard
  @transient private lazy val shardReaders = {
    val sqlConstructor = new BatchLookupSqlConstructor(
      config.tableName,
      fieldNames,
      fieldTypes,
      keyNames,
      commonLookupSettings ++ config.resolvedQuerySettings
    )
    val keyRowDataExtractor = new RowDataExtractor(fieldNames, fieldTypes, keyNames)
    // For each shard index, takes that shard's arm from every statement copy, so each shard gets
    // as many arms as the scale factor.
    Vector.tabulate(numShards)(shardId => jdbcLookup.map(_ arms shardId))
      .map { shardArms => () =>
        log.info(s"Constructing ${shardArms.size} JDBC batch lookup operation handlers for shard ${shardArms.head.idx} ...")
        shardArms.map(arm => new JdbcBatchLookupOperationHandler(
          arm,
          sqlConstructor,
          resultRowDataConstructor,
          keyRowDataExtractor
        ))}
      .map { provider => new ClickHouseAsyncBatchLookupReader(
        config.lookupMaxBatchSize,
        config.lookupMaxBatchInterval,
        provider,
        executionContext,
        metrics,
        retryDelay,
        retryAttempts
      )}
  }

  final override def open(ctx: FunctionContext): Unit = {
    super.open(ctx)
    initLookup(ctx)
    val stopwatch = Stopwatch.createStarted()
    // Forces construction of the lookup statements
    require(numShards > 0, "Failed to construct shard async readers")
    stopwatch.stop()
    log.info(s"Constructed $numShards shard reader(s) in ${stopwatch.elapsed.toMillis} ms")
  }

  final override def close(): Unit = {
    // The nested finally blocks make each later step run even if an earlier one throws.
    try {
      log.info(s"Closing ClickHouse shard async batch lookup function that runs $numShards reader(s) ...")
      shardReaders.foreach(_.close())
    } finally {
      try {
        jdbcLookup.foreach(_.close())
      } finally {
        try {
          finishLookup()
        } finally {
          try {
            executionContext.shutdown()
          } finally {
            super.close()
          }
        }
      }
    }
  }

  final override def asyncLookup(keyRow: RowData): CompletableFuture[java.util.Collection[RowData]] = {
    // acquireInvoke runs before dispatch; getShardId picks which shard reader gets the key row.
    acquireInvoke()
    shardReaders(getShardId(keyRow))
      .asyncLookup(keyRow)
      .asJavaCompletable
  }
}
