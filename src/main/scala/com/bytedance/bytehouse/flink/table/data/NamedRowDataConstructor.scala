package com.bytedance.bytehouse.flink.table.data

import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.data.GenericRowData
import org.apache.flink.types.RowKind

import java.util
import scala.collection.Iterable
import scala.collection.JavaConverters._

/**
 * Rows from column name and value pairs or Java maps. A column without a value gets null; a name
 * that is not a column fails with IllegalArgumentException; of repeated names the last wins.
 * Values are kept as given, as OrderedRowDataConstructor keeps them.
 */
final class NamedRowDataConstructor(fieldNames: Array[String]) extends RowKindConstructorLike[Iterable[(String, Any)]] {

  private val fieldIndices: Map[String, Int] = fieldNames.zipWithIndex.toMap

  override def construct(rowKind: RowKind, data: Iterable[(String, Any)]): GenericRowData = {
    val row = new GenericRowData(rowKind, fieldNames.length)
    for ((name, value) <- data) {
      val i = fieldIndices.getOrElse(name, throw new IllegalArgumentException(
        s"Unknown column `$name`, expected one of [${fieldNames.mkString(", ")}]"))
      row.setField(i, value.asInstanceOf[AnyRef])
    }
    row
  }

  def construct(rowKind: RowKind, data: util.Map[String, AnyRef]): GenericRowData = construct(rowKind, data.asScala)

  def construct(data: util.Map[String, AnyRef]): Array[GenericRowData] = construct(data.asScala)

  def constructUpdate(data: util.Map[String, AnyRef]): Array[GenericRowData] = constructUpdate(data.asScala)

  def constructInsert(data: util.Map[String, AnyRef]): GenericRowData = constructInsert(data.asScala)

  def constructUpdateBefore(data: util.Map[String, AnyRef]): GenericRowData = constructUpdateBefore(data.asScala)

  def constructUpdateAfter(data: util.Map[String, AnyRef]): GenericRowData = constructUpdateAfter(data.asScala)

  def constructDelete(data: util.Map[String, AnyRef]): GenericRowData = constructDelete(data.asScala)
}

object NamedRowDataConstructor {
  def apply(schema: ResolvedSchema): NamedRowDataConstructor =
    new NamedRowDataConstructor(schema.getColumnNames.asScala.toArray)
}
