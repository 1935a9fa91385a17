package com.bytedance.bytehouse.flink.table

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseBatchWriter

/**
 * A batch of records to flush, with the label its queries carry and, once flushed, the id of the
 * query that flushed it. A batch made by a writer also names the writer's table.
 */
class RichBatch[T](val records: Traversable[T], val label: Option[String], private var queryId: Option[String],
                   val tableName: Option[String] = None) {

  def this(records: Traversable[T], config: ClickHouseBatchWriter.Config) =
    this(records, None, None, Some(s"${config.database}.${config.tableName}"))

  @volatile private var consumedMillis: Option[Long] = None

  def getQueryId: Option[String] = queryId

  def setQueryId(id: Option[String]): Unit = queryId = id

  def size: Int = records.size

  def nonEmpty: Boolean = records.nonEmpty

  /** The same batch with other records. */
  def copyWith(records: Traversable[T]): RichBatch[T] = new RichBatch(records, label, queryId, tableName)

  /** The batch of the records that `p` holds for. */
  def richFilter(p: T => Boolean): RichBatch[T] = copyWith(records.filter(p))

  /** Runs the consumption `f` of this batch and keeps how long it took, for `batchInfo`. */
  def consumedBy[U](f: => U): U = {
    val startedAt = System.currentTimeMillis()
    try f finally consumedMillis = Some(System.currentTimeMillis() - startedAt)
  }

  def batchInfo: String =
    s"batch of $size rows" + tableName.fold("")(" for " + _) + label.fold("")(", label " + _) +
      queryId.fold("")(", query " + _) + consumedMillis.fold("")(ms => s", consumed in $ms ms")
}
