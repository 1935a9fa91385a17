/*
 * Identifies one Kafka partition by its topic name and partition number.
 */
package com.bytedance.bytehouse.kafka

import bytehouse.shaded.com.fasterxml.jackson.annotation.JsonProperty

final case class KafkaPartition(
  @JsonProperty("topic") topic: String,
  @JsonProperty("partition") partition: Int
)
