/*
 * Runs metadata and maintenance SQL against a ClickHouse-style server through
 * CallByLambdaOperable0 handles for lazy statements, lazy connections or a plain
 * java.sql.Statement. Most methods build SQL with the imported builders, run it through op with a
 * no-op first argument, and parse the ResultSet inside Using.resource so it is closed before the
 * parsed value is returned. retrieveClickHouseTable is the only composed path: it reads the column
 * schema first, then picks the CE or CNCH definition reader by table type. The object holds no
 * mutable state; the lazy logger is its only field.
 */
package com.bytedance.bytehouse.jdbc

import com.bytedance.bytehouse.ce.CeSqlUtils._
import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils._
import com.bytedance.bytehouse.clickhouse.ClickHouseTable.{CeTableType, ClickHouseTableType, CnchTableType}
import com.bytedance.bytehouse.clickhouse.{ClickHouseExpr, ClickHouseSetting, ClickHouseTable}
import com.bytedance.bytehouse.cnch.CnchConstants.{TableSettingFields, UpsertKeyFields}
import com.bytedance.bytehouse.cnch.CnchResultSetUtils.{describeTableResultParserList, showCreateTableResultParserList, showTablesResultParserList}
import com.bytedance.bytehouse.cnch.CnchSettings.InteractiveTransaction
import com.bytedance.bytehouse.cnch.CnchSqlUtils
import com.bytedance.bytehouse.cnch.CnchSqlUtils.sqlShowTableSettings
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.StringOps
import com.bytedance.bytehouse.commons.{CallByLambdaOperable0, Using}
import com.bytedance.bytehouse.jdbc.ResultSetUtils.ResultSetOps
import com.bytedance.bytehouse.jdbc.ResultSetUtils.ValueStringParsers._
import com.bytedance.bytehouse.table.TableSchema.BasicTableSchema
import org.apache.logging.log4j.{Level, LogManager, Logger}

import scala.util.{Failure, Success, Try}

object JdbcOpsUtils {
  /**
   * Marked transient and lazy so the logger is not serialized and is created on first use.
   */
  @transient
  private lazy val log: Logger = LogManager.getLogger

  /**
   * The Boolean from execute is discarded, so a failed SET only surfaces as an exception.
   */
  def applySetting[T](stmt: CallByLambdaOperable0[LazyStatement])(setting: ClickHouseSetting[T]): Unit = {
    stmt.op(_ => ())(_().execute(sqlSet(setting)))
  }

  def retrieveTableNames(stmt: CallByLambdaOperable0[LazyStatement])(dbName: String): Seq[String] = {
    log.debug(s"Retrieving table names in database '$dbName' ...")
    // tap logs the parsed names and hands the same Seq back unchanged.
    stmt.op(_ => ())(_().executeQuery(sqlShowTables(dbName)))
      .pipe(Using.resource(_)(_.parsedBy(showTablesResultParserList)))
      .tap(tableNames => log.debug(s"Retrieved table names in '$dbName':\n${tableNames.mkString("\n")}"))
  }

  def retrieveTableDdl(stmt: CallByLambdaOperable0[LazyStatement])(dbName: String, tableName: String): String = {
    log.debug(s"Retrieving DDL of ${dbName.backQuotedIfNot}.${tableName.backQuotedIfNot} ...")
    // Only the first parsed value is kept, so an empty result makes head throw
    // NoSuchElementException.
    stmt.op(_ => ())(_().executeQuery(sqlShowCreateTable(dbName, tableName)))
      .pipe(Using.resource(_)(_.parsedBy(showCreateTableResultParserList).head))
      .tap(ddl => log.debug(s"Retrieved DDL of ${dbName.backQuotedIfNot}.${tableName.backQuotedIfNot}:\n$ddl;"))
  }

  def retrieveTableSchema(stmt: CallByLambdaOperable0[LazyStatement])(tableName: String): BasicTableSchema = {
    log.debug(s"Retrieving schema of table '$tableName' ...")
    // The result set is fully parsed and closed before the rows become a BasicTableSchema.
    stmt.op(_ => ())(_().executeQuery(sqlDescribeTable(tableName)))
      .pipe(Using.resource(_) {
        _.parsedBy(describeTableResultParserList)
      })
      .pipe(BasicTableSchema(_))
  }

