/*
 * Flink configuration options for the CNCH sink, added to the common ClickHouse sink options: a
 * string key that selects the flush strategy and a deprecated boolean for flushing straight to
 * workers. Both keys default to the values in CnchSinkConfigDefaults.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import org.apache.flink.configuration.ConfigOption

import com.bytedance.bytehouse.flink.configuration.ConfigOptionUtils._
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseSinkConfigCommonOptions

trait CnchSinkConfigOptions extends ConfigOptionsLike with ClickHouseSinkConfigCommonOptions {

  val sinkStrategy: ConfigOption[String] =
    stringOption(
      "sink.strategy",
      Some(CnchSinkConfigDefaults.DefaultSinkStrategy),
      Some("the strategy of flushing data into CNCH table")
    )

  @Deprecated
  val isFlushWorkerDirect: ConfigOption[Boolean] =
    booleanOption(
      "sink.enable-worker-direct",
      Some(CnchSinkConfigDefaults.DefaultIsFlushWorkerDirect),
      Some("flushing data directly to CNCH workers")
    )

}
