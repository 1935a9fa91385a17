/*
 * Turns Scala sequences and Java collections into rows by copying them to an array and passing
 * them to an OrderedRowDataConstructor, so the length check and the keeping of values as given
 * come from that class. The Java collection overloads convert to a Scala Seq and then take the
 * same path as the Seq ones, through RowKindConstructorLike's defaults, so the one-argument
 * construct gives a single insert and constructUpdate a single update-after row.
 */
package com.bytedance.bytehouse.flink.table.data

import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.data.GenericRowData
import org.apache.flink.types.RowKind

import java.util
import scala.collection.JavaConverters._

/**
 * Rows from Scala sequences or Java collections holding one value per column in the schema's
 * order, as OrderedRowDataConstructor builds them from arrays.
 */
final class SequencedRowDataConstructor(arity: Int) extends RowKindConstructorLike[Seq[_ <: AnyRef]] {

  private val ordered = new OrderedRowDataConstructor(arity)

  override def construct(rowKind: RowKind, data: Seq[_ <: AnyRef]): GenericRowData =
    // toArray copies the elements in iteration order; a sequence of 3 values for arity 4 fails the
    // require in OrderedRowDataConstructor with IllegalArgumentException.
    ordered.construct(rowKind, data.toArray[AnyRef])

  def construct(rowKind: RowKind, data: util.Collection[_ <: AnyRef]): GenericRowData =
    // A Java collection is read in its iterator's order, so for an unordered set the values need
    // not line up with the schema's columns.
    construct(rowKind, data.asScala.toSeq)

  def construct(data: util.Collection[_ <: AnyRef]): Array[GenericRowData] = construct(data.asScala.toSeq)

  def constructUpdate(data: util.Collection[_ <: AnyRef]): Array[GenericRowData] = constructUpdate(data.asScala.toSeq)

  def constructInsert(data: util.Collection[_ <: AnyRef]): GenericRowData = constructInsert(data.asScala.toSeq)

  def constructUpdateBefore(data: util.Collection[_ <: AnyRef]): GenericRowData = constructUpdateBefore(data.asScala.toSeq)

  def constructUpdateAfter(data: util.Collection[_ <: AnyRef]): GenericRowData = constructUpdateAfter(data.asScala.toSeq)

  def constructDelete(data: util.Collection[_ <: AnyRef]): GenericRowData = constructDelete(data.asScala.toSeq)
}

object SequencedRowDataConstructor {
  def apply(schema: ResolvedSchema): SequencedRowDataConstructor = new SequencedRowDataConstructor(schema.getColumnCount)
}
