package com.bytedance.bytehouse.flink.table.cdc.canal

import com.bytedance.bytehouse.commons.DataTypeAdapter
import com.bytedance.bytehouse.flink.table.catalog.DataTypeTexts
import org.apache.flink.table.api.DataTypes
import org.apache.flink.table.types.DataType

/**
 * A MySQL column type as Canal's `mysqlType` gives it, e.g. `bigint(20) unsigned` or
 * `decimal(10,2)`, to the Flink type its values are read as. Unsigned integers widen to the next
 * signed type (bigint unsigned to DECIMAL(20, 0)); tinyint(1) stays TINYINT, as Canal sends it as
 * a number; text, JSON, enum and set types read as STRING; datetime(p) and timestamp(p) become
 * TIMESTAMP(p).
 */
object CanalCdcToFlinkTableDataTypeAdapter extends DataTypeAdapter[String, DataType] {

  override def adapt(dataType: String): DataType = {
    val text = dataType.trim.toLowerCase
    val unsigned = text.endsWith(" unsigned") || text.endsWith(" unsigned zerofill")
    val (name, args) = DataTypeTexts.nameAndArgs(text)
    (name.takeWhile(!_.isWhitespace), args) match {
      case ("tinyint", _) => if (unsigned) DataTypes.SMALLINT() else DataTypes.TINYINT()
      case ("smallint", _) => if (unsigned) DataTypes.INT() else DataTypes.SMALLINT()
      case ("mediumint", _) => DataTypes.INT()
      case ("int" | "integer", _) => if (unsigned) DataTypes.BIGINT() else DataTypes.INT()
      case ("bigint", _) => if (unsigned) DataTypes.DECIMAL(20, 0) else DataTypes.BIGINT()
      case ("year", _) => DataTypes.INT()
      case ("float", _) => DataTypes.FLOAT()
      case ("double" | "real", _) => DataTypes.DOUBLE()
      case ("decimal" | "numeric", Seq(precision, scale)) => DataTypes.DECIMAL(precision.toInt, scale.toInt)
      case ("decimal" | "numeric", Seq(precision)) => DataTypes.DECIMAL(precision.toInt, 0)
      case ("decimal" | "numeric", _) => DataTypes.DECIMAL(10, 0)
      case ("char" | "varchar" | "tinytext" | "text" | "mediumtext" | "longtext" | "json" | "enum" | "set", _) =>
        DataTypes.STRING()
      case ("date", _) => DataTypes.DATE()
      case ("time", _) => DataTypes.TIME()
      case ("datetime" | "timestamp", Seq(precision)) => DataTypes.TIMESTAMP(precision.toInt)
      case ("datetime" | "timestamp", _) => DataTypes.TIMESTAMP(0)
      case _ => throw new UnsupportedOperationException(s"Unsupported MySQL data type: $dataType")
    }
  }
}
