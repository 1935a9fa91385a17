package com.bytedance.bytehouse.clickhouse.sql

import com.bytedance.bytehouse.commons._

/** Where ADD COLUMN or MODIFY COLUMN puts the column. */
sealed trait ColumnPosition extends Product with Serializable

object ColumnPosition {

  case object Unspecified extends ColumnPosition

  case object First extends ColumnPosition

  final case class After(colName: String) extends ColumnPosition

  final case class Before(colName: String) extends ColumnPosition

  /**
   * The position clause: "" when unspecified, FIRST, or AFTER a column. ClickHouse has no BEFORE,
   * so Before reads the table's columns (only then) and names the one in front.
   */
  def clauseOf(position: ColumnPosition, getColumnNames: () => Array[String]): String = position match {
    case Unspecified => ""
    case First => "FIRST"
    case After(colName) => s"AFTER ${colName.backQuotedIfNot}"
    case Before(colName) =>
      val colNames = getColumnNames().map(_.removeBackQuotesIfExists)
      colNames.indexOf(colName.removeBackQuotesIfExists) match {
        case -1 => throw new IllegalArgumentException(s"No column ${colName.backQuotedIfNot} to put a column before")
        case 0 => "FIRST"
        case i => s"AFTER ${colNames(i - 1).backQuotedIfNot}"
      }
  }
}
