/*
 * Implements a ByteHouse client for CDW over JDBC. Every auxiliary constructor reduces its
 * arguments to a CnchJdbc.Config. Table operations build SQL strings and run them through the
 * parent's execute or executeQuery, while key lookups read parsed DDL from a per-table cache.
 * Query timeout, gateway query logging and the query-info log level live in Atomic fields that
 * adjustedJdbcConfig reads each time it is built. Settings changed later therefore reach only
 * handlers and connections created afterwards: the lazy queryHandler on first use, and connections
 * loaded into the cache later. JDBC connections are cached per database and closed when they are
 * removed from the cache.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils._
import com.bytedance.bytehouse.clickhouse.sql.ColumnPosition
import com.bytedance.bytehouse.cnch.CnchResultSetUtils._
import com.bytedance.bytehouse.cnch.{CnchSqlUtils, CnchTableDdlInfo}
import com.bytedance.bytehouse.commons.Preconditions.{checkNonBlank, checkNotNull}
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.JsonUtils.Implicits._
import com.bytedance.bytehouse.commons.LoggingUtils.logLevelForName
import com.bytedance.bytehouse.commons.Properties.PropertiesType
import com.bytedance.bytehouse.commons.{JavaDurationOps, StringOps}
import com.bytedance.bytehouse.commons.Using
import com.bytedance.bytehouse.commons.atomic.Atomic
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.{CnchJdbc, CnchJdbcBatchFlushOperationHandler, CnchJdbcConnectionOctopus, CnchJdbcRowDataQueryExecutionHandler}
import com.bytedance.bytehouse.flink.connector.jdbc._
import com.bytedance.bytehouse.jdbc.ResultSetUtils.{ResultSetOps, RichResultSetOps}
import com.bytedance.bytehouse.jdbc.JdbcConnectionOctopus
import com.bytedance.bytehouse.table.TableSchema.BasicTableSchema
import org.apache.flink.table.data.RowData
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.LogManager

import java.sql.ResultSet
import java.time.Duration
import scala.collection.mutable
import scala.concurrent.duration
import scala.collection.JavaConverters._

/**
 * A ByteHouse client targets to ByteHouse CDW (TCE) with specific and exclusive implementation.
 */
