/*
 * Runs JdbcOpsUtils helpers against a ByteHouse server, reached through statement and connection
 * wrappers in server-direct mode. The tests create tables in ops_db, ops_lookup and txn_db. They
 * read back table names, DDL, schema, partitions, keys and settings, copy and drop a table, apply
 * connection settings, look up rows by key in one batch, and run transactions that commit or
 * abort. One test instead passes retrieveTableSettings a proxy connection that throws on every
 * query, to see which server errors are turned into an empty result.
 */
package com.bytedance.bytehouse.jdbc

import java.lang.reflect.{InvocationHandler, Proxy}
import java.sql.{Connection, SQLException, Statement}

import com.bytedance.bytehouse.clickhouse.ClickHouseSettings
import com.bytedance.bytehouse.clickhouse.ClickHouseTable.{CeTableType, CnchTableType}
import com.bytedance.bytehouse.cnch.CnchConnectable
import com.bytedance.bytehouse.cnch.CnchTransactionUtils.{StatementOps, TransactionProcedure, TransactionStatus}
import com.bytedance.bytehouse.commons.{CallByLambdaOperable0, Using}
import com.bytedance.bytehouse.commons.Properties.PropertiesType
import com.bytedance.bytehouse.commons.net.{NetAddress, SchemedNetAddress}
import com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils.SettingsClauseSetting
import com.bytedance.bytehouse.flink.connector.jdbc.JdbcBatchLookupOperationHandler
import com.bytedance.bytehouse.flink.table.util.{BatchLookupSqlConstructor, ResultSetRowDataConstructor, RowDataExtractor}
import org.apache.flink.table.api.DataTypes
import org.apache.flink.table.data.GenericRowData
import org.apache.flink.table.types.DataType
import org.apache.logging.log4j.Level
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.DurationInt

object JdbcOpsUtilsTest {
  /**
   * A config for one database that logs at INFO and sets only the user property; copyWith ignores
   * the new properties and returns this same config.
   */
  final class Config(database: String) extends JdbcOctopus.Config(database, Level.INFO, PropertiesType("user" -> "u")) {
    override def copyWith(newProps: PropertiesType): JdbcOctopus.Config = this
  }

  /**
   * A single bytehouse address, given as a function that the wrappers call to get their address
   * list.
   */
  private val urls = () => Seq(SchemedNetAddress("bytehouse", NetAddress("localhost", 19000)))

  /**
   * Returns a statement wrapper for the given database that connects straight to the server
   * through ByteHouseDriver.
   */
  def statement(db: String): JdbcStatementOctopus[ByteHouseDriver] =
    new JdbcStatementOctopus[ByteHouseDriver](None, urls, new Config(db)) {
      override protected val connectionMode: JdbcConnectionMode = CnchConnectable.ServerDirect
    }

  /**
   * Returns a connection wrapper with the same addresses and mode, for helpers that take a
   * connection implicitly.
   */
  def connection(db: String): JdbcConnectionOctopus[ByteHouseDriver] =
    new JdbcConnectionOctopus[ByteHouseDriver](urls, new Config(db)) {
      override protected val connectionMode: JdbcConnectionMode = CnchConnectable.ServerDirect
    }
}

class JdbcOpsUtilsTest {
  import JdbcOpsUtilsTest._
  import JdbcOpsUtils._

  /**
   * An implicit Level in scope, for any helper that takes a log level implicitly.
   */
  private implicit val logLevel: Level = Level.DEBUG