  def retrieveTablePartitionIds(stmt: CallByLambdaOperable0[LazyStatement])(tableName: String): Seq[String] = {
    log.debug(s"Retrieving partition IDs of table '$tableName' ...")
    // The IDs are sorted as strings, not numbers, so for IDs "9" and "10" the result is Seq("10",
    // "9").
    stmt
      .op(_ => ())(_().executeQuery(sqlSelect(tableName, "DISTINCT _partition_id", None)))
      .pipe(Using.resource(_)(_.parsedBy(SingleColumn("_partition_id"))).sorted)
  }

  /**
   * The schema query always runs before the definition query, so two round trips are made on the
   * same statement handle.
   */
  def retrieveClickHouseTable(stmt: CallByLambdaOperable0[LazyStatement])
                             (dbName: String, tableName: String, tableType: ClickHouseTableType)
                             (implicit jdbcLogLevel: Level): ClickHouseTable = {
    // The schema lookup uses the table name alone, so it is resolved against the connection's
    // current database rather than dbName.
    val schema: BasicTableSchema = retrieveTableSchema(stmt)(tableName)

    // Every table type other than CnchTableType takes the CE path.
    if (tableType == CnchTableType) {
      retrieveCnchTableDefinition(stmt)(dbName, tableName, schema)
    } else {
      retrieveCeTableDefinition(stmt)(dbName, tableName, schema)
    }
  }

  private def retrieveCeTableDefinition(stmt: CallByLambdaOperable0[LazyStatement])
                                       (dbName: String, tableName: String, schema: BasicTableSchema)
                                       (implicit jdbcLogLevel: Level): ClickHouseTable = {
    // The definition comes from the first parsed row only, and an empty result throws from head.
    stmt.op(_ => ())(_().executeQuery(sqlGetTableDefinition(dbName, tableName)))
      .pipe(Using.resource(_) {
        // The parsed row must have exactly six values in the order uuid, partitionKey, sortingKey,
        // primaryKey, samplingKey, ddl; any other length fails the pattern match with a
        // MatchError.
        _.parsedBy(Row[String](TableDdlFields)).head
      })
      .pipe { case Array(uuid, partitionKey, sortingKey, primaryKey, samplingKey, ddl) =>
        // The seventh argument is always empty on this path, and the uuid is wrapped in Some so it
        // is present even when the server returns an empty string.
        ClickHouseTable.fromSystemTableQuery(dbName, tableName,
          partitionKey, sortingKey, primaryKey, samplingKey, "", ddl, Some(uuid), schema, CeTableType)
      }
      .tap(table => log.atLevel(jdbcLogLevel).log(table.toString))
  }

  /**
   * Unlike the CE path, no keys are read from the server here; only the DDL is taken.
   */
  private def retrieveCnchTableDefinition(stmt: CallByLambdaOperable0[LazyStatement])
                                         (dbName: String, tableName: String, schema: BasicTableSchema)
                                         (implicit jdbcLogLevel: Level): ClickHouseTable = {
    // Only the first parsed value is used as the DDL and any further values are ignored; an empty
    // result fails the Seq pattern with a MatchError.
    stmt.op(_ => ())(_().executeQuery(sqlShowCreateTable(dbName, tableName)))
      .pipe(Using.resource(_)(_.parsedBy(showCreateTableResultParserList)))
      .pipe { case Seq(ddl, _*) =>
        // Every key argument is passed as an empty string and the uuid as Some(""), so callers
        // cannot tell CNCH keys apart from absent ones.
        ClickHouseTable.fromSystemTableQuery(dbName, tableName,
          "", "", "", "", "", ddl, Some(""), schema, CnchTableType)
      }
      .tap(table => log.atLevel(jdbcLogLevel).log(table.toString))
  }

  def dropTableIfExists(stmt: CallByLambdaOperable0[LazyStatement])(tableName: String): Boolean = {
    log.info(s"Dropping table '$tableName' if it exists ...")
    // The Boolean comes from execute, not from whether the table existed.
    stmt.op(_ => ())(_().execute(sqlDropTableIfExists(tableName)))
      .tap(_ => log.info(s"Table '$tableName' has been dropped"))
  }

