/*
 * Specializes the upsert partial-row serializer so that array fields are built through an
 * implicitly supplied connection; all other serialization is inherited, and the constructor
 * arguments are forwarded unchanged.
 */
package com.bytedance.bytehouse.flink.connector.cnch.jdbc

import com.bytedance.bytehouse.commons._
import com.bytedance.bytehouse.flink.connector.jdbc._
import com.bytedance.bytehouse.jdbc.LazyConnection

import org.apache.flink.table.types.DataType

import scala.concurrent.duration.Duration

final class CnchUpsertPartialRowSerializer(fieldNames: Array[String],
                                           fieldTypes: Array[DataType],
                                           timestampOffset: Option[Duration],
                                           isUpsertWithDeleteToNull: Boolean,
                                           upsertKey: Set[String])
                                          (implicit conn: CallByLambdaOperable0[LazyConnection])
  extends UpsertPartialRowSerializer(fieldNames, fieldTypes, timestampOffset, isUpsertWithDeleteToNull, upsertKey) {

  override protected def serializeArray(elemTypeName: String, arrObj: Array[AnyRef]): AnyRef = {
    // The second lambda calls its argument to obtain the connection and passes the element type
    // name and elements to createArrayOf, while the first lambda ignores its input.
    conn.op(
      _ => (),
      _().createArrayOf(elemTypeName, arrObj)
    )
  }
}
