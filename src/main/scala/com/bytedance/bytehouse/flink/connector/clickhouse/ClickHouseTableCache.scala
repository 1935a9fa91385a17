package com.bytedance.bytehouse.flink.connector.clickhouse

import java.util.concurrent.ConcurrentHashMap

import com.bytedance.bytehouse.table.QualifiedTableName
import com.bytedance.bytehouse.table.TableSchema.BasicTableSchema

/**
 * What a sink of many tables reads of each table to write to it: its schema and unique keys, read
 * from the server on first use and kept until the table is evicted, so that a table whose DDL has
 * changed is read again.
 */
abstract class ClickHouseTableCache extends Serializable {

  @transient private lazy val tables = new ConcurrentHashMap[QualifiedTableName, (BasicTableSchema, Seq[String])]()

  protected def retrieveSchema(table: QualifiedTableName): BasicTableSchema

  protected def retrieveUniqueKeys(table: QualifiedTableName): Seq[String]

  private def entry(table: QualifiedTableName): (BasicTableSchema, Seq[String]) =
    tables.computeIfAbsent(table, t => (retrieveSchema(t), retrieveUniqueKeys(t)))

  final def getSchema(table: QualifiedTableName): BasicTableSchema = entry(table)._1

  /** The table's unique key columns; none for a table without a unique key. */
  final def getUniqueKeys(table: QualifiedTableName): Seq[String] = entry(table)._2

  def evict(table: QualifiedTableName): Unit = tables.remove(table)
}
