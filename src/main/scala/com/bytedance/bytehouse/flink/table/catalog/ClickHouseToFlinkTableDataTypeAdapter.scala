package com.bytedance.bytehouse.flink.table.catalog

import com.bytedance.bytehouse.commons.DataTypeAdapter
import org.apache.flink.table.api.DataTypes
import org.apache.flink.table.types.DataType

/**
 * A ClickHouse column type, as `DESCRIBE TABLE` gives it, to the Flink type its values are read
 * and written as. Only `Nullable(...)` types are nullable. Unsigned integers widen to the next
 * signed type (UInt64 to DECIMAL(20, 0)), DateTime becomes TIMESTAMP(0) and DateTime64(p)
 * TIMESTAMP(p); the time zone argument is dropped. Enums, UUIDs and FixedString read as STRING.
 */
object ClickHouseToFlinkTableDataTypeAdapter extends DataTypeAdapter[String, DataType] {

  override def adapt(dataType: String): DataType = DataTypeTexts.nameAndArgs(dataType) match {
    case ("Nullable", Seq(inner)) => adapt(inner).nullable()
    case ("LowCardinality", Seq(inner)) => adapt(inner)
    case (name, args) => adaptNotNull(dataType, name, args).notNull()
  }

  private def adaptNotNull(text: String, name: String, args: Seq[String]): DataType = (name, args) match {
    case ("Bool" | "Boolean", Nil) => DataTypes.BOOLEAN()
    case ("Int8", Nil) => DataTypes.TINYINT()
    case ("Int16" | "UInt8", Nil) => DataTypes.SMALLINT()
    case ("Int32" | "UInt16", Nil) => DataTypes.INT()
    case ("Int64" | "UInt32", Nil) => DataTypes.BIGINT()
    case ("UInt64", Nil) => DataTypes.DECIMAL(20, 0)
    case ("Int128" | "UInt128" | "Int256" | "UInt256", Nil) => DataTypes.DECIMAL(38, 0)
    case ("Float32", Nil) => DataTypes.FLOAT()
    case ("Float64", Nil) => DataTypes.DOUBLE()
    case ("Decimal", Seq(precision, scale)) => DataTypes.DECIMAL(precision.toInt, scale.toInt)
    case ("Decimal", Seq(precision)) => DataTypes.DECIMAL(precision.toInt, 0)
    case ("Decimal32", Seq(scale)) => DataTypes.DECIMAL(9, scale.toInt)
    case ("Decimal64", Seq(scale)) => DataTypes.DECIMAL(18, scale.toInt)
    case ("Decimal128", Seq(scale)) => DataTypes.DECIMAL(38, scale.toInt)
    case ("String" | "FixedString" | "UUID" | "Enum8" | "Enum16" | "IPv4" | "IPv6", _) => DataTypes.STRING()
    case ("Date" | "Date32", Nil) => DataTypes.DATE()
    case ("DateTime", _) => DataTypes.TIMESTAMP(0)
    case ("DateTime64", precision +: _) => DataTypes.TIMESTAMP(precision.toInt)
    case ("Array", Seq(elementType)) => DataTypes.ARRAY(adapt(elementType))
    case ("Map", Seq(keyType, valueType)) => DataTypes.MAP(adapt(keyType), adapt(valueType))
    case _ => throw new UnsupportedOperationException(s"Unsupported ClickHouse data type: $text")
  }
}
