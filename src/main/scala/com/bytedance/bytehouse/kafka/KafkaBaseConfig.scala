/*
 * Defines the shared Kafka connection settings and their defaults, plus a helper that returns a
 * JSON file's text. If the file can't be opened or read, the helper returns a caller-supplied
 * implicit default string instead.
 */
package com.bytedance.bytehouse.kafka

import java.util.concurrent.TimeUnit

import com.bytedance.bytehouse.commons.FileUtils._

import scala.util.{Failure, Success}

trait KafkaBaseConfig {
  val brokers: String
  val topic: String
  val groupId: Option[String] = None
  val saslConfig: Option[SaslPlainConfig] = None
}

object KafkaBaseConfig {
  final val DefaultLocalBroker: String = "localhost:9092"
  final val DefaultTopicName: String = "flink-cdc-debug"

  final val DefaultRetries = 5
  final val DefaultReconnectBackoffMs: Int = TimeUnit.SECONDS.toMillis(3).toInt
  final val DefaultSessionTimeoutMs: Int = TimeUnit.SECONDS.toMillis(30).toInt

  /**
   * Any failure from open or readText yields the implicit default, and the error itself is
   * discarded.
   */
  def parseJson(jsonFilePath: String)(implicit defaultJsonString: String): String = {
    open(jsonFilePath).flatMap(_.readText()) match {
      case Success(jsonString) => jsonString
      case Failure(_) => defaultJsonString
    }
  }
}
