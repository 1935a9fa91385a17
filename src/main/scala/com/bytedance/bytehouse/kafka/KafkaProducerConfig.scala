package com.bytedance.bytehouse.kafka

import bytehouse.shaded.com.fasterxml.jackson.annotation.JsonProperty
import com.bytedance.bytehouse.commons.JsonUtils.Implicits._
import com.bytedance.bytehouse.kafka.KafkaBaseConfig.parseJson

/** @param brokers    The kafka broker address.
  * @param topic      The name of Kafka topic.
  * @param groupId    The consumer group this consumer belongs to.
  * @param saslConfig Optional config about how to setup sasl plain to access the data.
  * @param entries    How many entries to produce to the topic specified.
  */
final case class KafkaProducerConfig(
    @JsonProperty("brokers") override val brokers: String,
    @JsonProperty("topic") override val topic: String,
    @JsonProperty("groupId") override val groupId: Option[String] = Option.empty,
    @JsonProperty("saslConfig") override val saslConfig: Option[SaslPlainConfig] = Option.empty,
    @JsonProperty("numEntries") val entries: Int
) extends KafkaBaseConfig

object KafkaProducerConfig {
  /**
   * Sample config. The key for entries is "numEntries", and groupId is left out, so it stays
   * empty.
   */
  implicit val DefaultJson: String =
    """
      | {
      |   "brokers": "localhost:9092",
      |   "topic": "flink-cdc-debug",
      |   "numEntries": 50,
      |   "saslConfig": {
      |     "truststore": "/path/to/truststore.jks",
      |     "username": "bytehouse",
      |     "password": "password"
      |   }
      | }
      |
      |""".stripMargin

  /**
   * Any read or mapping failure becomes an IllegalArgumentException, with the original exception
   * kept as its cause.
   */
  def parseJsonFile(jsonFilePath: String): KafkaProducerConfig = parseJson(jsonFilePath).unmarshalledAs[KafkaProducerConfig] match {
    case scala.util.Success(value)     => value
    case scala.util.Failure(exception) => throw new IllegalArgumentException("Invalid JSON of KafkaProducerConfig", exception)
  }
}
