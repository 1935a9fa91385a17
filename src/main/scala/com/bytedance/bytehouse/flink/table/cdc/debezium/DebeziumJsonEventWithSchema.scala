package com.bytedance.bytehouse.flink.table.cdc.debezium

import io.circe.Json

/**
 * A Debezium change event with its schema envelope, as Kafka Connect's JSON converter writes it
 * when schemas are enabled: `{"schema": {...}, "payload": {...}}`.
 */
final case class DebeziumJsonEventWithSchema(schema: Json, payload: DebeziumJsonEvent)

object DebeziumJsonEventWithSchema {
  def parse(json: String): Either[io.circe.Error, DebeziumJsonEventWithSchema] = {
    import io.circe.generic.auto._, io.circe.parser._
    decode[DebeziumJsonEventWithSchema](json)
  }
}
