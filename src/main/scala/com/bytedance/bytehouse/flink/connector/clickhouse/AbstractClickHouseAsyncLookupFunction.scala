/*
 * Serves Flink async lookups against a sharded ClickHouse table by routing each key row to a
 * per-shard reader built on JDBC prepared statements. Setup is lazy: reading numShards builds
 * jdbcLookup, which holds lookupAsyncScaleFactor prepared statements that each expose one arm per
 * shard. shardReaders regroups those arms by shard, and the shared thread pool is sized from both
 * counts. close releases readers, statements, subclass state, the pool and the base in that order,
 * and each step runs even if an earlier one throws.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import java.util.concurrent.CompletableFuture

import scala.concurrent.{ExecutionContextExecutorService, Future}
import bytehouse.shaded.com.google.common.base.Stopwatch
import com.bytedance.bytehouse.commons.Implicits._
import com.bytedance.bytehouse.commons.concurrent.ExecutionContextUtils
import com.bytedance.bytehouse.flink.connector.jdbc.JdbcRowDataLookupOperationHandler
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseLookupCacheMode._
import org.apache.flink.table.data.RowData
import org.apache.flink.table.functions.{AsyncLookupFunction, FunctionContext}
import org.apache.logging.log4j.LogManager

abstract class AbstractClickHouseAsyncLookupFunction extends AsyncLookupFunction {
    self: ClickHouseLookupFunctionLike[_ <: ClickHouseConfigLike with ClickHouseSourceConfigLike] =>

    @transient
    private lazy val log = LogManager.getLogger

    /**
     * Number of shards of the lookup table.
     */
    @transient
    final override protected lazy val numShards: Int = {
        // Takes the shard count from the first statement's arms, so all statements are expected to
        // have equal arm counts; reading this value also builds jdbcLookup.
        jdbcLookup.head.arms.size
    }

    /**
     * Thread pool for scheduling ClickHouse lookup commands.
     *
     * Maximum number of threads is $numShards * $lookupAsyncScaleFactor.
     */
    @transient
    implicit private lazy val executionContext: ExecutionContextExecutorService = {
        // For example, 4 shards with a scale factor of 3 allow at most 12 threads.
        val maxThreads = numShards * config.lookupAsyncScaleFactor
        log.info(s"Creating an execution context with maximum $maxThreads threads ...")
        ExecutionContextUtils.newWorkStealingPoolExecutionContext(maxThreads)
    }

    /**
     * [asyncScaleFactor][numShards]
     */
    @transient
    private lazy val jdbcLookup = {
        log.info("Constructing JDBC Prepared Statements for lookup ...")
        // A factor above 1 guarantees a non-empty vector, so jdbcLookup.head in numShards cannot
        // fail on empty input.
        require(
            config.lookupAsyncScaleFactor > 1,
            s"Async lookup scale factor must be greater than 1: [Actual] ${config.lookupAsyncScaleFactor}"
        )
        log.info(s"Async lookup scale factor: ${config.lookupAsyncScaleFactor}")
        Vector.fill(config.lookupAsyncScaleFactor)(newLookupPreparedStatement())
    }

    /**
     * [numShards]
     */
    @transient
    private lazy val shardReaders = {
        // Transposes statements into shards: with factor 3 and 2 shards, the 3×2 layout of arms
        // becomes 2 vectors of 3 arms, one vector per shard.
        Vector.tabulate(numShards)(shardIdx => {
            jdbcLookup.map(stmt => stmt.arms(shardIdx))
        }).map(shardArms => {
            // Thunk to create the lookup operation handlers for current shard
            () => {
                log.info(s"Constructing ${shardArms.size} JDBC lookup operation handlers for " +
                    s"shard ${shardArms.head.idx} ...")
                shardArms.map(arm => {
                    new JdbcRowDataLookupOperationHandler(
                        arm,
                        keyRowSerializer,
                        resultRowDataConstructor
                    )
                })
            }
        }).map(newLookupOperationHandler => {
            // Each reader gets the thunk instead of ready handlers, so handlers are built only
            // when the reader invokes it; all readers share one execution context, metrics and
            // retry settings.
            new ClickHouseAsyncLookupReader(
                newLookupOperationHandler,
                executionContext,
                metrics,
                retryDelay,
                retryAttempts
            )
        })
    }

    final override def open(ctx: FunctionContext): Unit = {
        super.open(ctx)

        // User-defined initialization logic
        initLookup(ctx)

        // Times only the require below, which forces numShards and therefore statement
        // construction; the shard readers stay lazy here.
        val stopwatch = Stopwatch.createStarted()
        require(
            numShards > 0,
            "Failed to construct shard async readers"
        )
        stopwatch.stop()
        log.info(s"Constructed $numShards shard reader(s) in ${stopwatch.elapsed.toMillis} ms")
    }

    final override def close(): Unit = {
        try {
            log.info(s"Closing ClickHouse shard async lookup function that runs ${numShards} reader(s) ...")
            // Forces shardReaders if no lookup has run yet, so readers may be built just to be
            // closed.
            shardReaders.foreach(_.close())
        } finally {
            try {
                jdbcLookup.foreach(_.close())
            } finally {
                // User-defined clean-up logic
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

    /**
     * Looks up the rows for the key row and exposes the result as a Java [[CompletableFuture]].
     */
    final override def asyncLookup(keyRow: RowData): CompletableFuture[java.util.Collection[RowData]] = {
        lookupImpl(keyRow).asJavaCompletable
    }

    @transient
    private lazy val lookupImpl: RowData => Future[java.util.Collection[RowData]] = {
        // The cache mode is matched once, when the first lookup forces this value, so FullCaching
        // fails at the first asyncLookup rather than in open.
        config.lookupCacheMode match {
            case NoneCaching | _: PartialCaching =>
                keyRow => lookupRemote(keyRow)
            case _: FullCaching =>
                throw new UnsupportedOperationException(
                    "Full-caching is unavailable for async lookup"
                )
        }
    }

    private def lookupRemote(keyRow: RowData): Future[java.util.Collection[RowData]] = {
        acquireInvoke()
        // getShardId must return an index in [0, numShards), or the Vector lookup throws instead
        // of returning a failed future.
        shardReaders(getShardId(keyRow))
            .asyncLookup(keyRow)
    }

}
