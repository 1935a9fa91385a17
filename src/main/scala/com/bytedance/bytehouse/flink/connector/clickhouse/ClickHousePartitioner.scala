package com.bytedance.bytehouse.flink.connector.clickhouse

import java.time.LocalDate

import scala.collection.mutable

import com.bytedance.bytehouse.clickhouse.ClickHouseExpr
import com.bytedance.bytehouse.flink.table.RichBatch
import com.bytedance.bytehouse.flink.table.data.RowDataUtils
import org.apache.flink.table.data.{DecimalData, RowData, StringData, TimestampData}
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.LogicalTypeRoot

/**
 * Splits rows by the value of their table partition: the partition expression (e.g.
 * `toYYYYMMDD(ts)`) evaluated on the row's key column, or the key column itself without one.
 */
final class ClickHousePartitioner[A <: RowData](
    fieldNames: Array[String],
    fieldTypes: Array[DataType],
    partitionKey: String,
    partitionExpression: Option[String]
) extends Serializable {

  private val logicalTypes = fieldTypes.map(_.getLogicalType)

  private val keyGetter = RowDataUtils.fieldGetterOf(partitionKey, fieldNames, logicalTypes)

  private val keyTypeRoot = logicalTypes(fieldNames.indexOf(partitionKey)).getTypeRoot

  @transient private lazy val expr = partitionExpression.map(ClickHouseExpr.buildFor(_, Set(partitionKey)))

  /** The key value as the expression functions take it. */
  private def keyValueOf(row: A): Any = keyGetter.getFieldOrNull(row) match {
    case s: StringData => s.toString
    case t: TimestampData => t.toTimestamp
    case d: DecimalData => d.toBigDecimal
    case days: Integer if keyTypeRoot == LogicalTypeRoot.DATE => java.sql.Date.valueOf(LocalDate.ofEpochDay(days.longValue))
    case other => other
  }

  def partitionOf(row: A): Any = {
    val value = keyValueOf(row)
    expr.fold(value)(_.evaluate(Map(partitionKey -> value)))
  }

  /** One batch per partition, in the order the partitions first come. */
  def partition(batch: RichBatch[A]): Seq[RichBatch[A]] = {
    val groups = mutable.LinkedHashMap.empty[Any, mutable.ArrayBuffer[A]]
    batch.records.foreach(row => groups.getOrElseUpdate(partitionOf(row), mutable.ArrayBuffer.empty) += row)
    groups.values.map(rows => batch.copyWith(rows.toVector)).toVector
  }
}
