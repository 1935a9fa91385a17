package com.bytedance.bytehouse.flink.connector.clickhouse.selection

import java.math.{BigDecimal => JBigDecimal, BigInteger}

import scala.util.Try

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHousePartitioner
import org.apache.flink.table.data.RowData
import org.apache.flink.table.types.DataType

/**
 * Picks a row's group in [0, numberOfGroups): the group-by expression evaluated on the row's key
 * column (or the key value itself) modulo the number of groups, a value that is no number by its
 * hash.
 */
final class ClickHouseGroupingStrategy(
    numberOfGroups: Int,
    fieldNames: Array[String],
    fieldTypes: Array[DataType],
    groupByKey: String,
    groupByExpression: Option[String]
) extends Serializable {

  private val partitioner = new ClickHousePartitioner[RowData](fieldNames, fieldTypes, groupByKey, groupByExpression)

  private val groups = BigInteger.valueOf(numberOfGroups)

  def select(row: RowData): Try[Integer] = Try {
    val number = partitioner.partitionOf(row) match {
      case n: Number => new JBigDecimal(n.toString).toBigInteger
      case other => BigInteger.valueOf(other.hashCode)
    }
    Int.box(number.mod(groups).intValue)
  }
}

/** A grouping strategy needs a key and at least one group; without them there is none. */
final case class ClickHouseGroupingStrategyBuilder(
    numberOfGroups: Int = 0,
    fieldNames: Array[String] = Array.empty,
    fieldTypes: Array[DataType] = Array.empty,
    groupByKey: Option[String] = None,
    groupByExpression: Option[String] = None
) {
  def withNumberOfGroups(n: Int): ClickHouseGroupingStrategyBuilder = copy(numberOfGroups = n)

  def withSchema(names: Array[String], types: Array[DataType]): ClickHouseGroupingStrategyBuilder =
    copy(fieldNames = names, fieldTypes = types)

  def withGroupByKey(key: Option[String]): ClickHouseGroupingStrategyBuilder = copy(groupByKey = key)

  def withGroupByExpression(expr: Option[String]): ClickHouseGroupingStrategyBuilder = copy(groupByExpression = expr)

  def build(): Option[ClickHouseGroupingStrategy] =
    groupByKey.filter(_ => numberOfGroups > 0)
      .map(new ClickHouseGroupingStrategy(numberOfGroups, fieldNames, fieldTypes, _, groupByExpression))
}
