/*
 * Parses a DDL string with JSqlParser, chooses a ByteHouse adapter by statement type, and returns
 * the DDL that adapter builds. A statement type with no adapter, and any non-fatal error while
 * parsing or building, is logged and turns into an empty result rather than an exception.
 */
package com.bytedance.bytehouse.sql

import scala.util.Try

import org.apache.logging.log4j.{LogManager, Logger}

import com.bytedance.bytehouse.commons.{net => _, _}
import com.bytedance.bytehouse.sql.SqlExceptions.UnsupportedDdlException
import net.sf.jsqlparser.parser.CCJSqlParserUtil
import net.sf.jsqlparser.statement.Statement
import net.sf.jsqlparser.statement.alter.{Alter, RenameTableStatement},
  net.sf.jsqlparser.statement.create.table.CreateTable,
  net.sf.jsqlparser.statement.drop.Drop,
  net.sf.jsqlparser.statement.truncate.Truncate

object SqlTranslator {

  @transient lazy private val log: Logger = LogManager.getLogger()

  /**
    * Translates a given DDL into the equivalent ByteHouse DDL (if needed).
    *
    * @return DDL statement(s) to be execute on ByteHouse server
    */
  def translateDdlToByteHouse(
    ddl: String,
    dbName: String,
    tableName: String,
    clusterName: Option[String],
    noOpForEmptyPrimaryKey: Boolean = true
  )(
    implicit bhType: ByteHouseType,
    dataTypeAdapter: DataTypeAdapter[String, String]
  ): Seq[Ddl] =
    // Parsing inside Try means a syntax error skips both maps and goes straight to recover.
    Try(CCJSqlParserUtil.parse(ddl)).map {
      // Only CREATE TABLE receives noOpForEmptyPrimaryKey.
      case stmt: CreateTable =>
        new CreateTableSqlAdapter(
          stmt,
          dbName,
          tableName,
          clusterName,
          noOpForEmptyPrimaryKey
        )
      case stmt: Alter =>
        new AlterTableSqlAdapter(stmt, dbName, tableName, clusterName)
      case stmt: Truncate =>
        new TruncateTableSqlAdapter(stmt, dbName, tableName, clusterName)
      case stmt: Drop =>
        new DropTableSqlAdapter(stmt, dbName, tableName, clusterName)
      case stmt: RenameTableStatement =>
        new RenameTableSqlAdapter(stmt, dbName, tableName, clusterName)
      // This throw is still inside the Try, so an unsupported statement ends in recover as well.
      case other: Statement => throw new UnsupportedDdlException(s"Unsupported DDL Type of $other")
    }
      .map(_.constructByteHouseDdl())
      .recover {
        // The DDL is flattened to one line for the log, and the empty result means the final get
        // does not throw.
        case e: Throwable => log.error(s"Failed to translate DDL `${ddl.flattenToSingleLine}` with error ${e.getMessage}")
          Nil
      }.get

}
