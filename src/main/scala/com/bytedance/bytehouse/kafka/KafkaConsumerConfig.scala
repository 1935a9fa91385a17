/*
 * Holds the Kafka consumer settings that are read from JSON. It turns the Try from unmarshalling
 * the result of KafkaBaseConfig.parseJson into either a KafkaConsumerConfig or an
 * IllegalArgumentException.
 */
package com.bytedance.bytehouse.kafka

import scala.util.{Failure, Success}
import bytehouse.shaded.com.fasterxml.jackson.annotation.JsonProperty
import com.bytedance.bytehouse.commons.JsonUtils.Implicits.Unmarshallable

final case class KafkaConsumerConfig(
  @JsonProperty("brokers") override val brokers: String,
  @JsonProperty("topic") override val topic: String,
  @JsonProperty("groupId") override val groupId: Option[String] = None,
  @JsonProperty("saslConfig") override val saslConfig: Option[SaslPlainConfig] = None
) extends KafkaBaseConfig

object KafkaConsumerConfig {

  /**
   * Sample config held as an implicit String; it has no groupId field.
   */
  implicit val DefaultJson: String =
    """
      | {
      |   "brokers": "localhost:9092",
      |   "topic": "flink-cdc-debug",
      |   "saslConfig": {
      |     "truststore": "/path/to/truststore.jks",
      |     "username": "bytehouse",
      |     "password": "password"
      |   }
      | }
      |
      |""".stripMargin

  def parseJsonFile(jsonFilePath: String): KafkaConsumerConfig = {
    KafkaBaseConfig.parseJson(jsonFilePath).unmarshalledAs[KafkaConsumerConfig] match {
      case Success(unmarshalledConfig) => unmarshalledConfig
      // Any unmarshalling failure is rethrown with the original exception kept as its cause, so
      // callers only need to handle IllegalArgumentException.
      case Failure(ex) => throw new IllegalArgumentException("Invalid JSON of KafkaConsumerConfig", ex)
    }
  }

}
