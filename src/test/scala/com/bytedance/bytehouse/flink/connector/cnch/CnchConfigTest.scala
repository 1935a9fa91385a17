/*
 * Checks CnchConfig's rules through its public surface: building a config with copy validates it,
 * merge overlays another config and validates again, toString prints options unwrapped with
 * credentials masked, the query-settings string parses into SETTINGS clause entries, and the sink
 * mode follows from the mode setting, the upsert flag and whether the schema has a primary key.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import java.util.{Arrays, Collections}

import scala.concurrent.duration._

import com.bytedance.bytehouse.flink.table.RowKindUtils.SinkMode
import org.apache.flink.table.api.DataTypes
import org.apache.flink.table.catalog.{Column, ResolvedSchema, UniqueConstraint}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class CnchConfigTest {

  /**
   * Every test derives its variants from this minimal config with copy, so each variant runs the
   * construction checks again.
   */
  private val base = CnchConfig("db", "t")

  /**
   * The by-name parameter delays building the config until assertThrows calls the lambda; an eager
   * parameter would throw before the assertion could catch it.
   */
  private def rejects(config: => CnchConfig): Unit = assertThrows(classOf[IllegalArgumentException], () => config)

  @Test
  def constructionChecksTheSettings(): Unit = {
    // One millisecond below the minimum flush interval.
    rejects(base.copy(flushInterval = CnchConfig.MinFlushInterval - 1.milli))
    rejects(base.copy(flushBatchSize = 99))
    rejects(base.copy(dumpParallelism = 0))
    rejects(base.copy(dumpParallelism = 33))
    // Exactly-once is refused first with no job ID, then with a job ID but an infinite transaction
    // timeout.
    rejects(base.copy(sinkStrategy = "EXACTLY_ONCE_TRANSACTION"))
    rejects(base.copy(sinkStrategy = "EXACTLY_ONCE_TRANSACTION", jobId = Some("job"), sinkTransactionTimeout = Duration.Inf))
    rejects(base.copy(sinkStrategy = "AT_MOST_ONCE"))
    rejects(base.copy(isJdbcThroughGateway = true))
    // Bounds are inclusive, and only the transactional strategy needs a finite timeout.
    base.copy(flushInterval = CnchConfig.MinFlushInterval, flushBatchSize = 100, dumpParallelism = 32, sinkTransactionTimeout = Duration.Inf)
  }

  @Test
  def mergeLetsTheOtherConfigOverrideAndValidatesAgain(): Unit = {
    val defaults = base.copy(
      jobId = Some("job"), username = Some("u"), password = Some("p"), querySettings = Some("a=1"),
      gatewayRegion = Some("CN_NORTH"), flushBatchSize = 500)
    val other = CnchConfig("db2", "t2", username = Some("u2"), flushParallelism = Some(3))
    // Database, table, job ID and the Options that other leaves as None stay as they were, Options
    // that other sets replace them, and flushBatchSize goes from 500 to 20000, the value other
    // carries.
    assertEquals(defaults.copy(username = Some("u2"), flushParallelism = Some(3), flushBatchSize = 20000), defaults.merge(other))
    // The job ID is not merged, so an exactly-once strategy without this config's job ID fails.
    rejects(base.merge(other.copy(sinkStrategy = "EXACTLY_ONCE_TRANSACTION", jobId = Some("job"))))
  }

  @Test
  def toStringUnwrapsOptions(): Unit = {
    val text = base.copy(jobId = Some("job"), timestampOffset = Some(8.hours)).toString
    assertTrue(text.startsWith("CnchConfig(database=db, tableName=t, jobId=job, executionId=None, "), text)
    assertTrue(text.contains(", timestampOffset=8 hours, querySettings=None, "), text)
    assertTrue(text.endsWith(", shardingKey=None, shardingExpression=None)"), text)
    // Credentials are masked.
    val secret = base.copy(password = Some("pw-1"), gatewaySecretKey = Some("sk-1"), gatewayApiToken = Some("at-1"),
      gatewayServiceToken = Some("st-1")).toString
    // The regex fails if any of the four secret values appears anywhere in the text.
    assertTrue(secret.contains("password=***, ") && !secret.matches(".*(pw|sk|at|st)-1.*"), secret)
  }

  @Test
  def querySettingsBecomeSettingsClauseEntries(): Unit = {
    // The trailing comma yields no entry, and each entry comes back as "key = value" whatever its
    // spacing was; an entry with no "=" throws.
    val settings = base.copy(querySettings = Some("max_threads = 8, log_comment='etl',")).resolvedQuerySettings
    assertEquals(Seq("max_threads = 8", "log_comment = 'etl'"), settings.map(_.toSqlString))
    assertThrows(classOf[IllegalArgumentException], () => base.copy(querySettings = Some("max_threads")).resolvedQuerySettings)
  }

  @Test
  def sinkModeNeedsAPrimaryKeyToUpsert(): Unit = {
    val columns = Arrays.asList[Column](Column.physical("id", DataTypes.INT().notNull()), Column.physical("v", DataTypes.STRING()))
    val keyed = new ResolvedSchema(columns, Collections.emptyList(), UniqueConstraint.primaryKey("pk", Collections.singletonList("id")))
    val unkeyed = ResolvedSchema.of(columns)
    val upsert = base.copy(isUpsert = true)
    assertEquals(SinkMode.Insert, base.getSinkMode(keyed))
    assertEquals(SinkMode.Upsert, upsert.getSinkMode(keyed))
    // A lower-case mode name is accepted.
    assertEquals(SinkMode.UpsertWithDeleteToNull, base.copy(sinkMode = "upsert_with_delete_to_null").getSinkMode(keyed))
    // Even with the upsert flag set, a schema with no primary key gives Insert.
    assertEquals(SinkMode.Insert, upsert.getSinkMode(unkeyed))
    assertThrows(classOf[IllegalArgumentException], () => base.copy(sinkMode = "MERGE").getSinkMode(keyed))
  }
}
