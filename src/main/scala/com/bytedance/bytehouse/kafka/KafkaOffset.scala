/*
 * Models a Kafka start offset given as a case-insensitive name plus an optional timestamp.
 * parseType maps it to one of the four KafkaOffsetTypes cases.
 */
package com.bytedance.bytehouse.kafka

import bytehouse.shaded.com.fasterxml.jackson.annotation.{JsonIgnore, JsonProperty}

sealed trait KafkaOffsetTypes extends Product with Serializable
object KafkaOffsetTypes {
  case object Latest extends KafkaOffsetTypes
  case object Earliest extends KafkaOffsetTypes
  case object Committed extends KafkaOffsetTypes
  case object Timestamp extends KafkaOffsetTypes
}

/**
 * @param string One of ["EARLIEST", "LATEST", "COMMITTED", "TIMESTAMP"] (case insensitive)
 * @param timestamp Left `None` if `string` != "TIMESTAMP"
 */
final case class KafkaOffset(
  @JsonProperty("string") string: String,
  @JsonProperty("timestamp") timestamp: Option[Long] = None
) {

  @JsonIgnore
  def parseType: KafkaOffsetTypes = string.toUpperCase match {
    case "LATEST" => KafkaOffsetTypes.Latest
    case "EARLIEST" => KafkaOffsetTypes.Earliest
    case "COMMITTED" => KafkaOffsetTypes.Committed
    // TIMESTAMP with no timestamp fails require and throws IllegalArgumentException; for example,
    // KafkaOffset("timestamp") throws.
    case "TIMESTAMP" => require(timestamp.isDefined); KafkaOffsetTypes.Timestamp
    // Unrecognised names, such as "newest", fall back to Latest instead of failing.
    case _ => KafkaOffsetTypes.Latest
  }

}
