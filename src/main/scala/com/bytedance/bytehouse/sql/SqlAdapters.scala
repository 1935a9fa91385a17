package com.bytedance.bytehouse.sql

import com.bytedance.bytehouse.commons.{net => _, _}
import com.bytedance.bytehouse.table.QualifiedTableName
import net.sf.jsqlparser.schema.Table
import net.sf.jsqlparser.statement.Statement
import net.sf.jsqlparser.statement.alter.{Alter, RenameTableStatement}
import net.sf.jsqlparser.statement.create.table.CreateTable
import net.sf.jsqlparser.statement.drop.Drop
import net.sf.jsqlparser.statement.truncate.Truncate

import scala.collection.JavaConverters._

/**
  * An Adapter of a SQL Command configured for Cluster and ByteHouse Environment Variants
  *
  * @param clusterName optional clusterName
  * @param bhType  ByteHouse environment variant whether CDW_ENV Only or Non-CDW_ENV
  * @tparam T type of the parsed SQL statement
  */
abstract class SqlAdapter[T <: Statement](val stmt: T, val dbName: String, val tableName: String, val clusterName: Option[String])
                                         (implicit bhType: ByteHouseType) extends Product with Serializable {
  // ByteHouse Community Edition requires appending ON CLUSTER to the DDL statements for certain operations
  lazy val OnClusterSuffix: String = s"ON CLUSTER `${clusterName.get}`"

  /**
    * The main method which should be implemented by inheriting command adapters.
    *
    * @return sequence of [[Ddl]], where each Ddl represents a corresponding ByteHouse SQL
    *         to be executed by the client.
    */
  def constructByteHouseDdl(): Seq[Ddl]

  /**
    * Auxilary method for adapting SQL commands that are verbatim except table references
    *
    * @param ddlAction String action part of the DDL statement that follows the on table
    * @param ddlType [[DdlType]] type of this ddl action
    * @return sequence of [[Ddl]] statements
    */
  def constructByteHouseDdl(ddlAction: String, ddlType: DdlType): Seq[Ddl] = {
    SqlAdapter.constructByteHouseDdl(
      QualifiedTableName(dbName, tableName),
      ddlAction,
      ddlType,
      clusterName,
    )
  }
}

object SqlAdapter extends Serializable {

  /**
   * A table reference without a schema takes fallbackDbName. Back quotes are removed from both
   * names so they are not quoted twice when the name is formatted.
   */
  def getQualifiedTableName(table: Table, fallbackDbName: String): QualifiedTableName = {
    QualifiedTableName(
      Option(table.getSchemaName).map(_.removeBackQuotesIfExists).getOrElse(fallbackDbName),
      table.getName.removeBackQuotesIfExists,
    )
  }

  def constructByteHouseDdl(
    table: QualifiedTableName,
    ddlAction: String,
    ddlType: DdlType,
    clusterNameOpt: Option[String],
  )(implicit bhType: ByteHouseType): Seq[Ddl] = bhType match {
    case ByteHouseType.CDW =>
      // Truncate and drop pass an empty ddlAction, which leaves a trailing space;
      // trimExtraWhitespace removes such gaps.
      val ddl = s"${ddlType.prefix} $table $ddlAction".trimExtraWhitespace
      Seq(Ddl(table.dbName, table.tableName, ddl, ddlType))

    case ByteHouseType.CE =>
      // The CE branch needs a cluster name: clusterNameOpt.get throws NoSuchElementException when
      // it is None, while the CDW branch never reads it.
      val OnClusterSuffix = s"ON CLUSTER `${clusterNameOpt.get}`"
      val ddl = s"${ddlType.prefix} $table $OnClusterSuffix $ddlAction".trimExtraWhitespace
      // Each CE table is paired with a local table named by appending "_local", so `db`.`orders`
      // also yields a statement for `db`.`orders_local`. The main table's statement comes first,
      // then the local one.
      val qualifiedLocalTable = table.copy(tableName = table.tableName + "_local")
      val localTableDdl = s"${ddlType.prefix} $qualifiedLocalTable $OnClusterSuffix $ddlAction".trimExtraWhitespace
      Seq(
        Ddl(table.dbName, table.tableName, ddl, ddlType),
        Ddl(table.dbName, qualifiedLocalTable.tableName, localTableDdl, ddlType)
      )
  }
}

