package com.bytedance.bytehouse.flink.table.catalog

import com.bytedance.bytehouse.commons.DataTypeAdapter
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.LogicalTypeRoot._
import org.apache.flink.table.types.logical._

/**
 * A Flink type to the ClickHouse column type that holds its values: a nullable type becomes
 * `Nullable(...)`, except arrays and maps, which ClickHouse cannot make nullable. DATE becomes
 * Date32 and both TIMESTAMP kinds DateTime64 of the same precision.
 */
object FlinkToClickHouseDataTypeAdapter extends DataTypeAdapter[DataType, String] {

  override def adapt(dataType: DataType): String = adapt(dataType.getLogicalType)

  private def adapt(logicalType: LogicalType): String = {
    val typeText = logicalType.getTypeRoot match {
      case BOOLEAN => "Bool"
      case TINYINT => "Int8"
      case SMALLINT => "Int16"
      case INTEGER => "Int32"
      case BIGINT => "Int64"
      case FLOAT => "Float32"
      case DOUBLE => "Float64"
      case DECIMAL =>
        val decimalType = logicalType.asInstanceOf[DecimalType]
        s"Decimal(${decimalType.getPrecision}, ${decimalType.getScale})"
      case CHAR | VARCHAR | BINARY | VARBINARY => "String"
      case DATE => "Date32"
      case TIMESTAMP_WITHOUT_TIME_ZONE => s"DateTime64(${logicalType.asInstanceOf[TimestampType].getPrecision})"
      case TIMESTAMP_WITH_LOCAL_TIME_ZONE => s"DateTime64(${logicalType.asInstanceOf[LocalZonedTimestampType].getPrecision})"
      case ARRAY => s"Array(${adapt(logicalType.asInstanceOf[ArrayType].getElementType)})"
      case MAP =>
        val mapType = logicalType.asInstanceOf[MapType]
        s"Map(${adapt(mapType.getKeyType)}, ${adapt(mapType.getValueType)})"
      case _ => throw new UnsupportedOperationException(s"Unsupported Flink data type: $logicalType")
    }
    logicalType.getTypeRoot match {
      case ARRAY | MAP => typeText
      case _ if logicalType.isNullable => s"Nullable($typeText)"
      case _ => typeText
    }
  }
}
