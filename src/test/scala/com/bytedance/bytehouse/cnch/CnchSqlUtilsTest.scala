/*
 * Pins the exact SQL text built by CnchSqlUtils and CeSqlUtils, and the key clauses that
 * CnchTableDdlInfo pulls out of a CREATE TABLE statement. The shared ddl is used in two ways. It
 * is parsed directly, and it is passed to ClickHouseTable.fromSystemTableQuery, where the table
 * type decides whether keys come from the DDL or from the separate key arguments.
 */
package com.bytedance.bytehouse.cnch

import com.bytedance.bytehouse.ce.CeSqlUtils
import com.bytedance.bytehouse.clickhouse.ClickHouseTable
import com.bytedance.bytehouse.clickhouse.ClickHouseTable.{CeTableType, CnchTableType}
import com.bytedance.bytehouse.table.TableSchema.BasicTableSchema
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertTrue}
import org.junit.jupiter.api.Test

import java.util.Optional

class CnchSqlUtilsTest {

  /**
   * The COMMENT on `name` contains the text ORDER BY, so a parser matching keywords anywhere would
   * be misled. The expected ORDER BY columns show that only the real clause is read.
   */
  private val ddl =
    """CREATE TABLE db.t UUID 'e1a6b6a8-0000-4000-8000-000000000001'
      |(
      |    `id` Int64,
      |    `name` String COMMENT 'ORDER BY name',
      |    `ts` DateTime
      |)
      |ENGINE = CnchMergeTree
      |PARTITION BY toYYYYMM(ts)
      |CLUSTER BY (id, `name`) INTO 8 BUCKETS
      |ORDER BY (id, `name`)
      |UNIQUE KEY id
      |SETTINGS index_granularity = 8192, enable_unique_partial_update = 1""".stripMargin

  @Test
  def transactionTableAndSystemQueriesQuoteTheirValues(): Unit = {
    import CnchSqlUtils._
    assertEquals(Seq("BEGIN TRANSACTION", "COMMIT", "ROLLBACK"), Seq(sqlTransactionBegin, sqlTransactionCommit, sqlTransactionRollback))
    assertEquals("SELECT currentTransactionID() AS `txn_id`", sqlGetCurrentTransactionId("txn_id"))
    // The transaction id is emitted as a quoted string literal, not a bare number.
    assertEquals("SELECT commit_ts FROM system.cnch_transactions WHERE txn_id = '42'", sqlGetTransactionStatus("42"))
    // A single quote inside the table name is escaped with a backslash.
    assertEquals("SELECT partition_key, unique_key FROM system.cnch_tables WHERE database = currentDatabase() AND name = 't\\'x'",
      sqlShowTableKeys("t'x"))
    assertEquals("SELECT name, value FROM system.cnch_table_settings WHERE database = currentDatabase() AND table = 't'",
      sqlShowTableSettings("t"))
    assertEquals("SELECT uuid, partition_key, sorting_key, primary_key, sampling_key, create_table_query FROM system.tables " +
      "WHERE database = 'db' AND name = 't'", CeSqlUtils.sqlGetTableDefinition("db", "t"))
    // Table names are backquoted and the column list is written on both sides, one column per
    // line.
    assertEquals("INSERT INTO `db`.`t` (\n  a,\n  b\n)\nSELECT\n  a,\n  b\nFROM `db`.`buf`",
      sqlInsertFromTable("db", "buf", "t", Seq("a", "b")))
  }

  @Test
  def ddlInfoReadsTheKeyClausesAfterTheEngine(): Unit = {
    val info = new CnchTableDdlInfo(ddl)
    // The expression is kept verbatim, backquotes included, while the column lists below have
    // their backquotes stripped.
    assertEquals("(id, `name`)", info.exprClusterBy)
    assertFalse(info.isClusterByExplicitExpression)
    assertEquals(8, info.numBuckets)
    assertEquals(Seq("id", "name"), info.colNamesClusterBy)
    assertEquals(Seq("id", "name"), info.colNamesOrderBy)
    // The ddl has no PRIMARY KEY clause, yet the primary key columns come out equal to the ORDER
    // BY columns.
    assertEquals(Seq("id", "name"), info.colNamesPrimaryKey)
    assertEquals(Seq("id"), info.colNamesUniqueKey)
    // Partition columns are the column names found inside the expression toYYYYMM(ts).
    assertEquals(Seq("ts"), info.colNamesPartitionBy)
    assertEquals(Optional.of("ts"), info.optionalColNamesPartitionBy())
    assertEquals(Optional.of("toYYYYMM(ts)"), info.optionalExprPartitionBy())

    // Uses the EXPRESSION form of CLUSTER BY, an engine with parentheses, and PRIMARY KEY written
    // before ORDER BY.
    val explicit = new CnchTableDdlInfo(
      "CREATE TABLE db.u (`id` Int64, `k` String) ENGINE = CnchMergeTree() " +
        "CLUSTER BY EXPRESSION cityHash64(id, 'a b') % 4 INTO 4 BUCKETS PRIMARY KEY id ORDER BY (id, k)")
    assertTrue(explicit.isClusterByExplicitExpression)
    // The expression ends at INTO even though it holds a quoted string with a space and a comma;
    // only id counts as a column.
    assertEquals(("cityHash64(id, 'a b') % 4", 4, Seq("id")), (explicit.exprClusterBy, explicit.numBuckets, explicit.colNamesClusterBy))
    assertEquals((Seq("id"), Seq("id", "k")), (explicit.colNamesPrimaryKey, explicit.colNamesOrderBy))
    // Without PARTITION BY, both Optionals are empty rather than holding an empty string.
    assertEquals((Optional.empty(), Optional.empty()), (explicit.optionalColNamesPartitionBy(), explicit.optionalExprPartitionBy()))

    val plain = new CnchTableDdlInfo("CREATE TABLE db.v (`id` Int64) ENGINE = CnchMergeTree ORDER BY tuple()")
    // With no CLUSTER BY the result is an empty expression, 0 buckets and no columns, and ORDER BY
    // tuple() gives no sort columns.
    assertEquals(("", 0, Nil, Nil), (plain.exprClusterBy, plain.numBuckets, plain.colNamesClusterBy, plain.colNamesOrderBy))
  }

  @Test
  def clickHouseTableTakesCnchKeysFromTheDdl(): Unit = {
    val schema = BasicTableSchema(Seq("id" -> "Int64"))
    // For CnchTableType the empty key arguments are ignored and every key is read from the ddl.
    // The primary key mirrors the ORDER BY clause, and the unique key "id" also comes from the ddl
    // even though Some("") is passed.
    val cnch = ClickHouseTable.fromSystemTableQuery("db", "t", "", "", "", "", "", ddl, Some(""), schema, CnchTableType)
    assertEquals(Seq("toYYYYMM(ts)", "(id, `name`)", "(id, `name`)", "", "id"),
      Seq(cnch.partitionKey, cnch.sortingKey, cnch.primaryKey, cnch.samplingKey, cnch.uniqueKey))
    // For CeTableType the passed partition "p" and sorting "s" win and the primary key stays as
    // passed, but the unique key is still "id" from the ddl, not the passed "u".
    val ce = ClickHouseTable.fromSystemTableQuery("db", "t", "p", "s", "", "", "", ddl, Some("u"), schema, CeTableType)
    assertEquals(Seq("p", "s", "", "id"), Seq(ce.partitionKey, ce.sortingKey, ce.primaryKey, ce.uniqueKey))
  }
}
