/*
 * Turns one parsed ALTER TABLE expression into a column clause (add, modify, drop or rename) whose
 * toString renders it back as SQL text. Add and modify clauses read the column name and definition
 * through JSqlUtils with an implicit type adapter. Drop and rename read the column names straight
 * from the expression.
 */
package com.bytedance.bytehouse.sql
import scala.collection.JavaConverters._
import com.bytedance.bytehouse.commons.DataTypeAdapter
import com.bytedance.bytehouse.sql.JSqlUtils.ColumnMetadata
import net.sf.jsqlparser.statement.alter.{AlterExpression, AlterOperation}

import scala.util.Try

abstract class AlterTableClause(protected val colName: String) extends Product with Serializable {
  // A null name throws IllegalArgumentException on construction; inside
  // fromAlterStatementExpression that is caught by Try, so the result is None.
  require(colName != null, "Column Name should not be null")
}

object AlterTableClause {
  // Unsupported operations and any parsing failure yield None
  def fromAlterStatementExpression(expr: AlterExpression)(
    implicit dataTypeAdapter: DataTypeAdapter[String, String]): Option[AlterTableClause] = Try {
    val operation = expr.getOperation

    val alterTableClause = operation match {
      case AlterOperation.ADD =>
        val ColumnMetadata(colName, colDef) = extractColMetadata(expr)
        AlterTableAddColumn(colName, colDef)
      case AlterOperation.MODIFY =>
        val ColumnMetadata(colName, colDef) = extractColMetadata(expr)
        AlterTableModifyColumn(colName, colDef)
      case AlterOperation.DROP =>
        AlterTableDropColumn(expr.getColumnName)
      case AlterOperation.RENAME =>
        // The old name becomes colName and the new name becomes newColName, giving "RENAME COLUMN
        // old TO new".
        AlterTableRenameColumn(expr.getColumnOldName, expr.getColumnName)
      case _ =>
        throw new UnsupportedOperationException(s"ALTER TABLE ${operation} is unsupported")
    }

    Some(alterTableClause)
  }.getOrElse(None)

  private def extractColMetadata(expr: AlterExpression)(
    implicit dataTypeAdapter: DataTypeAdapter[String, String]): ColumnMetadata =
    // Only the first entry of the data type list is used; an empty list makes head throw, which
    // the surrounding Try turns into None.
    JSqlUtils.getColMetadata(expr.getColDataTypeList.asScala.head)
}

case class AlterTableAddColumn(override protected val colName: String,
                               colDef: ColumnDefinition) extends AlterTableClause(colName) {
  override def toString: String = s"ADD COLUMN $colName $colDef"
  override def equals(obj: Any): Boolean = obj match {
    // Equality goes by rendered text, so two clauses with the same name and the same definition
    // text are equal even when their ColumnDefinition objects differ.
    case o: AlterTableAddColumn => o.toString.equals(toString)
    case _ => false
  }

  override def hashCode(): Int = {
    // Hashing the same rendered text keeps hashCode consistent with this text-based equals.
    toString.hashCode
  }
}

case class AlterTableModifyColumn(override protected val colName: String,
                                  colDef: ColumnDefinition) extends AlterTableClause(colName) {
  override def toString: String = s"MODIFY COLUMN $colName $colDef"
  override def equals(obj: Any): Boolean = obj match {
    case o: AlterTableModifyColumn => o.toString.equals(toString)
    case _ => false
  }

  override def hashCode(): Int = {
    toString.hashCode
  }
}

/**
 * Drop and rename keep the generated case-class equality, which compares fields.
 */
case class AlterTableDropColumn(override protected val colName: String) extends AlterTableClause(colName) {
  override def toString: String = s"DROP COLUMN $colName"
}

case class AlterTableRenameColumn(override protected val colName: String,
                                  newColName: String) extends AlterTableClause(colName) {
  override def toString: String = s"RENAME COLUMN $colName TO $newColName"
}
