/*
 * Checks the exact SQL text built for CREATE TABLE, inserts and upserts, lookups, selects, deletes
 * and updates, column DDL with positions, SHOW/DESCRIBE/SET statements, and whitespace compaction.
 * Names come out back-quoted exactly once, whether or not they were given with quotes. Settings
 * render as "name = value" joined by commas: strings are single-quoted and booleans become 1 or 0.
 */
package com.bytedance.bytehouse.clickhouse

import com.bytedance.bytehouse.clickhouse.ClickHouseSettings.MaxThreads
import com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils._
import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils._
import com.bytedance.bytehouse.clickhouse.sql.ColumnPosition
import com.bytedance.bytehouse.cnch.CnchSettings._
import com.bytedance.bytehouse.cnch.CnchSqlUtils
import com.bytedance.bytehouse.table.TableSchema.BasicTableSchema
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test

class ClickHouseSqlUtilsTest {

  /**
   * "`name`" is already quoted, and the expected SQL shows it quoted only once.
   */
  private val schema = BasicTableSchema(Seq("id" -> "Int64", "`name`" -> "Nullable(String)"))

  @Test
  def createTableWithItsClausesOrTheDefaultOrderBy(): Unit = {
    // With no cluster, two spaces come before "(". ORDER BY and UNIQUE KEY come from the clause
    // settings in that order.
    assertEquals(
      """CREATE TABLE `db`.`t`  (
        |  `id` Int64,
        |  `name` Nullable(String)
        |)
        |ENGINE = CnchMergeTree()
        |ORDER BY (`id`, `name`)
        |UNIQUE KEY `id`""".stripMargin,
      sqlCreateTable("db", "t", schema,
        clauseSettings = CreateTableClauseSettings(OrderByClauseSetting(Seq("`id`", "`name`")), UniqueKeyClauseSetting(Seq("`id`")))
      )(TableEngineTypes.CnchMergeTree))
    // With no ORDER BY setting, the table gets `ORDER BY tuple()`. The HaUniqueMergeTree engine
    // takes its path from the database and table names.
    assertEquals(
      """CREATE TABLE IF NOT EXISTS `db`.`t` ON CLUSTER `c1` (
        |  `id` Int64,
        |  `name` Nullable(String)
        |)
        |ENGINE = HaUniqueMergeTree('/clickhouse/db/t/{shard}', '{replica}')
        |ORDER BY tuple()""".stripMargin,
      sqlCreateTableIfNotExists("db", "t", schema, Some("c1"))(TableEngineTypes.HaUniqueMergeTree("db", "t")))
  }

  @Test
  def insertsAndUpsertsTakeTheirSettingsBeforeTheValues(): Unit = {
    val fields = Array("id", "name")
    // With no settings the insert ends in a plain VALUES; with settings, the SETTINGS clause and
    // `FORMAT Values` come before the placeholders.
    assertEquals("INSERT INTO `t` (`id`, `name`) VALUES (?, ?)", sqlInsertWithSettings("t", fields, Nil))
    assertEquals("INSERT INTO `t` (`id`, `name`) SETTINGS max_threads = 2, log_queries_min_type = 'QUERY_FINISH' FORMAT Values (?, ?)",
      sqlInsertWithSettings("t", fields, Iterator(MaxThreads(2), LogQueriesMinType("QUERY_FINISH"))))
    // The parallel dump adds three settings: the dump thread count 4 and the partition limit 100
    // are passed in, and the checksum preload is fixed at 0.
    assertEquals("INSERT INTO `t` (`id`, `name`) SETTINGS preload_checksums_and_primary_index_cache = 0, " +
      "max_threads_for_cnch_dump = 4, max_partitions_per_insert_block = 100 FORMAT Values (?, ?)",
      CnchSqlUtils.sqlInsertWithParallelDump("t", fields, 4, Some(100)))
    // Insert-or-ignore gives `dedup_key_mode = 'ignore'` and adds the `_delete_flag_` column with
    // a third placeholder.
    assertEquals("INSERT INTO `t` (`id`, `name`, `_delete_flag_`) SETTINGS dedup_key_mode = 'ignore', " +
      "enable_staging_area_for_write = 1 FORMAT Values (?, ?, ?)",
      UniqueKeyTableSqlUtils.sqlUpsert("t", fields, None, insertOrIgnore = true, Seq(EnableStagingAreaForWrite.by(true))))
    // A partial upsert adds `_update_columns_` and `_delete_flag_`, so four placeholders bind two
    // fields.
    assertEquals("INSERT INTO `t` (`id`, `name`, `_update_columns_`, `_delete_flag_`) VALUES (?, ?, ?, ?)",
      ClickhouseUpsertPartialSqlUtils.sqlUpsertPartial("t", fields, insertOrIgnore = false, Nil))
    // Passing a condition ("id > 0") to an upsert is rejected.
    assertThrows(classOf[IllegalArgumentException], () => UniqueKeyTableSqlUtils.sqlUpsert("t", fields, Some("id > 0"), false, Nil))
  }

