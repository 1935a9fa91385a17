/*
 * Writes batches of rows through a lazily prepared statement. Each row is bound with the
 * user-defined statement builder when one is given, or with the row serializer otherwise. All rows
 * go into one JDBC batch, and the summed update counts must equal the row count. Flushes are
 * serialized on the handler's monitor, the batch's label is set as the query label, and the latest
 * query id is recorded on the batch whether or not the flush succeeds.
 */
package com.bytedance.bytehouse.flink.connector.jdbc

import java.sql.PreparedStatement
import java.util

import com.bytedance.bytehouse.commons.CallByLambdaOperable0
import com.bytedance.bytehouse.commons.LoggingUtils
import com.bytedance.bytehouse.flink.table.RichBatch
import com.bytedance.bytehouse.flink.table.data.RichRowData
import com.bytedance.bytehouse.flink.table.jdbc.Implicits.JdbcStatementBuilderOps
import com.bytedance.bytehouse.flink.table.jdbc.RowSerializer
import com.bytedance.bytehouse.flink.table.jdbc.UserDefinedDml
import com.bytedance.bytehouse.jdbc.LazyPreparedStatement
import org.apache.flink.table.data.RowData
import org.apache.logging.log4j.{LogManager, Logger}

import scala.collection.JavaConverters._
import scala.util.Try

class JdbcBatchFlushOperationHandler[T <: RowData](
    protected val opPreparedStmt: CallByLambdaOperable0[LazyPreparedStatement],
    protected val rowSerializer: RowSerializer,
    protected val userDefinedDml: Option[UserDefinedDml]
) extends AutoCloseable {
  @transient private lazy val log: Logger = LogManager.getLogger

  /**
   * Chosen once at construction, so a handler never mixes the two binding paths.
   */
  private val serialize: (T, PreparedStatement) => PreparedStatement = userDefinedDml match {
    case Some(udd) =>
      udd.stmtBuilder.serialize(_, _)
    case None =>
      (rowData, preparedStmt) => rowSerializer.serialize(rowData, preparedStmt)
  }

  def flushRows(rows: Traversable[T], isRetryable: Boolean): Unit = {
    logBatchInfo(rows)
    // Wraps plain rows in a RichBatch with both optional arguments empty.
    flushRows(new RichBatch[T](rows, None, None), isRetryable)
  }

  def flushRows(richBatch: RichBatch[T], isRetryable: Boolean): Unit = {
    val rows = richBatch.records

    def executeBatch(stmt: LazyPreparedStatement): Unit = {
      try {
        rows.foreach(serialize(_, stmt()).addBatch())
        val countFlushed = stmt().executeBatch().sum
        // E.g. three rows with counts [1,1,1] sum to 3 and pass; counts [1,1,0] sum to 2 and
        // throw.
        if (countFlushed != rows.size) {
          throw new RuntimeException(
            s"Inconsistent count of flushed rows: [Expected] ${rows.size}, [Actual] $countFlushed"
          )
        }
      } finally {
        // Runs on failure too, so the batch keeps the query id and no leftover batch reaches the
        // next flush.
        richBatch.setQueryId(stmt.latestQueryId)
        stmt().clearBatch()
      }
    }

    if (rows.nonEmpty) {
      // Keeps concurrent flushes from interleaving rows and labels on the shared statement.
      synchronized {
        if (isRetryable) {
          opPreparedStmt.op(
            stmt => stmt.setQueryLabel(richBatch.label),
            stmt => executeBatch(stmt)
          )
        } else {
          // Try keeps the failure from escaping op itself; .get rethrows it only after op has
          // returned.
          opPreparedStmt
            .op(
              stmt => stmt.setQueryLabel(richBatch.label),
              stmt => Try(executeBatch(stmt))
            )
            .get
        }
      }
    }
  }

  final def flushRows(rows: util.Collection[T]): Unit = {
    flushRows(rows.asScala, true)
  }

  private def logBatchInfo(rows: Traversable[T]): Unit = {
    val providedBucketIds = rows
      .collect {
        // -1 marks a row with no provided bucket ID; per distinct ID, one example row is logged.
        case data: RichRowData if data.getProvidedBucketId != -1 =>
          (data.getProvidedBucketId, data)
      }
      .groupBy(_._1)
      .map {
        case (bucketId, groupedRows) =>
          s"$bucketId <- ${groupedRows.head}"
      }

    if (providedBucketIds.nonEmpty) {
      log.info(
        s"Found ${providedBucketIds.size} distinct bucket IDs within a batch of ${rows.size} rows: " +
          LoggingUtils.summarizeExcess(providedBucketIds, 100, "\n\t", "\n\t", "\n")
      )
    }
  }

  /**
   * The handler holds no resources of its own, so closing only logs.
   */
  override def close(): Unit = {
    log.debug(s"Closed ${getClass.getSimpleName}")
  }
}
