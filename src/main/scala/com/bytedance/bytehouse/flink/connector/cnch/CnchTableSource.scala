/*
 * Serves one CNCH table to the planner both as a bounded scan and as a lookup join target. A
 * lookup maps the join's key indexes to column names and builds Flink's default cache when the
 * config asks for a partial one. It then chooses the lookup function from the cache mode, the
 * scale factor and the batch size. The scan passes the whole schema to `CnchScanSource` and
 * reports inserts only.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import scala.collection.JavaConverters._

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.DurationOps
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseLookupCacheMode.{FullCaching, PartialCaching}
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.connector.ChangelogMode
import org.apache.flink.table.connector.source.{DynamicTableSource, LookupTableSource, ScanTableSource, SourceProvider}
import org.apache.flink.table.connector.source.LookupTableSource.{LookupContext, LookupRuntimeProvider}
import org.apache.flink.table.connector.source.lookup.{AsyncLookupFunctionProvider, LookupFunctionProvider, PartialCachingAsyncLookupProvider, PartialCachingLookupProvider}
import org.apache.flink.table.connector.source.lookup.cache.DefaultLookupCache

/**
 * Scans a table (see [[CnchScanSource]]) and reads it by key for lookup joins. A full cache needs the sync lookup; otherwise a scale
 * factor above 1 looks up asynchronously, in batches where the batch size is above 1, and a
 * partial cache is Flink's lookup cache.
 */
final class CnchTableSource(schema: ResolvedSchema, config: CnchConfig) extends LookupTableSource with ScanTableSource {

  /**
   * Column names and types in schema order; lookup key indexes and the scan's columns both refer
   * to these arrays.
   */
  private val fieldNames = schema.getColumnNames.asScala.toArray
  private val fieldTypes = schema.getColumnDataTypes.asScala.toArray

  override def getLookupRuntimeProvider(context: LookupContext): LookupRuntimeProvider = {
    // Each key is an index path into the row, and only top-level columns (paths of length 1) are
    // accepted. E.g. keys [[2]] give the name of the third column.
    val keyNames = context.getKeys.map { key =>
      require(key.length == 1, "Nested lookup keys are not supported")
      fieldNames(key.head)
    }
    val cache = config.lookupCacheMode match {
      // A TTL is set only when it is finite; otherwise cached rows leave only through the size
      // limit.
      case PartialCaching(maxRows, ttl) => Some(DefaultLookupCache.newBuilder().maximumSize(maxRows)
        .cacheMissingKey(!config.lookupCacheSkipMissingKey)
        .pipe(builder => if (ttl.isFinite) builder.expireAfterWrite(ttl.asJava) else builder).build())
      case _ => None
    }
    config.lookupCacheMode match {
      // Full caching is matched first, so it wins over any scale factor or batch size; the `cache`
      // built above is None in this case.
      case _: FullCaching => LookupFunctionProvider.of(new CnchLookupFunction.Sync(config, fieldNames, fieldTypes, keyNames))
      case _ if config.lookupAsyncScaleFactor > 1 =>
        val function =
          if (config.lookupMaxBatchSize > 1) new CnchLookupFunction.AsyncBatch(config, fieldNames, fieldTypes, keyNames)
          else new CnchLookupFunction.Async(config, fieldNames, fieldTypes, keyNames)
        // With a partial cache the function is wrapped in Flink's caching provider; without one it
        // runs uncached.
        cache.fold[LookupRuntimeProvider](AsyncLookupFunctionProvider.of(function))(PartialCachingAsyncLookupProvider.of(function, _))
      // A scale factor of 1 or less falls back to the sync lookup, cached in the same way.
      case _ =>
        val function = new CnchLookupFunction.Sync(config, fieldNames, fieldTypes, keyNames)
        cache.fold[LookupRuntimeProvider](LookupFunctionProvider.of(function))(PartialCachingLookupProvider.of(function, _))
    }
  }

  override def getChangelogMode: ChangelogMode = ChangelogMode.insertOnly()

  override def getScanRuntimeProvider(context: ScanTableSource.ScanContext): ScanTableSource.ScanRuntimeProvider =
    SourceProvider.of(new CnchScanSource(config, fieldNames, fieldTypes))

  override def copy(): DynamicTableSource = new CnchTableSource(schema, config)

  override def asSummaryString(): String = s"CNCH table source (${config.database}.${config.tableName})"
}
