/*
 * Declares the exactly-once settings of the CNCH sink: a defaults holder with a one-minute
 * transaction timeout, a config view that adds a job ID and that timeout to CnchSinkConfig, and
 * the matching option declarations. Validation first runs the inherited checks, then demands a job
 * ID only when the chosen sink strategy is exactly-once.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.flink.configuration._
import com.bytedance.bytehouse.flink.configuration.Implicits._
import org.apache.flink.configuration._
import scala.concurrent.duration._
import scala.util.Try

import ConfigOptionUtils._

trait CnchExactlyOnceSinkConfigDefaults {
  final val DefaultSinkTransactionTimeout: FiniteDuration = 1 minute
}

object CnchExactlyOnceSinkConfigDefaults extends CnchExactlyOnceSinkConfigDefaults

trait CnchExactlyOnceSinkConfig { this: CnchSinkConfig =>

  /**
   * Stays None unless the mixing config overrides it.
   */
  val jobId: Option[String] = None
  val sinkTransactionTimeout: Duration

}

trait CnchExactlyOnceSinkConfigOptions extends ConfigOptionsLike { this: CnchSinkConfigOptions =>

  val jobId: ConfigOption[String] =
    stringOption("job-id", None, Some("the job ID"))
  val sinkTransactionTimeout: ConfigOption[java.time.Duration] =
    durationOption(
      "sink.exactly-once.transaction.timeout",
      Some(CnchExactlyOnceSinkConfigDefaults.DefaultSinkTransactionTimeout),
      Some("maximum wait time since transaction gets checked for exactly-once commit")
    )

  override def validate(config: ReadableConfig): Try[ReadableConfig] =
    super
      .validate(config)
      .map { validConfig =>
        val isExactlyOnce = CnchSinkStrategies.isExactlyOnce(validConfig.get(sinkStrategy))
        // An exactly-once strategy without "job-id" makes require throw, and the surrounding Try
        // map turns that into a Failure instead of propagating it.
        require(!isExactlyOnce || validConfig.contains(jobId), "Unique job ID is mandatory for exactly-once flush")
        validConfig
      }
}