@SerialVersionUID(1L)
final class ByteHouseCdwClient(
  private val jdbcConfig: CnchJdbc.Config) extends ByteHouseClientLike {

  /**
   * Transient and lazy, so the logger is not serialized with the client and is fetched again on
   * first use after deserialization.
   */
  @transient private lazy val log = LogManager.getLogger

  /**
   * Derives the JDBC settings from a CnchConfig through CnchJdbc.Config.by.
   */
  def this(config: CnchConfig) = this {
    CnchJdbc.Config.by(config)
  }

  /**
   * Gateway form with an API token; the two trailing arguments to CnchUtils.getJdbcConfig are
   * passed as empty strings.
   */
  def this(
    gatewayRegion: String,
    gatewayHost: String,
    gatewayPort: Int,
    gatewayApiToken: String,
    gatewayWarehouse: String) = this {
    CnchUtils.getJdbcConfig(
      gatewayRegion,
      gatewayHost,
      gatewayPort,
      gatewayApiToken,
      gatewayWarehouse,
      "",
      "")
  }

  /**
   * Gateway form that authenticates with a service token on behalf of an impersonated account,
   * user and active role; the two trailing arguments are passed as empty strings.
   */
  def this(
    gatewayRegion: String,
    gatewayHost: String,
    gatewayPort: Int,
    gatewayServiceToken: String,
    gatewayImpersonatedAccountID: String,
    gatewayImpersonatedUserID: String,
    gatewayImpersonatedUserActiveRole: String,
    gatewayWarehouse: String) = this {
    CnchUtils.getJdbcConfig(
      gatewayRegion,
      gatewayHost,
      gatewayPort,
      gatewayServiceToken,
      gatewayImpersonatedAccountID,
      gatewayImpersonatedUserID,
      gatewayImpersonatedUserActiveRole,
      gatewayWarehouse,
      "",
      "")
  }

  /**
   * Builds the configuration from a host, cluster, database and table through a separate
   * CnchUtils.getJdbcConfig overload.
   */
  def this(
    geminiHost: String,
    clusterName: String,
    databaseName: String,
    tableName: String) = this {
    CnchUtils.getJdbcConfig(
      geminiHost,
      clusterName,
      databaseName,
      tableName)
  }

  // Runs in the primary constructor, so each auxiliary constructor logs here exactly once. The
  // line includes clientId and the desensitized properties only.
  locally {
    log.info(s"${getClass.getSimpleName} instantiated: ${clientProps.toJson}")
  }

  /**
   * Logs the client ID, then leaves all cleanup to the parent's close.
   */
  override def close(): Unit = {
    log.info(s"Closing ${getClass.getSimpleName} (ID: $clientId) ...")
    super.close()
  }

  @transient
  override protected lazy val queryHandler: CnchJdbcRowDataQueryExecutionHandler =
    // Built once on first access from adjustedJdbcConfig. Timeout or logging settings changed
    // after that first access do not reach this handler.
    new CnchJdbcRowDataQueryExecutionHandler(adjustedJdbcConfig)

  /* ----------------------------------------- *
   |  Configurations
   * ----------------------------------------- */

  private def clientProps: PropertiesType = {
    // Desensitized properties are used so that credentials do not reach the instantiation log line.
    PropertiesType("id" -> clientId) ++ jdbcConfig.desensitizedProperties
  }

  /**
   * Rebuilt on every call from the current Atomic values. For example, after
   * setQueryTimeout(Duration.ofMinutes(2)), the send, receive and max-execution entries are all
   * "120". skipHistory is "true" unless enableGatewayQueryLogging was called.
   */
  private def adjustedJdbcConfig: CnchJdbc.Config = {
    val level = queryInfoLogLevel()
    val props = jdbcConfig.properties ++ PropertiesType(
      CnchJdbc.DriverSettingKeyNames.sendTimeout -> s"${jdbcQueryTimeoutSec()}",
      CnchJdbc.DriverSettingKeyNames.receiveTimeout -> s"${jdbcQueryTimeoutSec()}",
      CnchJdbc.DriverSettingKeyNames.maxExecutionTime -> s"${jdbcQueryTimeoutSec()}",
      CnchJdbc.DriverSettingKeyNames.skipHistory -> s"${skipGatewayQueryLogging()}")
    // copy leaves every other configured field unchanged.
    jdbcConfig.copy(queryInfoLogLevel = level, properties = props)
  }

  /**
   * Declared after the logging constructor block above. Nothing run at construction may call
   * adjustedJdbcConfig, or these fields will still be null.
   */
  private val queryInfoLogLevel =
    // Starts from the level given in the configuration until a setter replaces it.
    Atomic(jdbcConfig.queryInfoLogLevel)

  private val jdbcQueryTimeoutSec =
    // Holds whole seconds and starts at the CnchConfig default.
    Atomic(CnchConfig.DefaultJdbcQueryTimeout.toSeconds)

  /**
   * Starts as true, so gateway query logging stays off until enableGatewayQueryLogging is called.
   */
  private val skipGatewayQueryLogging = Atomic(true)

  def setQueryInfoLogLevel(level: Level): Unit = queryInfoLogLevel := level

  /**
   * The name is resolved to a log4j Level by logLevelForName before it is stored.
   */
  def setQueryInfoLogLevel(level: String): Unit = setQueryInfoLogLevel(logLevelForName(level))

  def setQueryTimeoutSeconds(seconds: Long): Unit = jdbcQueryTimeoutSec := seconds

  /**
   * toSeconds truncates, so 1500 milliseconds becomes a timeout of 1 second.
   */
  def setQueryTimeout(timeout: duration.Duration): Unit = setQueryTimeoutSeconds(timeout.toSeconds)

  /**
   * Converts the java.time.Duration to a Scala duration, then takes the same truncating path.
   */
  def setQueryTimeout(timeout: Duration): Unit = setQueryTimeout(timeout.asScala)

  def enableGatewayQueryLogging(): Unit = skipGatewayQueryLogging := false

  def disableGatewayQueryLogging(): Unit = skipGatewayQueryLogging := true

  /* ----------------------------------------- *
   |  Operations - Table DDLs
   * ----------------------------------------- */

  override def retrieveTableNames(dbName: String): java.util.Collection[String] = {
    // Using.resource closes the result set once it has been parsed; the parsed table names are
    // then exposed as a Java collection.
    Using.resource(sqlShowTables(dbName) |> super.executeQuery) {
      _.parsedBy(showTablesResultParserList)
    }.asJava
  }

  /**
   * Table caches are invalidated before the DROP runs, so later lookups reload instead of reusing
   * stale entries.
   */
  override def dropTable(dbName: String, tableName: String): Boolean = {
    super.invalidateTableCaches(dbName, tableName)
    sqlDropTable(dbName, tableName) |> super.execute
  }

  override def dropTableIfExists(dbName: String, tableName: String): Boolean = {
    super.invalidateTableCaches(dbName, tableName)
    sqlDropTableIfExists(dbName, tableName) |> super.execute
  }

  override def truncateTable(dbName: String, tableName: String): Boolean = {
    sqlTruncateTable(dbName, tableName) |> super.execute
  }

  /**
   * Takes the first parsed row of SHOW CREATE TABLE as the DDL text. An empty result fails at
   * head.
   */
  override def retrieveTableDdl(dbName: String, tableName: String): String = {
    Using.resource(sqlShowCreateTable(dbName, tableName) |> super.executeQuery) {
      _.parsedBy(showCreateTableResultParserList).head
    }
  }

  /**
   * Logs at info on every call, including the calls made while addColumn and modifyColumn resolve
   * a column position.
   */
  override def retrieveTableColumnNames(dbName: String, tableName: String): java.util.Collection[String] = {
    log.info(s"=========== dbName $dbName, tableName $tableName ===========")
    Using.resource(sqlDescribeTable(dbName, tableName) |> super.executeQuery) {
      _.parsedBy(describeTableColumnNamesParserList)
    }.asJava
  }

  /**
   * Runs the same DESCRIBE query as retrieveTableColumnNames, but parses full column descriptions
   * into a BasicTableSchema.
   */
  override def retrieveTableSchema(dbName: String, tableName: String): BasicTableSchema = {
    val columns = Using.resource(sqlDescribeTable(dbName, tableName) |> super.executeQuery) {
      _.parsedBy(describeTableResultParserList)
    }
    BasicTableSchema(columns)
  }

  /**
   * Reads the parts of one table from system.cnch_parts, filtered on database and table. Each row
   * becomes a HashMap keyed by column name.
   */
  override def retrievePartitions(dbName: String, tableName: String): java.util.Collection[java.util.HashMap[String, Object]] = {
    // escape backslashes and quotes so the names stay inside the string literals
    def quoted(name: String): String =
      // Backslashes are escaped first, so the backslashes added for quotes are not doubled again:
      // o'b becomes o\'b. A null name is returned as is and is interpolated as the text null.
      if (name == null) name else name.replace("\\", "\\\\").replace("'", "\\'")
    select(
      "system",
      "cnch_parts",
      Array("partition", "partition_id", "name", "active", "rows"),
      Option(s"database = '${quoted(dbName)}' and table = '${quoted(tableName)}'"),
      None,
      {rs => rs.toHashMap})
  }

  override def retrievePrimaryKey(dbName: String, tableName: String): java.util.Collection[String] = {
    // Served from the DDL-info cache; the first call for a table runs SHOW CREATE TABLE.
    getCachedTableDdlInfo(dbName, tableName).colNamesPrimaryKey.toList.asJava
  }

  override def retrievePartitionKey(dbName: String, tableName: String): java.util.Collection[String] = {
    getCachedTableDdlInfo(dbName, tableName).colNamesPartitionBy.toList.asJava
  }

  override def retrieveSortingKey(dbName: String, tableName: String): java.util.Collection[String] = {
    getCachedTableDdlInfo(dbName, tableName).colNamesOrderBy.toList.asJava
  }

  override def retrieveShardingKey(dbName: String, tableName: String): java.util.Collection[String] = {
    getCachedTableDdlInfo(dbName, tableName).colNamesClusterBy.toList.asJava
  }

  override def retrieveUniqueKey(dbName: String, tableName: String): java.util.Collection[String] = {
    getCachedTableDdlInfo(dbName, tableName).colNamesUniqueKey.toList.asJava
  }

  override def select[T](
    dbName: String,
    tableName: String,
    columnNamesIncluded: Array[String],
    filterCondition: Option[String],
    querySettings: Option[String],
    convertResult: ResultSet => T): java.util.Collection[T] = {
    // Database and table names must be non-blank; the column list, filter and settings are passed
    // to sqlSelect unchecked.
    val sql =
      sqlSelect(
        checkNonBlank(dbName),
        checkNonBlank(tableName),
        columnNamesIncluded,
        filterCondition,
        querySettings)

    // The same SQL text goes both to syncExecute and to the handler's executeQuery, which maps
    // each row with convertResult.
    super.syncExecute(sql) {
      _.executeQuery(sql, convertResult)
    }
  }

  override def addColumn(
    dbName: String,
    tableName: String,
    bhColName: String,
    bhColType: String,
    position: ColumnPosition): Boolean = {
    super.invalidateTableCaches(dbName, tableName)
    // Passed as a function, so the DESCRIBE query runs only if ColumnPosition.clauseOf calls it,
    // and only after the caches have been invalidated.
    val getColumnNames = () => retrieveTableColumnNames(dbName, tableName).asScala.toArray
    sqlAddColumn(
      checkNonBlank(dbName),
      checkNonBlank(tableName),
      checkNonBlank(bhColName),
      checkNonBlank(bhColType),
      ColumnPosition.clauseOf(checkNotNull(position), getColumnNames)) |> super.execute
  }

  /**
   * Invalidates the caches first, then runs the drop with every name checked as non-blank.
   */
  override def dropColumnIfExists(dbName: String, tableName: String, bhColName: String): Boolean = {
    super.invalidateTableCaches(dbName, tableName)
    sqlDropColumnIfExists(
      checkNonBlank(dbName),
      checkNonBlank(tableName),
      checkNonBlank(bhColName)) |> super.execute
  }

  override def renameColumn(
    dbName: String,
    tableName: String,
    oldColName: String,
    newColName: String): Boolean = {
    // Caches are invalidated before the rename, so cached DDL and schema never keep the old column
    // name.
    super.invalidateTableCaches(dbName, tableName)
    sqlRenameColumn(
      checkNonBlank(dbName),
      checkNonBlank(tableName),
      checkNonBlank(oldColName),
      checkNonBlank(newColName)) |> super.execute
  }

  override def modifyColumn(
    dbName: String,
    tableName: String,
    bhColName: String,
    bhColDef: String,
    position: ColumnPosition): Boolean = {
    super.invalidateTableCaches(dbName, tableName)
    // Same lazy column-name lookup as in addColumn, used to resolve the new column position.
    val getColumnNames = () => retrieveTableColumnNames(dbName, tableName).asScala.toArray
    sqlModifyColumn(
      checkNonBlank(dbName),
      checkNonBlank(tableName),
      checkNonBlank(bhColName),
      checkNonBlank(bhColDef),
      ColumnPosition.clauseOf(checkNotNull(position), getColumnNames)) |> super.execute
  }

  /* ----------------------------------------- *
   |  Operations - Job Execution (JDBC)
   * ----------------------------------------- */

  override protected def newJdbcBatchFlushOperationHandler(
    dbName: String,
    tableName: String): JdbcBatchFlushOperationHandler[RowData] = {

    // Each flush handler uses the cached resolved schema, the current timestamp offset, and the
    // one cached connection shared by all tables in the same database.
    CnchJdbcBatchFlushOperationHandler(
      tableName,
      getCachedResolvedSchema(dbName, tableName),
      timestampOffset(),
      jdbcConnection = cacheConnection.get(dbName))
  }

  /**
   * One connection per database name, opened with the JDBC configuration as it stands at load
   * time. The removal listener closes the connection, so any handler still holding it is left with
   * a closed connection after eviction or invalidation.
   */
  @transient lazy private val cacheConnection = createCache[String, CnchJdbcConnectionOctopus](
    loader = { dbName =>
      log.info(s"[CACHE-$cacheId] Adding JDBC connection into cache for database ${dbName.backQuotedIfNot} ...")
      CnchUtils.getJdbcConnection(adjustedJdbcConfig.copy(database = dbName))
    },
    removalListener = { (dbName, conn, cause) =>
      conn.close()
      log.info(s"[CACHE-$cacheId] Removed JDBC connection from cache for database ${dbName.backQuotedIfNot}: $cause")
    })

  override protected def getJdbcConnection(dbName: String): JdbcConnectionOctopus[_] = {
    cacheConnection.get(dbName)
  }

  override protected def getJdbcConnection(dbName: String, tableName: String): JdbcConnectionOctopus[_] = ???

  @transient
  lazy private val cacheTableDdlInfo = {
    type QualifiedTableName = ClientCache.QualifiedTableName
    // Keyed by qualified table name; the loader fetches SHOW CREATE TABLE and parses it into
    // CnchTableDdlInfo.
    createCache[QualifiedTableName, CnchTableDdlInfo](
      loader = { dbTable =>
        log.info(s"[CACHE-$cacheId] Adding DDL info into cache for table $dbTable ...")
        // tap logs the parsed info if it changed and returns the same instance to the cache.
        new CnchTableDdlInfo(retrieveTableDdl(dbTable.dbName, dbTable.tableName)) tap { logDdlIfUpdated(dbTable, _) }
      },
      removalListener = { (dbTable, _, cause) =>
        log.info(s"[CACHE-$cacheId] Removed DDL info from cache for table $dbTable: $cause")
      })
  }

  /**
   * Keeps the last seen DDL hash per table. Invalidation never clears it, so a reload with
   * identical DDL logs nothing.
   */
  @transient
  lazy private val ddlHashCode = mutable.Map.empty[ClientCache.QualifiedTableName, Int]

  def getCachedTableDdlInfo(dbName: String, tableName: String): CnchTableDdlInfo = {
    cacheTableDdlInfo.get(new ClientCache.QualifiedTableName(dbName, tableName))
  }

  private def logDdlIfUpdated(dbTable: ClientCache.QualifiedTableName, ddlInfo: CnchTableDdlInfo): Unit = {
    // Put and compare run under the map's monitor, so two loads of the same table cannot
    // interleave.
    ddlHashCode.synchronized {
      val newHashCode = ddlInfo.hashCode()
      // put returns the previous hash. None makes forall true, so the first load logs; Some(h)
      // equal to the new hash gives false.
      val isUpdated = ddlHashCode.put(dbTable, newHashCode).forall(_ != newHashCode)
      if (isUpdated) {
        log.info(s"[CACHE-$cacheId] DDL info of table $dbTable has been updated: $ddlInfo")
      }
    }
  }

  /**
   * Checking isCacheInstantiated first avoids creating the lazy connection cache only to empty it.
   */
  override protected def clearCaches(): Unit = synchronized {
    if (isCacheInstantiated()) {
      cacheConnection.invalidateAll()
    }
    super.clearCaches()
  }

  /**
   * Clears this class's DDL-info entry, then the parent's caches for the same table.
   */
  override def invalidateTableCaches(dbName: String, tableName: String): Unit = {
    cacheTableDdlInfo.invalidate(new ClientCache.QualifiedTableName(dbName, tableName))
    super.invalidateTableCaches(dbName, tableName)
  }

  /* ----------------------------------------- *
   |  Cluster Operations
   * ----------------------------------------- */

  import com.bytedance.bytehouse.jdbc.ResultSetUtils.ValueStringParsers.SingleColumn
  override def getAllDatabases(): java.util.Collection[String] = {
    Using.resource(CnchSqlUtils.sqlShowDatabases() |> super.executeQuery) {
      rs =>
        val metaData = rs.getMetaData
        val columnCount = metaData.getColumnCount
        val columnNames = (1 to columnCount).map(metaData.getColumnLabel).toSet
        // Prefers the lowercase column label. A result set labelled only "Name" uses that label,
        // and one with neither label throws.
        val columnName = if (columnNames.contains("name")) "name"
        else if (columnNames.contains("Name")) "Name"
        else throw new IllegalArgumentException("Neither 'name' nor 'Name' column exists in the result set.")
        rs.parsedBy(Seq(columnName).map(new SingleColumn(_)))
    }.asJava
  }
}
