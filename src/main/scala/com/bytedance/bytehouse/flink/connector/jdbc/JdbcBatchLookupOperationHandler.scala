/*
 * Runs one batched lookup query for a set of key rows and groups the returned rows by key. Every
 * key gets an empty list first, the SQL is built from all keys, and each result row is converted
 * and filed under the key extracted from it.
 */
package com.bytedance.bytehouse.flink.connector.jdbc

import com.bytedance.bytehouse.commons.CallByLambdaOperable0
import com.bytedance.bytehouse.commons.Using.resource
import com.bytedance.bytehouse.flink.table.util.{BatchLookupSqlConstructor, ResultSetRowDataConstructor, RowDataExtractor}
import com.bytedance.bytehouse.jdbc.LazyStatement
import org.apache.flink.table.data.RowData

import java.util
import scala.collection.mutable

final class JdbcBatchLookupOperationHandler(
    opStatement: CallByLambdaOperable0[LazyStatement],
    sqlConstructor: BatchLookupSqlConstructor,
    resultRowDataConstructor: ResultSetRowDataConstructor,
    keyRowDataExtractor: RowDataExtractor) {

    def lookup(keyRows: TraversableOnce[RowData]): Map[RowData, util.Collection[RowData]] = {
        // The keys are read twice, so an iterator is taken into a list first.
        val keys = keyRows.toList
        val collector = {
            // Seeding every key means keys without matches still map to an empty list; equal keys
            // collapse into one entry.
            mutable.Map(keys.map(_ -> new util.ArrayList[RowData]()): _*)
        }
        val sql = sqlConstructor.construct(keys)

        opStatement.op(
            _ => (),
            statement => resource(statement().executeQuery(sql)) { rs =>
                // group each result row under the key row it was looked up by
                while (rs.next()) {
                    val resultRowData = resultRowDataConstructor.constructInsert(rs)
                    val keyRowData = keyRowDataExtractor.extract(resultRowData)
                    // A result row whose extracted key is not among the seeded keys makes this
                    // lookup throw NoSuchElementException.
                    collector(keyRowData).add(resultRowData)
                }
            }
        )

        // The result is an immutable snapshot, but its values are the same mutable lists filled
        // above.
        collector.toMap
    }
}
