package com.bytedance.bytehouse.flink.connector.cnch

import java.lang.{Boolean => JBool, Integer => JInt}

import com.bytedance.bytehouse.flink.configuration.ConfigOptionUtils._
import org.apache.flink.configuration.ConfigOption

/**
 * The CDW options take their defaults inline.
 */
trait BytehouseConfigDefaults

object BytehouseConfigDefaults extends BytehouseConfigDefaults

/**
 * Settings that only the CDW server understands.
 */
trait BytehouseCdwConfig {
  /** Threads of the server's dump of an insert, 1 to 32. */
  val dumpParallelism: Int
  val maxPartitionsPerBatch: Option[Int]
  val enableStagingAreaForWrite: Option[Boolean]
  /** Takes the group-by and partition keys from the table's DDL when they are not given. */
  val autoInferenceEnable: Boolean
}

trait BytehouseConfigOptions extends ConfigOptionsLike {

  val dumpParallelism: ConfigOption[JInt] =
    intOption("sink.dump-parallelism", Some(1), Some("the number of threads the server dumps an insert with, 1 to 32"))

  val maxPartitionsPerBatch: ConfigOption[JInt] =
    intOption("sink.max-partitions-per-batch", None, Some("the most partitions an insert may write"))

  val enableStagingAreaForWrite: ConfigOption[JBool] =
    booleanOption("sink.enable-staging-area-for-write", None, Some("writing through the server's staging area"))

  val autoInferenceEnable: ConfigOption[JBool] =
    booleanOption(
      "sink.auto-inference.enabled",
      Some(false),
      Some("taking the group-by and partition keys from the table's DDL when they are not given"))
}