case class CreateTableSqlAdapter(override val stmt: CreateTable, override val dbName: String, override val tableName: String, override val clusterName: Option[String],
                                 noOpForEmptyPrimaryKey: Boolean = true)
                                (implicit bhType: ByteHouseType, dataTypeAdapter: DataTypeAdapter[String, String]) extends SqlAdapter[CreateTable](stmt, dbName, tableName, clusterName) {

  override def constructByteHouseDdl(): Seq[Ddl] = {
    CreateTableClause.from(stmt, dbName, tableName, clusterName).map {clause =>
      // With noOpForEmptyPrimaryKey set, a table without primary keys becomes a NoOp Ddl whose SQL
      // text is the error message, not an executable statement.
      if (clause.primaryKeys.nonEmpty || !noOpForEmptyPrimaryKey) {
        Ddl(clause.db, clause.table, clause.constructByteHouseSql, DdlType.CreateTable)
      } else {
        Ddl(clause.db, clause.table, CreateTableSqlAdapter.NoPrimaryKeyError, DdlType.NoOp)
      }
    }
  }
}

object CreateTableSqlAdapter extends Serializable {
  private val NoPrimaryKeyError = "SQL table has no PRIMARY KEY"
}

case class AlterTableSqlAdapter(override val stmt: Alter, override val dbName: String, override val tableName: String, override val clusterName: Option[String])
                               (implicit bhType: ByteHouseType, dataTypeAdapter: DataTypeAdapter[String, String]) extends SqlAdapter[Alter](stmt, dbName, tableName, clusterName) {

  override def constructByteHouseDdl(): Seq[Ddl] = {
    // All kept actions are joined with ", " into a single ALTER statement per table.
    val actionStrings = stmt.getAlterExpressions.asScala.map {expr =>
      AlterTableClause.fromAlterStatementExpression(expr)
    }.filter(_.isDefined).map(_.get).mkString(", ")

    // Expressions for which AlterTableClause returns None are dropped. If none remain, the joined
    // string is empty and an exception is thrown rather than emitting a bare ALTER.
    if (actionStrings.isEmpty) {
      throw new IllegalStateException("Constructed no valid ALTER TABLE Expresssions")
    }

    constructByteHouseDdl(actionStrings, DdlType.AlterTable)
  }
}

case class TruncateTableSqlAdapter(override val stmt: Truncate, override val dbName: String, override val tableName: String, override val clusterName: Option[String])
                                  (implicit bhType: ByteHouseType) extends SqlAdapter[Truncate](stmt, dbName, tableName, clusterName) {

  override def constructByteHouseDdl(): Seq[Ddl] = {
    constructByteHouseDdl("", DdlType.TruncateTable)
  }
}

case class DropTableSqlAdapter(override val stmt: Drop, override val dbName: String, override val tableName: String, override val clusterName: Option[String])
                              (implicit bhType: ByteHouseType) extends SqlAdapter[Drop](stmt, dbName, tableName, clusterName) {

  override def constructByteHouseDdl(): Seq[Ddl] = {
    constructByteHouseDdl("", DdlType.DropTable)
  }
}

case class RenameTableSqlAdapter(override val stmt: RenameTableStatement, override val dbName: String, override val tableName: String, override val clusterName: Option[String])
                                (implicit bhType: ByteHouseType) extends SqlAdapter[RenameTableStatement](stmt, dbName, tableName, clusterName) {

  override def constructByteHouseDdl(): Seq[Ddl] = {
    // head throws NoSuchElementException if the statement holds no mappings.
    val tableMapping = stmt.getTableNames.asScala.head // only the first mapping is used
    // An unqualified name on either side of the rename falls back to this adapter's dbName.
    val originTable = SqlAdapter.getQualifiedTableName(tableMapping.getKey, dbName)
    val targetTable = SqlAdapter.getQualifiedTableName(tableMapping.getValue, dbName)

    val defaultDdl = s"RENAME TABLE ${originTable} TO ${targetTable}"
    bhType match {
      case ByteHouseType.CDW =>
        Seq(Ddl(originTable.dbName, originTable.tableName, defaultDdl, DdlType.RenameTable))
      case ByteHouseType.CE =>
        // OnClusterSuffix is lazy, so clusterName.get runs only in this CE branch.
        val ddl = s"$defaultDdl $OnClusterSuffix"
        val originLocalTable = originTable.copy(tableName = originTable.tableName + "_local")
        val targetLocalTable = targetTable.copy(tableName = targetTable.tableName + "_local")
        // this assumes that all ByteHouse tables have a corresponding local table for them.
        val localTableDdl = s"RENAME TABLE $originLocalTable TO $targetLocalTable $OnClusterSuffix"
        Seq(
          Ddl(originTable.dbName, originTable.tableName, ddl, DdlType.RenameTable),
          Ddl(originLocalTable.dbName, originLocalTable.tableName, localTableDdl, DdlType.RenameTable)
        )
    }
  }
}
