/*
 * Implements a Flink lookup function over ClickHouse that answers each key row in one of two ways:
 * by querying a single shard through JDBC, or from an in-memory map of every table row that is
 * reloaded on a TTL. The config's cache mode selects the path once, through lookupImpl. A negative
 * lookupCacheMaxRows marks full caching, and then neither open nor close touches the shard readers
 * or prepared statements. close releases the readers, then the statements, then finishLookup, then
 * the parent, each in its own finally block so later steps still run if an earlier one throws.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import bytehouse.shaded.com.google.common.base.Stopwatch

import java.util
import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils
import com.bytedance.bytehouse.commons.{SimpleTtlFullCache, Using}
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.flink.connector.jdbc.JdbcRowDataLookupOperationHandler
import com.bytedance.bytehouse.flink.table.data.RowDataUtils.fieldGetterOf
import org.apache.flink.table.data.RowData.FieldGetter
import org.apache.flink.table.data.{GenericRowData, RowData}
import org.apache.flink.table.functions.{FunctionContext, LookupFunction}
import org.apache.logging.log4j.LogManager

import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer

/**
 * Base lookup function that reads from ClickHouse shards.
 */
abstract class AbstractClickHouseLookupFunction
  extends LookupFunction {
  // The self-type requires the concrete class to mix in ClickHouseLookupFunctionLike, which
  // supplies the config, keyNames, fieldNames, metrics and other members used below.
  this: ClickHouseLookupFunctionLike[_ <: ClickHouseConfigLike with ClickHouseSourceConfigLike] =>

  import ClickHouseLookupFunctionLike.NilLookupResult

  @transient private lazy val log = LogManager.getLogger()
  /**
   * Shared by every full reload, which resets and restarts it so that each reported latency covers
   * only that load.
   */
  @transient private lazy val stopWatch = Stopwatch.createStarted()

  @transient private lazy val jdbcLookup = {
    log.info("Constructing JDBC Prepared Statements for lookup ...")
    newLookupPreparedStatement()
  }

  /**
   * There is one shard per prepared-statement arm, so reading this value forces jdbcLookup to be
   * built.
   */
  @transient final override protected lazy val numShards: Int = jdbcLookup.arms.size

  @transient private lazy val shardReaders = {
    jdbcLookup.arms.map {
      // Each reader receives a factory that creates a handler for its arm, not an already-built
      // handler.
      arm => () => new JdbcRowDataLookupOperationHandler(arm, keyRowSerializer, resultRowDataConstructor)
    }.map {
      newHandler => new ClickHouseLookupReader(newHandler, metrics)
    }
  }

  @transient private lazy val isFullCaching = config.lookupCacheMaxRows < 0

  final override def open(ctx: FunctionContext): Unit = {
    super.open(ctx)
    initLookup(ctx)
    if (!isFullCaching) {
      val stopwatch = Stopwatch.createStarted()
      // Reading numShards here forces the prepared statements to be built at open, so a setup with
      // zero arms fails at once instead of at the first lookup.
      require(numShards > 0, "Failed to construct shard readers")
      stopwatch.stop()
      log.info(s"Constructed $numShards shard reader(s) in ${stopwatch.elapsed.toMillis} ms")
    }
  }

  final override def close(): Unit = {
    try {
      if (!isFullCaching) {
        log.info(s"Closing ClickHouse shard lookup function that runs $numShards reader(s) ...")
        shardReaders.foreach(_.close())
      }
    } finally {
      try {
        if (!isFullCaching) {
          jdbcLookup.close()
        }
      } finally {
        try {
          finishLookup()
        } finally {
          super.close()
        }
      }
    }
  }

  /**
   * This is a lookup method which is called by Flink framework in runtime.
   *
   * @param keyRow lookup keys
   */
  final override def lookup(keyRow: RowData): util.Collection[RowData] = lookupImpl(keyRow)

  /**
   * Both no caching and partial caching map to the remote path here; only full caching reads from
   * the in-memory map.
   */
  @transient private lazy val lookupImpl: RowData => util.Collection[RowData] = {
    config.lookupCacheMode match {
      case ClickHouseLookupCacheMode.NoneCaching =>
        lookupRemote
      case ClickHouseLookupCacheMode.PartialCaching(_, _) =>
        lookupRemote
      case ClickHouseLookupCacheMode.FullCaching(_) =>
        lookupFullCache
    }
  }

  /**
   * Query data without cache.
   */
  private def lookupRemote(keyRow: RowData): util.Collection[RowData] = {
    acquireInvoke()
    // The key row picks the shard reader, and the retry delay and attempt count are passed through
    // on each call.
    shardReaders(getShardId(keyRow)).lookup(keyRow, retryDelay, retryAttempts)
  }

  /**
   * Query data with only full cache.
   */
  private def lookupFullCache(keyRow: RowData): util.Collection[RowData] = ttlFullCache.getOrElse(keyRow, NilLookupResult)

  /**
   * Only full caching may build this map; any other mode throws if it is forced. A key that is
   * absent from the loaded data returns NilLookupResult.
   */
  @transient private lazy val ttlFullCache = config.lookupCacheMode match {
    case ClickHouseLookupCacheMode.FullCaching(ttl) => new SimpleTtlFullCache[RowData, util.Collection[RowData]](ttl) {
      override def loadAll() = {
        stopWatch.reset().start()
        // Rows are grouped by their key row. For example, with the first field as the key, rows
        // (1,a), (1,b) and (2,c) become key (1) mapping to two rows and key (2) mapping to one.
        val result = loadAllRemote()
          .groupBy(getKey)
          .mapValues(_.asJava)
        metrics.foreach(_.reportLookupLatency(stopWatch.elapsed().toMillis))
        result
      }
    }
    case illegal => throw new IllegalStateException(s"Invalid mode for full-cache: $illegal")
  }

  @transient private lazy val sqlSelectAll = ClickHouseSqlUtils.sqlSelectAll(config.tableName, fieldNames)

  /**
   * Load all data from remote.
   */
  private def loadAllRemote(): Seq[RowData] = ListBuffer.empty[RowData].tap {
    rows =>
      jdbcConnection.opStatement {
        stmt =>
          Using.resource {
            // Using closes the result set once every row has been read into the buffer.
            stmt().executeQuery(sqlSelectAll)
          } {
            result =>
              while (result.next) {
                rows += resultRowDataConstructor.constructInsert(result)
              }
          }
      }
  }

  /**
   * Computed during construction rather than lazily, so keyNames must already be available at that
   * point.
   */
  private val numKeyFields = keyNames.length

  /**
   * Create a row which contains only keys (for filtering solely by key in cache).
   * <p>
   * Steps:
   * <li>Access the value (nullable) of key field by a FieldGetter;
   * <li>Put it to a new row.
   */
  @transient private lazy val keyFieldGetters: Array[FieldGetter] = {
    val fieldLogicalTypes = fieldTypes.map(_.getLogicalType)
    keyNames.map(fieldGetterOf(_, fieldNames, fieldLogicalTypes))
  }

  /**
   * Key fields are copied in keyNames order, and null values are kept as null.
   */
  private def getKey(row: RowData): RowData = new GenericRowData(numKeyFields).tap {
    keyRow =>
      var i = 0
      keyFieldGetters.foreach {
        getter =>
          keyRow.setField(i, getter.getFieldOrNull(row))
          i += 1
      }
  }
}
