/*
 * Runs Flink SQL jobs end to end against the server that exec and query reach over JDBC. Each test
 * creates the target table with exec, declares a Flink table with the 'cnch' connector over it,
 * runs a job and reads the result back through query. The tests cover plain, upsert and
 * exactly-once inserts, a map of TIME values, group-by routing, option validation, batch scans
 * split by size and narrowed by a filter, and lookup joins with each lookup and cache option set.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.flink.connector.cnch.api.java.CnchSinkFunctionBuilderTest.{exec, query}
import com.bytedance.bytehouse.flink.table.connector.sink.GroupedDataStreamSinkProvider
import org.apache.flink.configuration.Configuration
import org.apache.flink.table.api.{DataTypes, EnvironmentSettings, TableEnvironment}
import org.apache.flink.table.catalog.{Column, ResolvedSchema}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class CnchTableFactoryTest {

  /**
   * Default parallelism is 2. The checkpoint interval is set only when it is positive, so jobs
   * without it never checkpoint. batch chooses batch mode, and streaming is the default.
   */
  private def tableEnv(checkpointMillis: Long = 0, batch: Boolean = false): TableEnvironment = {
    val conf = new Configuration()
    conf.setString("parallelism.default", "2")
    if (checkpointMillis > 0) conf.setString("execution.checkpointing.interval", s"$checkpointMillis ms")
    val settings = EnvironmentSettings.newInstance().withConfiguration(conf)
    TableEnvironment.create((if (batch) settings.inBatchMode() else settings.inStreamingMode()).build())
  }

  /** A `cnch` table `name` of db.rows with the columns id and name and the options given. */
  private def cnch(env: TableEnvironment, name: String, db: String, options: String = "", key: Boolean = false): Unit =
    // With key set, the table gets a NOT ENFORCED primary key on id; the upsert case passes key =
    // true.
    env.executeSql(s"CREATE TABLE $name (id BIGINT, name STRING${if (key) ", PRIMARY KEY (id) NOT ENFORCED" else ""}) " +
      s"WITH ('connector' = 'cnch', 'database' = '$db', 'table-name' = 'rows'$options)")

  /**
   * Each row comes back as its fields joined by a space, such as "1 a".
   */
  private def rows(db: String): Seq[String] = query(db, s"SELECT id, name FROM $db.rows ORDER BY id").map(_.mkString(" "))

  private def insert(env: TableEnvironment, table: String, values: String): Unit =
    // await blocks until the insert job has finished, so the caller reads the table only after the
    // job is done.
    env.executeSql(s"INSERT INTO $table SELECT * FROM (VALUES $values) AS v (id, name)").await()

  /**
   * Six rows: id 1 three times (a, c, d), id 2 once and id 3 twice (x, y). The CAST on the first
   * value types the whole id column as BIGINT.
   */
  private val values = "(CAST(1 AS BIGINT), 'a'), (2, 'b'), (1, 'c'), (3, 'x'), (3, 'y'), (1, 'd')"

  @Test
  def insertsUpsertsAndCommitsExactlyOnceFromSql(): Unit = {
    exec("sql_ins", "CREATE TABLE sql_ins.rows (id Int64, name String) ENGINE = CnchMergeTree ORDER BY id")
    val env = tableEnv()
    cnch(env, "ins", "sql_ins")
    insert(env, "ins", values)
    // A plain insert keeps every duplicate, and the result is sorted because the order among the
    // id 1 rows is not fixed.
    assertEquals(Seq("1 a", "1 c", "1 d", "2 b", "3 x", "3 y"), rows("sql_ins").sorted)

    // A changelog: key 1 is inserted, updated, then deleted (its count passes 2); key 3 is updated.
    exec("sql_ups", "CREATE TABLE sql_ups.rows (id Int64, name String) ENGINE = CnchMergeTree ORDER BY id UNIQUE KEY id")
    cnch(env, "ups", "sql_ups", ", 'sink.mode' = 'UPSERT'", key = true)
    // For key 1 the count reaches 3, so HAVING retracts its earlier row and the sink deletes it.
    // Key 3 ends with MAX(x, y) = y, and key 2 stays b, which gives "2 b" and "3 y".
    env.executeSql(s"INSERT INTO ups SELECT id, MAX(name) FROM (VALUES $values) AS v (id, name) GROUP BY id HAVING COUNT(*) <= 2").await()
    assertEquals(Seq("2 b", "3 y"), rows("sql_ups"))

    exec("sql_eo", "CREATE TABLE sql_eo.rows (id Int64, name String) ENGINE = CnchMergeTree ORDER BY id")
    // Checkpoints every 300 ms, because the exactly-once strategy writes its rows to the target
    // only when checkpoints complete.
    val eoEnv = tableEnv(checkpointMillis = 300)
    cnch(eoEnv, "eo", "sql_eo", ", 'sink.strategy' = 'EXACTLY_ONCE_TRANSACTION', 'job-id' = 'sql'")
    insert(eoEnv, "eo", values)
    assertEquals(6, rows("sql_eo").size)
    // After the job ends, no table whose name starts with sink_buffer is left in the database.
    assertEquals(Seq.empty, query("sql_eo", "SHOW TABLES FROM sql_eo").map(_.head.toString).filter(_.startsWith("sink_buffer")))
  }

  @Test
  def writesTheTimeValuesOfAMap(): Unit = {
    exec("sql_time", "CREATE TABLE sql_time.rows (id Int64, m Map(String, String)) ENGINE = CnchMergeTree ORDER BY id")
    val env = tableEnv()
    env.executeSql("CREATE TABLE tm (id BIGINT, m MAP<STRING, TIME>) " +
      "WITH ('connector' = 'cnch', 'database' = 'sql_time', 'table-name' = 'rows', 'sink.flush.max-retries' = '0')")
    env.executeSql("INSERT INTO tm VALUES (1, MAP['start', TIME '01:30:00'])").await()
    // The TIME value 01:30:00 is stored in the String map as "01:30".
    assertEquals(Seq("""1 {"start":"01:30"}"""), query("sql_time", "SELECT id, m FROM sql_time.rows").map(_.mkString(" ")))
  }

  @Test
  def groupByOptionsRouteRowsByGroup(): Unit = {
    exec("sql_grp", "CREATE TABLE sql_grp.rows (id Int64, name String) ENGINE = CnchMergeTree ORDER BY id")
    val env = tableEnv()
    // Rows are routed by id into 2 groups by the expression id % 3, and all six rows must still
    // arrive.
    cnch(env, "grp", "sql_grp", ", 'sink.group-by.key' = 'id', 'sink.group-by.expression' = 'id % 3', 'sink.group-by.number-of-groups' = '2'")
    insert(env, "grp", values)
    assertEquals(6, rows("sql_grp").size)
    val schema = ResolvedSchema.of(Column.physical("id", DataTypes.BIGINT()), Column.physical("name", DataTypes.STRING()))
    val grouped = CnchConfig("sql_grp", "rows", groupByKey = Some("id"), groupByNumberOfGroups = Some(2))
    // The provider type is decided from the config: a group-by key gives
    // GroupedDataStreamSinkProvider, and removing the key gives another provider. A null context
    // is enough for this choice.
    assertTrue(new CnchTableSink(schema, grouped).getSinkRuntimeProvider(null).isInstanceOf[GroupedDataStreamSinkProvider])
    assertFalse(new CnchTableSink(schema, grouped.copy(groupByKey = None)).getSinkRuntimeProvider(null).isInstanceOf[GroupedDataStreamSinkProvider])
  }

  @Test
  def refusesMissingUnknownAndConflictingOptions(): Unit = {
    val env = tableEnv()
    // Declares a temporary table with the given options, runs an insert that must fail, and joins
    // the messages of the whole cause chain, because the connector's message may sit below Flink's
    // wrappers. The finally block drops the table, so each call can reuse the name bad.
    def failure(ddlOptions: String): String = {
      env.executeSql(s"CREATE TEMPORARY TABLE bad (id BIGINT, name STRING) WITH ('connector' = 'cnch'$ddlOptions)")
      try Iterator.iterate[Throwable](assertThrows(classOf[Exception], () => insert(env, "bad", values)))(_.getCause)
        .takeWhile(_ != null).map(e => String.valueOf(e.getMessage)).mkString("\n")
      finally env.executeSql("DROP TEMPORARY TABLE bad")
    }
    assertTrue(failure(", 'database' = 'db'").contains("Missing required options are:\n\ntable-name"))
    assertTrue(failure(", 'database' = 'db', 'table-name' = 't', 'no.such' = '1'").contains("Unsupported options found for 'cnch'"))
    assertTrue(failure(", 'database' = 'db', 'table-name' = 't', 'sink.strategy' = 'EXACTLY_ONCE_TRANSACTION'")
      .contains("Unique job ID is mandatory for exactly-once flush"))
  }

  @Test
  def scansEveryRowOnceInSplitsNarrowedByTheFilter(): Unit = {
    exec("sql_scan", "CREATE TABLE sql_scan.rows (id Int64, name String) ENGINE = CnchMergeTree ORDER BY id")
    // Batch mode. The datagen table yields ids 1 to 300 once each.
    val env = tableEnv(batch = true)
    env.executeSql("CREATE TABLE seq (id BIGINT) WITH ('connector' = 'datagen', 'fields.id.kind' = 'sequence', " +
      "'fields.id.start' = '1', 'fields.id.end' = '300', 'number-of-rows' = '300')")
    cnch(env, "scan", "sql_scan", ", 'scan.max-split-size' = '50'")
    env.executeSql("INSERT INTO scan SELECT id, CONCAT('n', CAST(id AS STRING)) FROM seq").await()
    def select(sql: String) = env.executeSql(sql).collect().asScala.map(r => (0 until r.getArity).map(r.getField).mkString(" ")).toList
    // The sum of 1 to 300 is 45150. With splits of at most 50 rows, matching totals and distinct
    // counts show that each row was read once.
    assertEquals(List("300 300 45150"), select("SELECT COUNT(*), COUNT(DISTINCT id), SUM(id) FROM scan"))
    assertEquals(List("n7 7"), select("SELECT name, id FROM scan WHERE id = 7"))
    cnch(env, "third", "sql_scan", ", 'scan.max-split-size' = '50', 'scan.filter-condition' = 'id % 3 = 0'")
    // The filter id % 3 = 0 keeps 100 of the 300 ids, each read once.
    assertEquals(List("100 100"), select("SELECT COUNT(*), COUNT(DISTINCT id) FROM third"))
  }

  @Test
  def lookupJoinsInEachModeAndCache(): Unit = {
    exec("sql_dim", "CREATE TABLE sql_dim.rows (id Int64, name String) ENGINE = CnchMergeTree ORDER BY id",
      "INSERT INTO sql_dim.rows VALUES (1, 'one'), (2, 'two'), (3, 'three')")
    val env = tableEnv()
    env.executeSql("CREATE TABLE probe (id BIGINT, pt AS PROCTIME()) " +
      "WITH ('connector' = 'datagen', 'fields.id.kind' = 'sequence', 'fields.id.start' = '2', 'fields.id.end' = '5')")
    // Seven option sets are tried in turn: sync, sync with a partial cache, sync with cache
    // max-rows -1, async, async with a partial cache, no options, and the cache alone.
    val sync = ", 'lookup.async.scale-factor' = '1'"
    val async = ", 'lookup.batch.max-size' = '1'"
    val partial = ", 'lookup.cache.max-rows' = '10', 'lookup.cache.ttl' = '1 min'"
    for ((options, i) <- Seq(sync, sync + partial, sync + ", 'lookup.cache.max-rows' = '-1'", async, async + partial, "", partial).zipWithIndex) {
      cnch(env, s"dim$i", "sql_dim", options)
      // The probe ids run from 2 to 5 and dim holds 1 to 3, so the inner join yields only ids 2
      // and 3. The result is sorted because arrival order is not fixed.
      val joined = env.executeSql(s"SELECT p.id, d.name FROM probe AS p JOIN dim$i FOR SYSTEM_TIME AS OF p.pt AS d ON p.id = d.id")
        .collect().asScala.map(r => s"${r.getField(0)} ${r.getField(1)}").toList.sorted
      assertEquals(List("2 two", "3 three"), joined, options)
    }
  }
}
