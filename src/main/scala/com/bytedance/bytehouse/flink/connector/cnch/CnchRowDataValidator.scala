package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.flink.connector.clickhouse.AbstractClickHouseShardOutputFormat.RowDataValidatorLike
import org.apache.flink.table.data.{DecimalData, RowData}
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.LogicalType
import org.apache.flink.table.types.logical.utils.LogicalTypeChecks
import org.apache.logging.log4j.LogManager

import scala.util.{Failure, Success, Try}

/**
 * A row is valid when each field reads as its type and holds a null only where the type allows
 * one, and a DECIMAL field no more digits than its precision. With `treatAnyInvalidAsError`, an
 * invalid row is an error instead of a rejected row.
 */
final class CnchRowDataValidator(
    fieldNames: Array[String],
    fieldTypes: Array[DataType],
    treatAnyInvalidAsError: Boolean,
    logInvalidFieldValue: Boolean
) extends RowDataValidatorLike {

  @transient private lazy val log = LogManager.getLogger

  private val logicalTypes: Array[LogicalType] = fieldTypes.map(_.getLogicalType)

  @transient private lazy val getters = logicalTypes.zipWithIndex.map { case (t, i) => RowData.createFieldGetter(t, i) }

  private def invalidity(row: RowData, i: Int): Option[String] = Try(getters(i).getFieldOrNull(row)) match {
    case Failure(ex) => Some(s"unreadable as ${logicalTypes(i)}: ${ex.getMessage}")
    case Success(null) if !logicalTypes(i).isNullable => Some(s"null in a column of ${logicalTypes(i)}")
    case Success(d: DecimalData) if d.toBigDecimal.precision > LogicalTypeChecks.getPrecision(logicalTypes(i)) =>
      Some(s"more digits than ${logicalTypes(i)}")
    case _ => None
  }

  override def isValid(row: RowData): Boolean =
    fieldNames.indices.flatMap(i => invalidity(row, i).map(fieldNames(i) -> _)) match {
      case invalid if invalid.isEmpty => true
      case invalid =>
        val fields = invalid.map { case (name, why) => s"$name ($why)" }.mkString(", ")
        val message = if (logInvalidFieldValue) s"Invalid fields $fields in row $row" else s"Invalid fields $fields"
        if (treatAnyInvalidAsError) throw new IllegalArgumentException(message)
        log.warn(message)
        false
    }
}
