/*
 * Turns a parsed CREATE TABLE statement into ByteHouse CREATE TABLE IF NOT EXISTS statements. The
 * companion's `from` gathers column definitions and primary keys from the JSqlParser tree, forces
 * key columns to NOT NULL, and then builds one clause for CDW or a local plus distributed pair for
 * CE. Each clause chooses its ORDER BY and UNIQUE KEY settings from its implicit engine type and
 * hands rendering to sqlCreateTableIfNotExists.
 */
package com.bytedance.bytehouse.sql

import com.bytedance.bytehouse.commons.{net => _, _}
import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils._
import com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils._
import com.bytedance.bytehouse.table.TableSchema.BasicTableSchema
import net.sf.jsqlparser.statement.create.table.CreateTable
import scala.collection.JavaConverters._

case class CreateTableClause(
  db: String,
  table: String,
  primaryKeys: Seq[String],
  columns: Seq[(String, String)],
  clusterName: Option[String] = None,
)(implicit engineType: TableEngineType) {
  val tableSchema = BasicTableSchema(columns)

  def constructByteHouseSql: String = {
    val clauseSettings = engineType match {
      case TableEngineTypes.DistributedTable(_ /*cluster*/, _ /*db*/, _ /*tbl*/, _ /*shardingKey*/) =>
        // Distributed tables take no ORDER BY clause
        CreateTableClauseSettings.default.copy(orderBy = OrderByClauseSetting.NilWithoutDefault)
      case _ =>
        // Non-distributed engines use the primary keys, back-quoted where not already, as both the
        // ORDER BY and the UNIQUE KEY columns.
        CreateTableClauseSettings(
          orderBy = OrderByClauseSetting(primaryKeys.map(_.backQuotedIfNot)),
          uniqueKey = UniqueKeyClauseSetting(primaryKeys.map(_.backQuotedIfNot)),
        )
    }
    sqlCreateTableIfNotExists(db, table, tableSchema, clusterName, clauseSettings)
  }
}

object CreateTableClause {
  def from(createExpr: CreateTable, db: String, table: String, clusterName: Option[String])
    (implicit bhType: ByteHouseType, dataTypeAdapter: DataTypeAdapter[String, String]): Seq[CreateTableClause] = {
    import net.sf.jsqlparser.statement.create.table._
    import com.bytedance.bytehouse.sql.JSqlUtils._

    val columnDefinitions = createExpr.getColumnDefinitions.asScala
    val colMetadataSeq = columnDefinitions.map(getColMetadataWithKeys)
    val indexes: Seq[Index] = Option(createExpr.getIndexes.asScala).getOrElse(Seq.empty) // might be null
    // Keys come back without backquotes, so later name checks compare against unquoted names.
    val primaryKeys = getPrimaryKeys(colMetadataSeq, indexes)
    val allPrimaryKeysSet = primaryKeys.toSet

    // Each pair holds the column name and its rendered definition, after primary-key columns have
    // lost nullability.
    val columns = colMetadataSeq.map({ case ColumnMetadataWithKeys(colName, colDef, _) =>
      (colName, adjustColumnDefinition(colName, colDef, allPrimaryKeysSet).toString)
    })

    bhType match {
      case ByteHouseType.CDW =>
        Seq(CreateTableClause(db, table, primaryKeys, columns)(TableEngineTypes.CnchMergeTree))
      case ByteHouseType.CE =>
        require(clusterName.isDefined, "ClusterName must be defined for ByteHouse CE")
        // For example, table "events" yields the local table "events_local"; the distributed table
        // keeps the original name and points at that local table through clusterName.get, which
        // the require above guards.
        val localTable = s"${table}_local"
        Seq(
          CreateTableClause( // local table
            db,
            localTable,
            primaryKeys,
            columns,
            clusterName,
          )(TableEngineTypes.HaUniqueMergeTree(db, localTable)),
          CreateTableClause( // distributed table
            db,
            table,
            primaryKeys,
            columns,
            clusterName,
          )(TableEngineTypes.DistributedTable(clusterName.get, db, localTable))
        )
    }
  }

  private def getPrimaryKeys(
    colMetadata: Seq[JSqlUtils.ColumnMetadataWithKeys],
    indexes: Seq[net.sf.jsqlparser.statement.create.table.Index]
  ): Seq[String] = {
    import KeyConstraints._

    val columnPrimaryKey = {
      val keys = colMetadata
        .filter(_.keys.isPrimaryKey)
        .map(_.colName)
      // require throws IllegalArgumentException when more than one column carries an inline
      // PRIMARY KEY.
      require(
        keys.length <= 1,
        "SQL Parser should have prevented multiple PRIMARY KEY inline"
      )
      keys.headOption.toSeq
    }

    val tablePrimaryKey = {
      val keys = indexes
        .filter(_.getType.equals(PrimaryKey))
        .map(_.getColumnsNames.asScala)
      require(
        keys.length <= 1,
        "SQL Parser should have prevented multiple PRIMARY KEY on table"
      )
      // flatten turns the optional column list into plain names, and gives an empty Seq when there
      // is no table-level key.
      keys.headOption.toSeq.flatten
    }

    (columnPrimaryKey ++ tablePrimaryKey).map(_.removeBackQuotesIfExists)
  }

  private def adjustColumnDefinition(
    colName: String,
    colDef: ColumnDefinition,
    primaryKeys: Set[String]
  ): ColumnDefinition = {
    // Both the raw and the unquoted name are tested because the key set holds unquoted names,
    // while colName may keep its backquotes, as "`id`" against key "id".
    if (!primaryKeys.contains(colName) && !primaryKeys.contains(colName.removeBackQuotesIfExists)) {
      colDef
    } else {
      // if the column is primary key, then it must be NOT NULL
      colDef.copy(nullable = false)
    }
  }
}
