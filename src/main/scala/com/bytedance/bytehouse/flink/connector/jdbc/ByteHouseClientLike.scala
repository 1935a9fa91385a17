/*
 * Gives ByteHouse tables a client API built on a few abstract JDBC hooks: table and schema lookup,
 * column-filtered selects, column DDL, Flink row construction and bulk insertion. Schema helpers
 * start from retrieveTableSchema and turn its column names and ClickHouse type strings into Java
 * maps, a Flink ResolvedSchema or a RowType. Select overloads fill in defaults and end in the
 * abstract select with a per-row converter. Row building and inserts go through a
 * RowDataConstructor and flush handler that ClientCache keeps per table. Those caches live until
 * close, which shuts the query executable and then clears them.
 */
package com.bytedance.bytehouse.flink.connector.jdbc

import java.sql.ResultSet
import java.util

import com.bytedance.bytehouse.clickhouse.sql.ColumnPosition
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.Preconditions
import com.bytedance.bytehouse.commons.Using
import com.bytedance.bytehouse.flink.connector.jdbc.ClientCache.QualifiedColumnNameList
import com.bytedance.bytehouse.flink.table.RowTypeUtils
import com.bytedance.bytehouse.flink.table.catalog.{ClickHouseToFlinkTableDataTypeAdapter, FlinkToClickHouseDataTypeAdapter}
import com.bytedance.bytehouse.flink.table.data.{RichRowData, RowDataConstructor}
import com.bytedance.bytehouse.jdbc.JdbcConnectionOctopus
import com.bytedance.bytehouse.jdbc.ResultSetUtils._
import com.bytedance.bytehouse.table.TableSchema.{BasicTableSchema, BasicTableSchemaOps}
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.data.{GenericRowData, RowData}
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.RowType
import org.apache.flink.types.RowKind

import scala.collection.JavaConverters._

/**
 * Common client operations on ByteHouse tables over JDBC.
 */