  @Test
  def readsAndChangesTablesThroughTheServer(): Unit = Using.resource(statement("ops_db")) { stmt =>
    implicit val conn: JdbcConnectionOctopus[ByteHouseDriver] = connection("ops_db")
    // The orders table gets a partition key, a unique key and a setting, so each of them can be
    // read back below.
    executeDdl(stmt)(
      "CREATE TABLE ops_db.orders (id Int64, name String, d Date) ENGINE = CnchMergeTree " +
        "PARTITION BY toYYYYMM(d) ORDER BY id UNIQUE KEY id SETTINGS index_granularity = 8192")
    executeDdl(stmt)("CREATE TABLE ops_db.orders_copy (id Int64, name String, d Date) ENGINE = CnchMergeTree ORDER BY id")
    // Two of the three rows share id 1, and the unique key keeps one of them, which is why the
    // copy later counts 2 rows.
    stmt.op(_ => ())(_().execute(
      "INSERT INTO orders VALUES (1, 'a', '2024-01-05'), (2, 'b', '2024-02-06'), (1, 'c', '2024-01-05')"))

    assertEquals(Seq("orders", "orders_copy"), retrieveTableNames(stmt)("ops_db").sorted)
    assertTrue(retrieveTableDdl(stmt)("ops_db", "orders").contains("UNIQUE KEY id"))
    assertEquals(Seq("id", "name", "d"), retrieveTableSchema(stmt)("orders").keys.toSeq)
    // Partition ids are toYYYYMM of d: 2024-01-05 gives 202401 and 2024-02-06 gives 202402.
    assertEquals(Seq("202401", "202402"), retrieveTablePartitionIds(stmt)("orders"))

    // Both table types report the partition key; only the Cnch result is checked for the unique
    // key.
    val cnchTable = retrieveClickHouseTable(stmt)("ops_db", "orders", CnchTableType)
    assertEquals(("toYYYYMM(d)", "id"), (cnchTable.partitionKey, cnchTable.uniqueKey))
    val ceTable = retrieveClickHouseTable(stmt)("ops_db", "orders", CeTableType)
    assertEquals("toYYYYMM(d)", ceTable.partitionKey)

    // Adapts the wrapper into an operable over a plain Statement by calling the wrapper's
    // statement supplier inside op.
    val rawStmt = new CallByLambdaOperable0[Statement] {
      override def op[U](init: Statement => Unit)(f: Statement => U): U = stmt.op(_ => ())(s => f(s()))
    }
    // insertFromTable returns a resource, which is closed here right away.
    Using.resource(insertFromTable(rawStmt)("orders", "orders_copy", Seq("id", "name", "d")))(_ => ())
    assertEquals(2, stmt.op(_ => ())(s => Using.resource(s().executeQuery("SELECT count(*) FROM orders_copy")) { rs => rs.next(); rs.getInt(1) }))

    assertTrue(existsTable("orders_copy"))
    // '_' in a name is a wildcard to the metadata; only a table of this very name counts.
    assertFalse(existsTable("orders_cop_"))
    dropTableIfExists(stmt)("orders_copy")
    assertFalse(existsTable("orders_copy"))

    // Only the setting given explicitly in the DDL comes back.
    assertEquals(Map("index_granularity" -> "8192"), retrieveTableSettings("orders"))
    // The partition column d counts as an upsert key column alongside the unique key id.
    assertEquals(Set("d", "id"), retrieveUpsertKeyColumnNames("orders"))
    // This connection is closed by hand, because Using manages only stmt.
    conn.close()
  }

  @Test
  def settingsAreKeptPerConnection(): Unit = Using.resource(statement("ops_db")) { stmt =>
    // Both settings end up in the connection's own settings map, which is read back through
    // unwrap.
    enableInteractiveTransaction(stmt)
    applySetting(stmt)(ClickHouseSettings.MaxThreads(4))
    val settings = stmt.op(_ => ())(_().getConnection.unwrap(classOf[com.bytedance.bytehouse.jdbc.stub.StubConnection]).settings)
    assertEquals("1", settings("enable_interactive_transaction"))
    assertEquals("4", settings("max_threads"))
  }