  @Test
  def lookupsSelectsDeletesAndUpdatesBindByPosition(): Unit = {
    // Settings keep the order in which they are given, including those appended with `++`.
    val lookupSettings = SettingsClauseSetting.of(MaxThreads(1), SendCacheableTableDefinitions.Enable) ++ Seq(EnablePlanCache.Disable)
    assertEquals("SELECT `id`, `name` FROM `t` WHERE a = ? AND b = ? " +
      "SETTINGS max_threads = 1, send_cacheable_table_definitions = 1, enable_plan_cache = 0",
      sqlLookupWithSettings("t", Array("id", "name"), Array("a", "b"), lookupSettings))
    // Empty settings leave no SETTINGS clause; lookup conditions are written unquoted, as "a = ?".
    assertEquals("SELECT `id` FROM `t` WHERE a = ?", sqlLookupWithSettings("t", Array("id"), Array("a"), Seq.empty[ClickHouseSetting[_]]))
    // Column names are trimmed and quoted once, while the WHERE and SETTINGS text passes through
    // as given.
    assertEquals("SELECT `a`, `b` FROM `db`.`t` WHERE x = 1 SETTINGS max_threads = 2",
      sqlSelect("db", "t", Seq(" a ", "`b`"), Some("x = 1"), Some("max_threads = 2")))
    // No columns selects `*`, and a blank condition adds no WHERE.
    assertEquals("SELECT * FROM `db`.`t`", sqlSelect("db", "t", Nil, Some(" "), None))
    // The single quote in the table name is escaped with a backslash inside the string literal.
    assertEquals("SELECT `position`\nFROM `system`.`columns`\nWHERE database = 'db' AND table = 'it\\'s' AND name = 'c'",
      sqlGetColumnIndex("db", "it's", "c"))
    // Unlike lookups, deletes and updates back-quote their columns and write `=` without spaces.
    assertEquals("ALTER TABLE `t` DELETE WHERE `a`=? AND `b`=?", sqlDelete("t", Array("a", "b")))
    assertEquals("ALTER TABLE `t` UPDATE `x`=?, `y`=? WHERE `a`=?", sqlUpdate("t", Array("x", "y"), Array("a")))
  }

  @Test
  def columnDdlWithEachPosition(): Unit = {
    // The column list is given as a function, so it is read only when a position needs it.
    def clause(position: ColumnPosition) = ColumnPosition.clauseOf(position, () => Array("a", "`b`", "c"))
    // The Unspecified position never reads the columns, which the throwing function proves, and it
    // adds no clause.
    assertEquals("ALTER TABLE `db`.`t` ADD COLUMN `x` Int32", sqlAddColumn("db", "t", "x", "Int32",
      ColumnPosition.clauseOf(ColumnPosition.Unspecified, () => throw new AssertionError("columns read"))))
    assertEquals("ALTER TABLE `db`.`t` ADD COLUMN `x` Int32 FIRST", sqlAddColumn("db", "t", "x", "Int32", clause(ColumnPosition.First)))
    assertEquals("ALTER TABLE `db`.`t` MODIFY COLUMN `x` String AFTER `a`",
      sqlModifyColumn("db", "t", "x", "String", clause(ColumnPosition.After("a"))))
    // Before("c") becomes AFTER the preceding column, `b`; in the next line, Before the first
    // column becomes FIRST, and names match with or without back quotes.
    assertEquals("AFTER `b`", clause(ColumnPosition.Before("c")))
    assertEquals("FIRST", clause(ColumnPosition.Before("`a`")))
    // A column that is not in the list is rejected.
    assertThrows(classOf[IllegalArgumentException], () => clause(ColumnPosition.Before("z")))
    assertEquals("ALTER TABLE `db`.`t` DROP COLUMN IF EXISTS `x`", sqlDropColumnIfExists("db", "t", "x"))
    assertEquals("ALTER TABLE `db`.`t` RENAME COLUMN `x` TO `y`", sqlRenameColumn("db", "t", "x", "y"))
  }

  @Test
  def showDescribeAndSetStatements(): Unit = {
    assertEquals("SHOW DATABASES", CnchSqlUtils.sqlShowDatabases())
    assertEquals("SHOW TABLES FROM `db`", sqlShowTables("db"))
    assertEquals("SHOW CREATE TABLE `db`.`t`", sqlShowCreateTable("db", "t"))
    assertEquals("DESCRIBE TABLE `t`", sqlDescribeTable("t"))
    assertEquals("DESCRIBE TABLE `db`.`t`", sqlDescribeTable("`db`", "t"))
    // The Enable setting renders as 1.
    assertEquals("SET enable_interactive_transaction = 1", sqlSet(InteractiveTransaction.Enable()))
    assertEquals("SET max_threads = 4", sqlSet(MaxThreads(4)))
    // Literals keep their text, a back-quoted part inside one too.
    assertEquals("SELECT a, b FROM t WHERE x = 'p  ,  `q`' AND `r  s` = 1", compact("SELECT a ,b\nFROM t WHERE x='p  ,  `q`' AND `r  s`=1"))
  }
}