trait ByteHouseClientLike
  extends JdbcQueryExecutable
    with ClientCache
    with AutoCloseable
    with Serializable {

  /**
   * Both steps run while holding this object's lock, so two concurrent close calls cannot
   * interleave their teardown of the executable and caches.
   */
  override def close(): Unit = this.synchronized {
    closeQueryExecutable()
    clearCaches()
  }

  /**
   * Returns the cache id, which is used as the client id.
   */
  final def clientId: String = cacheId

  // ================================ Table Retrieving ================================

  def getAllDatabases(): util.Collection[String]

  def retrieveTableNames(dbName: String): util.Collection[String]

  /**
   * Reads partition metadata from the system.parts table through the generic select, with database
   * and table as a quoted filter. Each result row becomes a HashMap keyed by the five listed
   * columns, one map per part row.
   */
  def retrievePartitions(dbName: String, tableName: String): util.Collection[util.HashMap[String, AnyRef]] =
    select(
      "system",
      "parts",
      Array("partition", "partition_id", "name", "active", "rows"),
      Option(s"database = ${quoteStringLiteral(dbName)} and table = ${quoteStringLiteral(tableName)}"),
      None,
      _.toHashMap
    )

  /**
   * Backslashes are doubled before quotes are escaped; in the other order the backslash added
   * before a quote would itself be doubled. Example: O'Re\x becomes 'O\'Re\\x'.
   */
  private def quoteStringLiteral(value: String): String =
    "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'"

  def retrievePrimaryKey(dbName: String, tableName: String): util.Collection[String] = ???

  def retrievePartitionKey(dbName: String, tableName: String): util.Collection[String] = ???

  def retrieveSortingKey(dbName: String, tableName: String): util.Collection[String] = ???

  def retrieveShardsNum(clusterName: String): Int = ???

  def retrieveShardingKey(dbName: String, tableName: String): util.Collection[String] = ???

  def retrieveUniqueKey(dbName: String, tableName: String): util.Collection[String] = ???

  // ================================ Table Retrieving ================================

  // ================================ Table Manipulating ================================

  /**
   * Drops the table in the ByteHouse.
   */
  def dropTable(dbName: String, tableName: String): Boolean

  /**
   * Drops the table if exists in the ByteHouse.
   */
  def dropTableIfExists(dbName: String, tableName: String): Boolean

  /**
   * Truncates the table in the ByteHouse.
   */
  def truncateTable(dbName: String, tableName: String): Boolean

  def retrieveTableDdl(dbName: String, tableName: String): String

  // ================================ Table Manipulating ================================

  // ================================ Table Retrieving ================================

  def retrieveTableColumnNames(dbName: String, tableName: String): util.Collection[String]

  /**
   * The schema views below all build on this method's result and call it again on each use.
   * Entries pair a column name with its ClickHouse type string.
   */
  def retrieveTableSchema(dbName: String, tableName: String): BasicTableSchema

  /**
   * The Java map view keeps no promise about column order; use the ordered variant when position
   * matters.
   */
  final def retrieveUnorderedTableSchema(dbName: String, tableName: String): util.Map[String, String] =
    retrieveTableSchema(dbName, tableName).asJava

  final def retrieveOrderedTableSchema(dbName: String, tableName: String): util.LinkedHashMap[String, String] =
    // Columns are copied in the schema's iteration order, so the LinkedHashMap keeps that order.
    // tap returns the filled map.
    new util.LinkedHashMap[String, String]().tap { columns =>
      for ((colName, colType) <- retrieveTableSchema(dbName, tableName)) {
        columns.put(colName, colType)
      }
    }

  /**
   * Names and types are paired by index. Each ClickHouse type string is turned into a Flink
   * DataType, and every column becomes a physical column.
   */
  final def retrieveTableResolvedSchema(dbName: String, tableName: String): ResolvedSchema = {
    val schema = retrieveTableSchema(dbName, tableName)
    ResolvedSchema.physical(
      schema.columnNames.toArray,
      schema.columnTypes.map(ClickHouseToFlinkTableDataTypeAdapter.adapt).toArray
    )
  }

  /**
   * Same as the full variant, but the schema is first narrowed to columnNamesIncluded by
   * filterByColumnNames.
   */
  final def retrieveTableResolvedSchema(dbName: String, tableName: String, columnNamesIncluded: Array[String]): ResolvedSchema = {
    val schema = retrieveTableSchema(dbName, tableName).filterByColumnNames(columnNamesIncluded)
    ResolvedSchema.physical(
      schema.columnNames.toArray,
      schema.columnTypes.map(ClickHouseToFlinkTableDataTypeAdapter.adapt).toArray
    )
  }

  /**
   * Hook for ClientCache: it unpacks the qualified list into database, table and column names and
   * builds the filtered schema.
   */
  final override protected def retrieveTableResolvedSchema(qualifiedColumnNames: QualifiedColumnNameList): ResolvedSchema =
    retrieveTableResolvedSchema(
      qualifiedColumnNames.dbTable.dbName,
      qualifiedColumnNames.dbTable.tableName,
      qualifiedColumnNames.colNames
    )

  /**
   * The resolved schema of every column is piped into RowTypeUtils.rowTypeOf to give the Flink row
   * type.
   */
  final def retrieveTableRowType(dbName: String, tableName: String): RowType =
    retrieveTableResolvedSchema(dbName, tableName) |> RowTypeUtils.rowTypeOf

  // ================================ Table Retrieving ================================

  // ================================ Row-oriented API ================================

  final def selectAll(dbName: String, tableName: String): util.Collection[util.HashMap[String, AnyRef]] =
    // Neither a filter nor query settings are applied.
    selectAll(dbName, tableName, None, None)

  final def selectAll(dbName: String, tableName: String, filterCondition: String): util.Collection[util.HashMap[String, AnyRef]] =
    // Option turns a null filter into None, so passing null is the same as passing no filter.
    selectAll(dbName, tableName, Option(filterCondition), None)

  final def selectAll(dbName: String, tableName: String, filterCondition: String, querySettings: String): util.Collection[util.HashMap[String, AnyRef]] =
    selectAll(dbName, tableName, Option(filterCondition), Option(querySettings))

  final def selectAll(
      dbName: String,
      tableName: String,
      filterCondition: Option[String],
      querySettings: Option[String]
  ): util.Collection[util.HashMap[String, AnyRef]] =
    // The all-columns variants pass an empty column array to select; how it is read is up to the
    // select implementation.
    select(dbName, tableName, Array.empty[String], filterCondition, querySettings)

  final def selectAllRowData(
      dbName: String,
      tableName: String
  ): util.Collection[RowData] =
    selectAllRowData(dbName, tableName, None, None)

  final def selectAllRowData(
      dbName: String,
      tableName: String,
      filterCondition: String
  ): util.Collection[RowData] =
    selectAllRowData(dbName, tableName, Option(filterCondition), None)

  final def selectAllRowData(
      dbName: String,
      tableName: String,
      filterCondition: String,
      querySettings: String
  ): util.Collection[RowData] =
    selectAllRowData(dbName, tableName, Option(filterCondition), Option(querySettings))

  final def selectAllRowData(
      dbName: String,
      tableName: String,
      filterCondition: Option[String],
      querySettings: Option[String]
  ): util.Collection[RowData] =
    // Same empty-array convention as selectAll, but each row is built as Flink RowData.
    selectRowData(dbName, tableName, Array.empty[String], filterCondition, querySettings)

  final def select(
      dbName: String,
      tableName: String,
      columnNamesIncluded: Array[String]
  ): util.Collection[util.HashMap[String, AnyRef]] =
    select(dbName, tableName, columnNamesIncluded, None, None)

  final def select(
      dbName: String,
      tableName: String,
      columnNamesIncluded: Array[String],
      filterCondition: String
  ): util.Collection[util.HashMap[String, AnyRef]] =
    select(dbName, tableName, columnNamesIncluded, Option(filterCondition), None)

  final def select(
      dbName: String,
      tableName: String,
      columnNamesIncluded: Array[String],
      filterCondition: String,
      querySettings: String
  ): util.Collection[util.HashMap[String, AnyRef]] =
    select(dbName, tableName, columnNamesIncluded, Option(filterCondition), Option(querySettings))

  final def select(
      dbName: String,
      tableName: String,
      columnNamesIncluded: Array[String],
      filterCondition: Option[String],
      querySettings: Option[String]
  ): util.Collection[util.HashMap[String, AnyRef]] =
    // Each result row is turned into a HashMap by the ResultSetUtils toHashMap extension.
    select(dbName, tableName, columnNamesIncluded, filterCondition, querySettings, _.toHashMap)

  final def selectRowData(
      dbName: String,
      tableName: String,
      columnNamesIncluded: Array[String]
  ): util.Collection[RowData] =
    selectRowData(dbName, tableName, columnNamesIncluded, None, None)

  final def selectRowData(
      dbName: String,
      tableName: String,
      columnNamesIncluded: Array[String],
      filterCondition: String
  ): util.Collection[RowData] =
    selectRowData(dbName, tableName, columnNamesIncluded, Option(filterCondition), None)

  final def selectRowData(
      dbName: String,
      tableName: String,
      columnNamesIncluded: Array[String],
      filterCondition: String,
      querySettings: String
  ): util.Collection[RowData] =
    selectRowData(dbName, tableName, columnNamesIncluded, Option(filterCondition), Option(querySettings))

  final def selectRowData(
      dbName: String,
      tableName: String,
      columnNamesIncluded: Array[String],
      filterCondition: Option[String],
      querySettings: Option[String]
  ): util.Collection[RowData] = {
    // The constructor is looked up once, keyed on the table and the selected columns, and reused
    // for every row, so the RowData fields line up with the requested columns. Each row is built
    // by constructInsert.
    val cachedRowDataConstructor = getCachedRowDataConstructor(dbName, tableName, columnNamesIncluded)
    select[RowData](dbName, tableName, columnNamesIncluded, filterCondition, querySettings,
      rs => cachedRowDataConstructor.constructInsert(rs))
  }

  /**
   * Every select and selectRowData overload ends here; convertResult is applied to the ResultSet
   * once per result row to give one element of the returned collection.
   */
  def select[T](
      dbName: String,
      tableName: String,
      columnNamesIncluded: Array[String],
      filterCondition: Option[String],
      querySettings: Option[String],
      convertResult: ResultSet => T
  ): util.Collection[T]

  // ================================ Row-oriented API ================================

  // ================================ Schema Modification ================================

  def addColumn(dbName: String, tableName: String,
                bhColName: String, bhColType: String, position: ColumnPosition): Boolean

  /**
   * The Flink type is turned into a ClickHouse type string; checkNotNull rejects a null type
   * before the adapter sees it.
   */
  final def addColumn(dbName: String,
                      tableName: String,
                      bhColName: String,
                      flinkColType: DataType,
                      position: ColumnPosition): Boolean =
    addColumn(dbName, tableName, bhColName,
      FlinkToClickHouseDataTypeAdapter.adapt(Preconditions.checkNotNull(flinkColType)),
      position)

  final def addColumn(dbName: String, tableName: String,
                      bhColName: String, bhColType: String): Boolean =
    // Without a position the column is added with ColumnPosition.Unspecified.
    addColumn(dbName, tableName, bhColName, bhColType, ColumnPosition.Unspecified)

  final def addColumn(dbName: String, tableName: String,
                      bhColName: String, flinkColType: DataType): Boolean =
    // Goes through the four-argument string overload, so it also ends up with
    // ColumnPosition.Unspecified.
    addColumn(dbName, tableName, bhColName,
      FlinkToClickHouseDataTypeAdapter.adapt(Preconditions.checkNotNull(flinkColType)))

  def dropColumnIfExists(dbName: String, tableName: String, bhColName: String): Boolean

  def renameColumn(dbName: String, tableName: String, oldColName: String, newColName: String): Boolean

  def modifyColumn(dbName: String, tableName: String, bhColName: String,
                   bhColDef: String, position: ColumnPosition): Boolean

  final def modifyColumn(dbName: String, tableName: String, bhColName: String,
                         flinkColType: DataType, position: ColumnPosition): Boolean =
    // The Flink type is turned into a ClickHouse type string and passed as the column definition.
    modifyColumn(dbName, tableName, bhColName,
      FlinkToClickHouseDataTypeAdapter.adapt(Preconditions.checkNotNull(flinkColType)),
      position)

  final def modifyColumn(dbName: String, tableName: String,
                         bhColName: String, bhColDef: String): Boolean =
    // Without a position the column is modified with ColumnPosition.Unspecified.
    modifyColumn(dbName, tableName, bhColName, bhColDef, ColumnPosition.Unspecified)

  final def modifyColumn(dbName: String, tableName: String,
                         bhColName: String, flinkColType: DataType): Boolean =
    // Goes through the four-argument string overload, so the position is
    // ColumnPosition.Unspecified.
    modifyColumn(dbName, tableName, bhColName,
      FlinkToClickHouseDataTypeAdapter.adapt(Preconditions.checkNotNull(flinkColType)))

  // ================================ Schema Modification ================================

  // ================================ Row Data Constructing ================================

  final def constructRichRowData(rowKind: RowKind, dbName: String, tableName: String, row: Array[Any]): RichRowData =
    // The row is wrapped with its database and table names, which insertRichRowData later groups
    // on. Values are positional, so no update columns are recorded.
    new RichRowData(dbName, tableName, constructRowData(rowKind, dbName, tableName, row))

  final def constructRichRowData(rowKind: RowKind, dbName: String, tableName: String, row: util.Map[String, AnyRef]): RichRowData =
    // The map's key set is recorded as the update columns. Example: a map with keys id and name
    // gives update columns {id, name}.
    new RichRowData(dbName, tableName, constructRowData(rowKind, dbName, tableName, row)).tap { richRowData =>
      richRowData.setUpdateColumns(row.keySet())
    }

  final def constructRichRowData(rowKind: RowKind, dbName: String, tableName: String, row: Iterable[(String, Any)]): RichRowData =
    new RichRowData(dbName, tableName, constructRowData(rowKind, dbName, tableName, row)).tap { richRowData =>
      // The first elements of the pairs are the update columns; toSet folds a repeated name into
      // one entry.
      richRowData.setUpdateColumns(row.map(_._1).toSet)
    }

  final def constructRichRowDataFromDebeziumJson(dbName: String, tableName: String, json: String): Array[RichRowData] =
    // One Debezium JSON string can give several rows, and each is wrapped with the same database
    // and table.
    constructRowDataFromDebeziumJson(dbName, tableName, json).map(new RichRowData(dbName, tableName, _))

  final def constructRichRowDataFromCanalJson(dbName: String, tableName: String, json: String): Array[RichRowData] =
    constructRowDataFromCanalJson(dbName, tableName, json).map(new RichRowData(dbName, tableName, _))

  final def constructRowData(rowKind: RowKind, dbName: String, tableName: String, row: Array[Any]): GenericRowData =
    // The constructRowData variants use the constructor cached for the whole table with no column
    // list, unlike selectRowData.
    getCachedRowDataConstructor(dbName, tableName).construct(rowKind, row)

  final def constructRowData(rowKind: RowKind, dbName: String, tableName: String, row: util.Map[String, AnyRef]): GenericRowData =
    getCachedRowDataConstructor(dbName, tableName).construct(rowKind, row)

  final def constructRowData(rowKind: RowKind, dbName: String, tableName: String, row: Iterable[(String, Any)]): GenericRowData =
    getCachedRowDataConstructor(dbName, tableName).construct(rowKind, row)

  final def constructRowDataFromDebeziumJson(dbName: String, tableName: String, json: String): Array[GenericRowData] =
    getCachedRowDataConstructor(dbName, tableName).constructFromDebeziumJson(json)

  final def constructRowDataFromCanalJson(dbName: String, tableName: String, json: String): Array[GenericRowData] =
    getCachedRowDataConstructor(dbName, tableName).constructFromCanalJson(json)

  // ================================ Row Data Constructing ================================

  // ================================ Data Insertion ================================

  /**
   * Inserts data specified by a two-dimensional array into the table.
   *
   * @param dbName the database name
   * @param tableName the table name
   * @param rows the data to be inserted, with element array as column values
   */
  final def insertArrayData(dbName: String, tableName: String, rows: util.Collection[Array[AnyRef]]): Unit =
    // asScala gives a Scala view of the Java collection, so the shared insertData path can take
    // it.
    insertData(dbName, tableName, rows.asScala)(_.constructInsert(_))

  final def insertArrayData(dbName: String, tableName: String, rows: Iterable[Array[Any]]): Unit =
    insertData(dbName, tableName, rows)(_.constructInsert(_))

  final def insertMapData(dbName: String, tableName: String, rows: util.Collection[_ <: util.Map[String, AnyRef]]): Unit =
    // The explicit type argument fixes T as util.Map, since the collection's element type is only
    // a wildcard subtype of it.
    insertData[util.Map[String, AnyRef]](dbName, tableName, rows.asScala)(_.constructInsert(_))

  final def insertMapData(dbName: String, tableName: String, rows: Iterable[Iterable[(String, Any)]]): Unit =
    insertData(dbName, tableName, rows)(_.constructInsert(_))

  final def insertData[T](dbName: String, tableName: String, rows: Iterable[T])
                         (toRowData: (RowDataConstructor, T) => RowData): Unit = {
    // One constructor lookup serves every row of the call.
    val rowDataConstructor = getCachedRowDataConstructor(dbName, tableName)
    // toRowData is applied to each input row, and the results go to insertRowData as one batch.
    insertRowData(dbName, tableName, rows.map(toRowData(rowDataConstructor, _)))
  }

  final def insertDebeziumJson(dbName: String, tableName: String, rows: util.Collection[String]): Unit =
    insertCdcJson(dbName, tableName, rows.asScala)(_.constructFromDebeziumJson(_))

  final def insertDebeziumJson(dbName: String, tableName: String, rows: Iterable[String]): Unit =
    insertCdcJson(dbName, tableName, rows)(_.constructFromDebeziumJson(_))

  final def insertCanalJson(dbName: String, tableName: String, rows: util.Collection[String]): Unit =
    insertCdcJson(dbName, tableName, rows.asScala)(_.constructFromCanalJson(_))

  final def insertCanalJson(dbName: String, tableName: String, rows: Iterable[String]): Unit =
    insertCdcJson(dbName, tableName, rows)(_.constructFromCanalJson(_))

  final def insertCdcJson(dbName: String, tableName: String, rows: Iterable[String])
                         (toRowData: (RowDataConstructor, String) => Array[_ <: RowData]): Unit = {
    val rowDataConstructor = getCachedRowDataConstructor(dbName, tableName)
    // Each JSON string may give zero or more rows; foldLeft joins them in input order. Example:
    // two strings giving 2 and 1 rows give a batch of 3, first string's rows first.
    insertRowData(dbName, tableName, rows.foldLeft(Nil: Seq[RowData])(_ ++ toRowData(rowDataConstructor, _)))
  }

  final def insertRowData(dbName: String, tableName: String, rows: util.Collection[_ <: RowData]): Unit =
    insertRowData(dbName, tableName, rows.asScala)

  final def insertRowData(dbName: String, tableName: String, rows: Iterable[_ <: RowData]): Unit =
    // Every insert path ends here: the rows go to the flush handler cached for this database and
    // table.
    getCachedFlushHandler(dbName, tableName).flushRows(rows, true)

  final def insertRichRowData(rows: util.Collection[RichRowData]): Unit =
    insertRichRowData(rows.asScala)

  /**
   * Inserts the rows into the table, which may span different databases and tables.
   *
   * Data Definition Language (DDL) will be skipped.
   *
   * If Data Manipulation Language (DML), data wil be inserted.
   */
  final def insertRichRowData(rows: Iterable[RichRowData]): Unit =
    // DDL rows are dropped and the rest are grouped by database and table, with one insertRowData
    // call per table. groupBy returns a Map, so tables are not written in input order, but each
    // table's rows keep their relative order.
    rows.filterNot(_.isDdl).groupBy(row => (row.database, row.tableName)).foreach {
      case ((dbName, tableName), rowsByTable) => insertRowData(dbName, tableName, rowsByTable)
    }

  // ================================ Data Insertion ================================

  final def existsTable(dbName: String, tableName: String): Boolean =
    // The database name chooses which connection to use. Catalog and schema are passed as null,
    // so the rows are narrowed here: drivers give the database as TABLE_CAT or TABLE_SCHEM.
    getJdbcConnection(dbName).op {
      // The first block given to op does nothing; the metadata lookup is in the second block,
      // which gets the connection by calling its argument.
      _ => ()
    } {
      // Per JDBC, the table name argument of getTables is a pattern, so '_' and '%' in it act as
      // wildcards. The result is true only for a TABLE row of exactly this name.
      _().getMetaData.getTables(
        None.orNull, None.orNull, tableName, Array("TABLE")
      ).pipe(Using.resource(_)(_.parsedBy(ValueStringParsers.Row[String](Seq("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME")))))
        .exists { case Array(catalog, schema, name) => name == tableName && (catalog == dbName || schema == dbName) }
    }

  // ================================ Internal APIs ================================

  protected def getJdbcConnection(dbName: String): JdbcConnectionOctopus[_]

  protected def getJdbcConnection(dbName: String, tableName: String): JdbcConnectionOctopus[_]

  // ================================ Internal APIs ================================
}
