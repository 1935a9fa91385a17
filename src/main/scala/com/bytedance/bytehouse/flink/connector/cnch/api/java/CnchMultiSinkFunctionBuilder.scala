/*
 * Builders that assemble a CnchMultiSinkFunction for writing records to several tables. MultiTable
 * holds a base config, a per-table config map, a table cache, a cleanup interval and a record
 * serializer, and passes all five to the sink when built. Its copy makes a new builder with a
 * fresh CnchTableCache for the new config. MultiRowDataTable fixes the record type to RowData with
 * the trivial serializer, and the Java Duration constructors start from a placeholder config and
 * an empty map.
 */
package com.bytedance.bytehouse.flink.connector.cnch.api.java

import java.time.{Duration => JavaDuration}

import scala.concurrent.duration.Duration

import com.bytedance.bytehouse.commons._
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseTableCache
import com.bytedance.bytehouse.flink.connector.clickhouse.AbstractClickHouseMultiSinkFunction.{RecordSerializer, TrivialRowDataRecordSerializer}
import com.bytedance.bytehouse.flink.connector.cnch.{CnchConfig, CnchMultiSinkFunction, CnchTableCache}
import com.bytedance.bytehouse.table.QualifiedTableName

import org.apache.flink.table.data.RowData

object CnchMultiSinkFunctionBuilder {
  /**
   * Placeholder config shared by the Java-facing constructors, which also build their table cache
   * from it.
   */
  val baseCnchConfig = new CnchConfig("<dummy>", "<dummy>")
  val emptyTableConfigMap = Map.empty[QualifiedTableName, CnchConfig]

  final class MultiRowDataTable(config: CnchConfig,
                                tableConfigMap: Map[QualifiedTableName, CnchConfig] = emptyTableConfigMap,
                                tableCache: ClickHouseTableCache,
                                cleanupInterval: Duration)
    extends MultiTable[RowData](config, tableConfigMap, tableCache, cleanupInterval, TrivialRowDataRecordSerializer) {

    /**
     * Converts the Java Duration to a Scala Duration for the primary constructor.
     */
    def this(cleanupInterval: JavaDuration) =
      this(
        baseCnchConfig,
        emptyTableConfigMap,
        new CnchTableCache(baseCnchConfig),
        cleanupInterval.asScala
      )
  }

  class MultiTable[IN](override protected val config: CnchConfig,
                       override protected val tableConfigMap: Map[QualifiedTableName, CnchConfig],
                       tableCache: ClickHouseTableCache,
                       cleanupInterval: Duration,
                       serializer: RecordSerializer[IN])
    extends CnchMultiSinkFunctionBuilderLike[IN] {

    def this(cleanupInterval: JavaDuration,
             serializer: RecordSerializer[IN]) =
      this(
        baseCnchConfig,
        emptyTableConfigMap,
        new CnchTableCache(baseCnchConfig),
        cleanupInterval.asScala,
        serializer
      )

    override protected def copy(config: CnchConfig,
                                tableConfigMap: Map[QualifiedTableName, CnchConfig]): MultiTable[IN] =
      // Builds a new CnchTableCache from the new config instead of reusing tableCache, so the
      // cache matches the updated config.
      new MultiTable[IN](config, tableConfigMap, new CnchTableCache(config), cleanupInterval, serializer)

    override protected def buildSinkFunction(): CnchMultiSinkFunction[IN] =
      // Passes the stored tableCache, so a builder made with the primary constructor keeps the
      // cache its caller supplied.
      new CnchMultiSinkFunction[IN](config, tableConfigMap, tableCache, cleanupInterval, serializer)
  }
}
