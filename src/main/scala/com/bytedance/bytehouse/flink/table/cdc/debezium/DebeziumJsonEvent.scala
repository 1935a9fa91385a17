package com.bytedance.bytehouse.flink.table.cdc.debezium

import com.bytedance.bytehouse.flink.table.cdc.CdcJsonEventLike
import io.circe.Json

import scala.collection.immutable.ListMap

/**
 * The payload of a Debezium change event: the row before and after the change and the operation,
 * `c` (create), `u` (update), `d` (delete) or `r` (snapshot read). Other fields are ignored.
 */
final case class DebeziumJsonEvent(before: Option[ListMap[String, Json]],
                                   after: Option[ListMap[String, Json]],
                                   op: String) extends CdcJsonEventLike {
  import DebeziumJsonEvent._

  def opType: OpType = OpType.forIdentifier(op)

  override def beforeChanges: Array[ListMap[String, Json]] = before.toArray

  override def afterChanges: Array[ListMap[String, Json]] = after.toArray
}

object DebeziumJsonEvent {
  def parse(json: String): Either[io.circe.Error, DebeziumJsonEvent] = {
    import io.circe.generic.auto._, io.circe.parser._
    decode[DebeziumJsonEvent](json)
  }

  sealed trait OpType extends Product with Serializable
  object OpType extends Serializable {
    case object Insert extends OpType
    case object Update extends OpType
    case object Delete extends OpType
    case object SnapshotRead extends OpType
    /** Any other operation, e.g. `t` (truncate). */
    final case class Other(identifier: String) extends OpType

    def forIdentifier: String => OpType = {
      case "c" => Insert
      case "u" => Update
      case "d" => Delete
      case "r" => SnapshotRead
      case other => Other(other)
    }
  }
}
