package com.bytedance.bytehouse.flink.connector.cnch

import scala.collection.JavaConverters._

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseTableCache
import com.bytedance.bytehouse.table.QualifiedTableName
import com.bytedance.bytehouse.table.TableSchema.BasicTableSchema

/**
 * Reads the tables through the client of `config`, whose connection settings it uses; evicting a
 * table also drops what that client keeps of it.
 */
final class CnchTableCache(config: CnchConfig) extends ClickHouseTableCache {

  override protected def retrieveSchema(table: QualifiedTableName): BasicTableSchema =
    config.bhCli.retrieveTableSchema(table.dbName, table.tableName)

  override protected def retrieveUniqueKeys(table: QualifiedTableName): Seq[String] =
    config.bhCli.retrieveUniqueKey(table.dbName, table.tableName).asScala.toVector

  override def evict(table: QualifiedTableName): Unit = {
    super.evict(table)
    config.bhCli.invalidateTableCaches(table.dbName, table.tableName)
  }
}
