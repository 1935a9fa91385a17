package com.bytedance.bytehouse.clickhouse

import com.bytedance.bytehouse.clickhouse.ClickHouseTable.ClickHouseTableType
import com.bytedance.bytehouse.cnch.CnchTableDdlInfo
import com.bytedance.bytehouse.commons._
import com.bytedance.bytehouse.table.TableSchema.BasicTableSchema

/** A table's keys, DDL and columns as the server describes them. */
final case class ClickHouseTable(
  dbName: String,
  tableName: String,
  partitionKey: String,
  sortingKey: String,
  primaryKey: String,
  samplingKey: String,
  uniqueKey: String,
  ddl: String,
  uuid: Option[String],
  schema: BasicTableSchema,
  tableType: ClickHouseTableType,
)

object ClickHouseTable {

  sealed trait ClickHouseTableType extends Product with Serializable

  /** A table whose keys system.tables lists. */
  case object CeTableType extends ClickHouseTableType

  /** A table known by its DDL alone: the keys not given are read from the DDL. */
  case object CnchTableType extends ClickHouseTableType

  /** The unique key, when not given, is read from the DDL for either type. */
  def fromSystemTableQuery(
    dbName: String,
    tableName: String,
    partitionKey: String,
    sortingKey: String,
    primaryKey: String,
    samplingKey: String,
    uniqueKey: String,
    ddl: String,
    uuid: Option[String],
    schema: BasicTableSchema,
    tableType: ClickHouseTableType,
  ): ClickHouseTable = {
    lazy val ddlInfo = new CnchTableDdlInfo(ddl)
    def givenOrFromDdl(given: String, fromDdl: => String): String =
      if (given.nonBlank || tableType != CnchTableType) given else fromDdl

    ClickHouseTable(
      dbName,
      tableName,
      givenOrFromDdl(partitionKey, ddlInfo.exprPartitionBy),
      givenOrFromDdl(sortingKey, ddlInfo.exprOrderBy),
      givenOrFromDdl(primaryKey, ddlInfo.exprPrimaryKey),
      samplingKey,
      if (uniqueKey.nonBlank) uniqueKey else ClickHouseSqlUtils.captureUniqueKey(ddl),
      ddl,
      uuid,
      schema,
      tableType,
    )
  }
}
