/*
 * Checks that the options built by JdbcExecutionOptions' builder carry over into a CnchConfig
 * through patch, and that bad values are refused. The first test sets every builder option,
 * patches a base config, and compares the result with a copy of that base in which each option has
 * replaced its field. The second test shows that checks happen at two points: some setters throw
 * at once, while a bad batch size is only refused when patch builds the new config.
 */
package com.bytedance.bytehouse.flink.connector.cnch.api.java

import scala.concurrent.duration._

import com.bytedance.bytehouse.flink.connector.cnch.CnchConfig
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class JdbcExecutionOptionsTest {

  /**
   * The base config has fields the builder overrides (jobId, flushParallelism, metricsLogLevel)
   * and one it leaves alone (username), so both replacement and carry-over are visible.
   */
  private val config = CnchConfig("db", "t", jobId = Some("old"), username = Some("u"), flushParallelism = Some(2), metricsLogLevel = "WARN")

  @Test
  def builtOptionsPatchEveryExecutionField(): Unit = {
    val patched = JdbcExecutionOptions.builder()
      .withJobId("job")
      .withQueryTimeout(30000)
      .withBatchIntervalMs(2000)
      .withBatchSize(500)
      .withFlushQueueCapacity(3)
      .withMaxRetries(2)
      .setDumpParallelism(4)
      .withSinkStrategy("exactly_once_transaction")
      .withSinkTransactionTimeoutMs(120000)
      .withSinkDataValidationMode("LENIENT")
      .withMetricsUpdateIntervalMs(5000)
      .enableWorkerDirectFlush()
      .build()
      .patch(config)
    // Settings not given to the builder, flushParallelism and metricsLogLevel here, fall back to defaults.
    val expected = config.copy(
      jobId = Some("job"), jdbcQueryTimeout = 30.seconds, flushInterval = 2.seconds, flushBatchSize = 500,
      flushQueueCapacity = 3, flushMaxRetries = 2, flushParallelism = None, dumpParallelism = 4,
      sinkStrategy = "exactly_once_transaction", sinkTransactionTimeout = 2.minutes, sinkDataValidationMode = "LENIENT",
      metricsUpdateInterval = 5.seconds, metricsLogLevel = CnchConfig.DefaultMetricsLogLevel)
    // Millisecond inputs become durations: 30000 gives 30 seconds, 2000 gives 2 seconds and 120000
    // gives 2 minutes.
    assertEquals(expected, patched)
    // Worker-direct flush is off unless enabled.
    assertEquals(CnchConfig("db", "t", username = Some("u"), isFlushWorkerDirect = false), JdbcExecutionOptions.builder().build().patch(config))
  }

  @Test
  def invalidSettingsAreRejected(): Unit = {
    val builder = JdbcExecutionOptions.builder()
    // A blank job id, a zero queue capacity and an unknown sink strategy are refused by the setter
    // itself, before build is reached.
    assertThrows(classOf[IllegalArgumentException], () => builder.withJobId(" "))
    assertThrows(classOf[IllegalArgumentException], () => builder.withFlushQueueCapacity(0))
    assertThrows(classOf[IllegalArgumentException], () => builder.withSinkStrategy("AT_MOST_ONCE"))
    // patch builds a new CnchConfig, whose own checks still apply.
    assertThrows(classOf[IllegalArgumentException], () => builder.withBatchSize(50).build().patch(config))
  }
}
