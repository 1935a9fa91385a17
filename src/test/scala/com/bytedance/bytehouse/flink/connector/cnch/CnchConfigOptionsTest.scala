/*
 * Checks that Flink Configuration entries map onto CnchConfig fields, and that validate rejects
 * inconsistent combinations with specific messages. conf always supplies the database and
 * table-name, so each case adds only the options it tests.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import scala.collection.JavaConverters._
import scala.concurrent.duration._

import org.apache.flink.configuration.Configuration
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class CnchConfigOptionsTest {

  /**
   * Entries passed in are merged after the defaults, so a repeated key overrides them.
   */
  private def conf(entries: (String, String)*): Configuration =
    Configuration.fromMap((Map("database" -> "db", "table-name" -> "t") ++ entries).asJava)

  private def failureOf(entries: (String, String)*): String =
    // failed.get throws when validation succeeds, so this helper only suits cases expected to
    // fail.
    CnchConfigOptions.validate(conf(entries: _*)).failed.get.getMessage

  @Test
  def readsOptionsIntoCnchConfig(): Unit = {
    // Durations are written as text such as "5 s" or "8 hours". The row limit 5000000000 is larger
    // than Int.MaxValue, so it needs a Long.
    val config = CnchConfigOptions.toInternalConfig(conf(
      "job-id" -> "job-1",
      "sink.strategy" -> "exactly_once_transaction",
      "sink.flush.interval" -> "5 s",
      "lookup.cache.ttl" -> "10 min",
      "sink.group-by.number-of-groups" -> "4",
      "sink.max-rows-per-second" -> "5000000000",
      "sink.enable-staging-area-for-write" -> "false",
      "timestamp-offset" -> "8 hours",
      "gateway.port" -> "9000"))
    // Every option left unset reads as the constructor's default, optional ones as None.
    val expected = CnchConfig(
      "db",
      "t",
      jobId = Some("job-1"),
      sinkStrategy = "exactly_once_transaction",
      flushInterval = 5.seconds,
      lookupCacheTtl = Some(10.minutes),
      groupByNumberOfGroups = Some(4),
      maxRowsPerSecond = Some(5000000000L),
      enableStagingAreaForWrite = Some(false),
      timestampOffset = Some(8.hours),
      gatewayPort = 9000)
    // Case-class equality compares every field, so any option read wrongly or left at a wrong
    // default fails here.
    assertEquals(expected, config)
    // An unparseable duration fails in toInternalConfig itself with NumberFormatException, not
    // later in validate.
    assertThrows(classOf[NumberFormatException], () => CnchConfigOptions.toInternalConfig(conf("timestamp-offset" -> "8 o'clock")))
  }

  @Test
  def validateRejectsInconsistentOptions(): Unit = {
    // The strategy is written in upper case, yet the missing job id still fails validation, so the
    // value matches regardless of case.
    val exactlyOnce = "sink.strategy" -> "EXACTLY_ONCE_TRANSACTION"
    assertTrue(CnchConfigOptions.validate(conf(exactlyOnce, "job-id" -> "job-1")).isSuccess)
    // The "requirement failed:" prefix comes from Scala's require.
    assertEquals("requirement failed: Unique job ID is mandatory for exactly-once flush", failureOf(exactlyOnce))

    val gateway = "jdbc.enable-gateway-connection" -> "true"
    assertEquals("requirement failed: Region must be specified for Gateway", failureOf(gateway))
    // A region without the prefix used below needs no credentials.
    assertTrue(CnchConfigOptions.validate(conf(gateway, "gateway.region" -> "CN_NORTH")).isSuccess)

    val volcano = Seq(gateway, "gateway.region" -> "volcano_cn_north")
    val missingCredential = "requirement failed: Missing access key ID or API token or service token for Gateway in Volcano"
    assertEquals(missingCredential, failureOf(volcano: _*))
    // Supplying both an API token and a service token still fails with the same message.
    assertEquals(missingCredential, failureOf(volcano ++ Seq("gateway.api-token" -> "t", "gateway.service-token" -> "s"): _*))
    assertTrue(CnchConfigOptions.validate(conf(volcano ++ Seq("gateway.access-key-id" -> "ak", "gateway.secret-key" -> "sk"): _*)).isSuccess)
    // An access key ID without a secret key fails with a different message from the
    // missing-credential one.
    assertTrue(failureOf(volcano :+ ("gateway.access-key-id" -> "ak"): _*).contains("Access key ID and secret key"))

    // An impersonated user ID without a service token fails, and so does a service token with only
    // an impersonated account ID.
    assertTrue(failureOf("gateway.impersonated-user-id" -> "u").contains("If Service Token is provided"))
    assertTrue(failureOf("gateway.service-token" -> "s", "gateway.impersonated-account-id" -> "a").contains("If Service Token is provided"))

    // The account/username pairing is only checked when flushing through the server.
    assertTrue(CnchConfigOptions.validate(conf("gateway.account" -> "a")).isSuccess)
    // With worker-direct flushing turned off, an account without a username fails.
    assertTrue(failureOf("gateway.account" -> "a", "sink.enable-worker-direct" -> "false").contains("Account ID and username"))
  }
}
