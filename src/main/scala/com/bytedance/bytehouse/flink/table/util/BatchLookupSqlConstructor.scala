package com.bytedance.bytehouse.flink.table.util

import java.time.LocalDate

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils.SettingsClauseSetting
import com.bytedance.bytehouse.commons.StringOps
import org.apache.flink.table.data.{DecimalData, RowData, StringData, TimestampData}
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.LogicalTypeRoot

/**
 * The query of a batch lookup: the rows whose keys are among the given key rows. The batch
 * handler runs it as a plain statement, so the keys are written as literals: text quoted and
 * escaped, dates and times as quoted text.
 */
final class BatchLookupSqlConstructor(
    tableName: String,
    fieldNames: Array[String],
    fieldTypes: Array[DataType],
    keyNames: Array[String],
    settings: SettingsClauseSetting
) extends Serializable {

  @transient private lazy val extractor = new RowDataExtractor(keyNames, keyNames.map(k => fieldTypes(fieldNames.indexOf(k))), keyNames)

  private def literal(value: Any): String = value match {
    case null => "NULL"
    case s: StringData => s.toString.singleQuoted
    case t: TimestampData => t.toLocalDateTime.toString.replace('T', ' ').singleQuoted
    case d: DecimalData => d.toBigDecimal.toPlainString
    case b: Array[Byte] => new String(b, "UTF-8").singleQuoted
    case other => other.toString
  }

  private def literals(key: RowData): Seq[String] = {
    val row = extractor.extract(key)
    keyNames.indices.map { i =>
      (row.getField(i), fieldTypes(fieldNames.indexOf(keyNames(i))).getLogicalType.getTypeRoot) match {
        case (days: Integer, LogicalTypeRoot.DATE) => LocalDate.ofEpochDay(days.longValue).toString.singleQuoted
        case (value, _) => literal(value)
      }
    }
  }

  def construct(keyRows: TraversableOnce[RowData]): String = {
    val keys = keyRows.map(literals).toSeq
    val condition =
      if (keyNames.length == 1) s"${keyNames.head.backQuotedIfNot} IN (${keys.map(_.head).mkString(", ")})"
      else s"(${keyNames.map(_.backQuotedIfNot).mkString(", ")}) IN (${keys.map(_.mkString("(", ", ", ")")).mkString(", ")})"
    s"SELECT ${fieldNames.map(_.backQuotedIfNot).mkString(", ")} FROM ${tableName.backQuotedIfNot} WHERE $condition ${settings.toClause}".trim
  }
}
