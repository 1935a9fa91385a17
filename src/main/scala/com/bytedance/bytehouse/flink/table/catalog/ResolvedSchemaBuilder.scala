package com.bytedance.bytehouse.flink.table.catalog

import org.apache.flink.table.catalog.{Column, ResolvedSchema}
import org.apache.flink.table.types.DataType

import scala.collection.JavaConverters._

object ResolvedSchemaBuilder {

  /** Ordered name and type pairs, each a physical column. */
  final case class FromTuples(fields: Seq[(String, DataType)])

  def build(fields: Seq[(String, DataType)]): ResolvedSchema = build(FromTuples(fields))

  /** Physical columns in the given order, with no primary key or watermark. */
  def build(from: FromTuples): ResolvedSchema =
    ResolvedSchema.of(from.fields.map { case (name, dataType) => Column.physical(name, dataType): Column }.asJava)
}
