package com.bytedance.bytehouse.flink.table.data

import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.data.GenericRowData
import org.apache.flink.types.RowKind

/**
 * Rows from arrays holding one value per column in the schema's order. Values are kept as given
 * (the row serializers read them by their runtime class); a length other than the column count
 * fails with IllegalArgumentException.
 */
final class OrderedRowDataConstructor(arity: Int) extends RowKindConstructorLike[Array[_]] {

  override def construct(rowKind: RowKind, data: Array[_]): GenericRowData = {
    require(data.length == arity, s"Expected $arity values but got ${data.length}: ${data.mkString("[", ", ", "]")}")
    val row = new GenericRowData(rowKind, arity)
    for (i <- 0 until arity) row.setField(i, data(i).asInstanceOf[AnyRef])
    row
  }
}

object OrderedRowDataConstructor {
  def apply(schema: ResolvedSchema): OrderedRowDataConstructor = new OrderedRowDataConstructor(schema.getColumnCount)
}
