/*
 * Serializes Flink rows for CNCH upserts on top of the ClickHouse upsert serializer, with date and
 * datetime clamping turned off. SQL array values are built through an implicit lazy connection.
 * The companion builds instances from a config, taking the timestamp offset from
 * `timestampOffsetWithFallback`.
 */
package com.bytedance.bytehouse.flink.connector.cnch.jdbc

import com.bytedance.bytehouse.commons.CallByLambdaOperable0
import com.bytedance.bytehouse.flink.connector.clickhouse.jdbc.AbstractClickHouseUpsertRowSerializer
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfigLike
import com.bytedance.bytehouse.jdbc.LazyConnection
import com.bytedance.bytehouse.flink.table.jdbc.RowSerializer

import org.apache.flink.table.types.DataType

import scala.concurrent.duration.Duration

final class CnchRowSerializer(
    fieldNames: Array[String],
    fieldTypes: Array[DataType],
    timestampOffset: Option[Duration],
    useDeleteFlag: Boolean = false
  )(implicit conn: CallByLambdaOperable0[LazyConnection])
  extends AbstractClickHouseUpsertRowSerializer(fieldNames, fieldTypes, timestampOffset, useDeleteFlag) {

  override protected val clampDateAndDateTime = false

  /**
   * Array values come from the connection's `createArrayOf`, so serializing an array column needs
   * the implicit connection. `op` gets a no-op first step; the second calls the lazy wrapper to
   * reach the connection.
   */
  override protected def serializeArray(elemTypeName: String, arrObj: Array[AnyRef]): AnyRef = conn
    .op(_ => (), _().createArrayOf(elemTypeName, arrObj))
}

object CnchRowSerializer extends RowSerializer.ConstructorLike[CnchRowSerializer] {

  /**
   * `useDeleteFlag` defaults to false, and the implicit connection passes straight through to the
   * serializer.
   */
  override def apply(
    fieldNames: Array[String],
    fieldTypes: Array[DataType],
    config: ClickHouseConfigLike,
    useDeleteFlag: Boolean = false
  )(implicit conn: CallByLambdaOperable0[LazyConnection]): CnchRowSerializer = new CnchRowSerializer(
    fieldNames,
    fieldTypes,
    config.timestampOffsetWithFallback,
    useDeleteFlag = useDeleteFlag
  )
}