  /**
   * This takes a plain java.sql.Statement, so the lambda calls executeQuery directly instead of
   * first applying the lazy handle.
   */
  def insertFromTable(jdbcStmt: CallByLambdaOperable0[java.sql.Statement])
                     (fromTableName: String, intoTableName: String, colNames: Seq[String])
  : java.sql.ResultSet = {
    log.info(s"Inserting rows from table '$fromTableName' into table '$intoTableName' ...")
    // The returned ResultSet is not closed here, so the caller owns it.
    jdbcStmt.op(_ => ())(_.executeQuery(sqlInsertFromTable(fromTableName, intoTableName, colNames)))
      .tap(_ => log.info(s"All rows from table '$fromTableName' have been inserted into table '$intoTableName'"))
  }

  def enableInteractiveTransaction(stmt: CallByLambdaOperable0[LazyStatement]): Boolean = {
    // Unlike applySetting, the Boolean from execute is returned, and the info log is written after
    // execute returns without throwing.
    stmt.op(_ => ())(_().execute(sqlSet(InteractiveTransaction.Enable)))
      .tap(_ => log.info("Enabled interactive transaction for CNCH"))
  }

  def existsTable(tableName: String)(implicit conn: CallByLambdaOperable0[LazyConnection]): Boolean = {
    // Null catalog and schema patterns mean no filter on them, and tableName is matched as a
    // pattern, so '_' and '%' are wildcards. This is true if a table row has exactly this name.
    conn.op(_ => ())(_().getMetaData.getTables(null, null, tableName, Array("TABLE")))
      .pipe(Using.resource(_)(_.parsedBy(SingleColumn[String]("TABLE_NAME"))))
      .contains(tableName)
  }

  def executeDdl(stmt: CallByLambdaOperable0[LazyStatement])(ddl: String): Unit = {
    // The update count from executeUpdate is discarded; failures propagate as exceptions.
    stmt.op(_ => ())(_().executeUpdate(ddl))
  }

  def retrieveTableSettings(tableName: String)
                           (implicit conn: CallByLambdaOperable0[LazyConnection]): Map[String, String] = {
    // The connection handle creates a fresh statement here, rather than reusing a caller's
    // statement.
    val sql = sqlShowTableSettings(tableName)
    // The statement is closed once its result has been read, or its query has failed.
    Using.resource(conn.op(_ => ())(_().createStatement))(stmt => Try(stmt.executeQuery(sql)) match {
      // Key and value columns come from TableSettingFields; if a key repeats, toMap keeps the last
      // pair read.
      case Success(value) => Using.resource(value)(_.parsedBy(KeyValueColumns(TableSettingFields))).toMap
      // Only a failure whose message holds both the server exception prefix and "Syntax error:" is
      // logged and turned into an empty map. Every other failure is rethrown unchanged.
      case Failure(ex) if ex.getMessage.contains("DB::ExceptionDB::Exception:")
        && ex.getMessage.contains("Syntax error:") =>
        // Servers that cannot parse the statement yield no settings
        log.error(s"Failed to retrieve table settings. SQL statement: $sql", ex)
        Map[String, String]()
      case Failure(ex) => throw ex
    })
  }

  def retrieveUpsertKeyColumnNames(tableName: String)(implicit conn: CallByLambdaOperable0[LazyConnection]): Set[String] = {
    // The inner result set is closed first and the statement afterwards, and only the first parsed
    // row is used, so a missing row raises IllegalStateException.
    Using.resource(conn.op(_ => ())(_().createStatement()))(_.executeQuery(CnchSqlUtils.sqlShowTableKeys(tableName))
      .pipe(Using.resource(_)(_.parsedBy(Row[String](UpsertKeyFields)))))
      .pipe(_.headOption.getOrElse(throw new IllegalStateException(
        "Failed to retrieve upsert associated keys (i.e., partition & unique keys)"
      )))
      .pipe(_.map(ClickHouseExpr.extractVariables).reduce(_ ++ _))
  }
}
