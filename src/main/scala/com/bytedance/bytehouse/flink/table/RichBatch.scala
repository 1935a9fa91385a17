package com.bytedance.bytehouse.flink.table

/**
 * A batch of records to flush, with the label its queries carry and, once flushed, the id of the
 * query that flushed it.
 */
class RichBatch[T](val records: Traversable[T], val label: Option[String], private var queryId: Option[String]) {

  def getQueryId: Option[String] = queryId

  def setQueryId(id: Option[String]): Unit = queryId = id

  def size: Int = records.size
}