  @Test
  def tableSettingsOfAServerThatCannotParseThemAreEmpty(): Unit = {
    // Builds an operable whose connection answers createStatement with another proxy and close
    // with null, and throws SQLException with the given message on any other call, such as running
    // a query.
    def failingWith(message: String): CallByLambdaOperable0[LazyConnection] = new CallByLambdaOperable0[LazyConnection] {
      private val handler: InvocationHandler = (_, method, _) => method.getName match {
        case "createStatement" => Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[Statement]), handler)
        case "close" => null
        case _ => throw new SQLException(message)
      }
      private val failing = Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[Connection]), handler).asInstanceOf[Connection]

      override def op[U](init: LazyConnection => Unit)(f: LazyConnection => U): U =
        f(new LazyConnection(SchemedNetAddress("bytehouse", NetAddress("localhost", 1)), _ => scala.util.Success(failing)))
    }

    // A failure whose message reports a syntax error at SETTINGS gives an empty map, while any
    // other failure is rethrown.
    assertEquals(Map.empty, retrieveTableSettings("t")(failingWith("DB::ExceptionDB::Exception: Syntax error: at SETTINGS")))
    assertThrows(classOf[SQLException], () => retrieveTableSettings("t")(failingWith("DB::ExceptionDB::Exception: no table")))
  }

  @Test
  def batchLookupGroupsTheRowsOfKeysGivenAsAnIterator(): Unit = Using.resource(statement("ops_lookup")) { stmt =>
    // The dim table has one row for id 1, two rows for id 2 and none for id 3.
    executeDdl(stmt)("CREATE TABLE ops_lookup.dim (id Int64, name String) ENGINE = CnchMergeTree ORDER BY id")
    stmt.op(_ => ())(_().execute("INSERT INTO dim VALUES (1, 'a'), (2, 'b'), (2, 'c')"))
    val (names, types, keys) = (Array("id", "name"), Array[DataType](DataTypes.BIGINT(), DataTypes.STRING()), Array("id"))
    // The handler is built from a SQL builder, a result-set reader and a key extractor, all over
    // the same names and types, with id as the key.
    val handler = new JdbcBatchLookupOperationHandler(stmt, new BatchLookupSqlConstructor("dim", names, types, keys, SettingsClauseSetting.of()),
      new ResultSetRowDataConstructor(names, types), new RowDataExtractor(names, types, keys))
    // The keys arrive as a one-pass iterator; each key appears in the result, with its matching
    // rows grouped under it and an empty list when nothing matches. The rows are sorted before
    // comparing because their order is not asserted.
    val found = handler.lookup(Iterator(1L, 2L, 3L).map(id => GenericRowData.of(Long.box(id))))
    assertEquals(Map(1L -> Seq("a"), 2L -> Seq("b", "c"), 3L -> Seq()),
      found.map { case (key, rows) => key.getLong(0) -> rows.asScala.map(_.getString(1).toString).toSeq.sorted })
  }

  @Test
  def transactionsCommitOrRollBack(): Unit = Using.resource(statement("txn_db")) { stmt =>
    executeDdl(stmt)("CREATE TABLE txn_db.events (id Int64) ENGINE = CnchMergeTree ORDER BY id")
    def count(): Int = stmt.op(_ => ())(s => Using.resource(s().executeQuery("SELECT count(*) FROM events")) { rs => rs.next(); rs.getInt(1) })

    // Two inserts run as one transaction, and awaitComplete waits up to 10 seconds for a final
    // status.
    val committed = new TransactionProcedure(Seq("INSERT INTO events VALUES (1)", "INSERT INTO events VALUES (2)")).execute(stmt)
    assertEquals(TransactionStatus.Committed, committed.awaitComplete(10.seconds))
    assertEquals(2, count())
    assertEquals(TransactionStatus.Committed, committed.getStatus(stmt))
    assertFalse(committed.isRunning(stmt))

    // reExecute runs the same statements under a new transaction id, which adds two more rows.
    val again = committed.reExecute(stmt)
    assertNotEquals(committed.txnId, again.txnId)
    assertEquals(TransactionStatus.Committed, again.awaitComplete(10.seconds))
    assertEquals(4, count())

    // The second insert targets a missing table, so the whole transaction aborts and the count
    // stays at 4.
    val aborted = new TransactionProcedure(Seq("INSERT INTO events VALUES (5)", "INSERT INTO no_such_table VALUES (1)")).execute(stmt)
    assertEquals(TransactionStatus.Aborted, aborted.awaitComplete(10.seconds))
    assertEquals(TransactionStatus.Aborted, aborted.getStatus(stmt))
    assertEquals(4, count())

    // A transaction opened by hand reports Running until it is rolled back.
    stmt.op(_ => ()) { s =>
      s().execute("BEGIN TRANSACTION")
      val running = s().getCurrentTxnId.get
      assertEquals(TransactionStatus.Running, s().getTxnStatus(running))
      s().execute("ROLLBACK")
    }
  }
}
