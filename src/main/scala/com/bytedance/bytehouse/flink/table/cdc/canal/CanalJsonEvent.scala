/*
 * Decodes a Canal JSON change message with circe into a case class and classifies it as a DDL,
 * insert, delete or update. It exposes the column-type map, a Flink ResolvedSchema built from it,
 * hash codes of that map and of its column names, and the row images before and after the change.
 * The derived values are lazy and transient, so each is computed on first use and again after
 * deserialization.
 */
package com.bytedance.bytehouse.flink.table.cdc.canal

import com.bytedance.bytehouse.flink.table.catalog.ResolvedSchemaBuilder
import com.bytedance.bytehouse.flink.table.cdc.CdcJsonEventLike
import io.circe.Json
import org.apache.flink.table.catalog.ResolvedSchema

import collection.immutable.ListMap
import scala.util.hashing.MurmurHash3

final case class CanalJsonEvent(database: String,
                                table: String,
                                `type`: String,
                                isDdl: Boolean,
                                sql: String,
                                mysqlType: Option[ListMap[String, String]],
                                old: Option[Array[ListMap[String, Json]]],
                                data: Option[Array[ListMap[String, Json]]]) extends CdcJsonEventLike {
  import CanalJsonEvent._

  /**
   * isDdl is checked first, so a DDL event never reaches forIdentifier, which throws on any type
   * other than INSERT, DELETE or UPDATE.
   */
  def opType: OpType = {
    if (isDdl) {
      return OpType.Ddl
    }
    OpType.forIdentifier(`type`)
  }

  def tableName: String = table

  def isDdlEvent: Boolean = isDdl

  def ddl: Option[String] = if (isDdlEvent) {
    Some(sql)
  } else {
    None
  }

  def tableSchema: Option[ListMap[String, String]] = mysqlType

  @transient
  lazy val resolvedSchema: Option[ResolvedSchema] = {
    // Each column's type string is passed through the adapter, and the columns keep their ListMap
    // order.
    tableSchema
      .map(_.mapValues(CanalCdcToFlinkTableDataTypeAdapter.adapt).toSeq)
      .map { schema =>
        ResolvedSchemaBuilder.build(schema)
      }
  }

  @transient
  lazy val tableSchemaHashCode: Option[Int] = tableSchema.map(MurmurHash3.orderedHash)

  @transient
  lazy val tableColumnNames: Option[Seq[String]] = tableSchema.map(_.keys.toSeq)

  @transient
  lazy val tableColumnNamesHashCode: Option[Int] = tableColumnNames.map(MurmurHash3.seqHash)

  @transient
  override lazy val beforeChanges: Array[ListMap[String, Json]] = {
    opType match {
      case OpType.Ddl => Array.empty
      case OpType.Insert => Array.empty
      case OpType.Delete => data.getOrElse(Array.empty)
      case OpType.Update =>
        val before = old.getOrElse(Array.empty)
        val after = afterChanges

        // Pairs each old row with the data row at the same index; if old holds more rows than
        // data, after(i) throws.
        before.indices
          .toArray
          .map { i =>
            (before(i), after(i))
          }
          .map {
            case (before, after) if before.size == after.size => before
            // A shorter old row is rebuilt in data's column order, taking the old value where
            // present and the new value otherwise; for example old {b:1} with data {a:5,b:2} gives
            // {a:5,b:1}.
            case (before, after) =>
              // fill the unchanged fields
              after.foldLeft(ListMap.empty[String, Json]) { case (acc, (col, value)) =>
                acc + (col -> before.getOrElse(col, value))
              }
          }
    }
  }

  @transient
  override lazy val afterChanges: Array[ListMap[String, Json]] = opType match {
    case OpType.Ddl => Array.empty
    case OpType.Insert => data.getOrElse(Array.empty)
    case OpType.Delete => Array.empty
    case OpType.Update => data.getOrElse(Array.empty)
  }
}

object CanalJsonEvent {
  /**
   * Malformed JSON or a missing required field returns Left, and absent optional fields decode to
   * None.
   */
  def parse(json: String): Either[io.circe.Error, CanalJsonEvent] = {
    import io.circe._, io.circe.generic.auto._, io.circe.parser._
    decode[CanalJsonEvent](json)
  }

  sealed trait OpType extends Product with Serializable
  object OpType extends Serializable {
    case object Ddl extends OpType
    case object Insert extends OpType
    case object Delete extends OpType
    case object Update extends OpType

    def forIdentifier: String => OpType = {
      case "INSERT" => Insert
      case "DELETE" => Delete
      case "UPDATE" => Update
      case opType => throw new IllegalArgumentException(s"Invalid operation type: $opType")
    }
  }
}
