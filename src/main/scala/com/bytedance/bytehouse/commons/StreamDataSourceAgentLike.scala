package com.bytedance.bytehouse.commons

import scala.util.Try

/**
 * A stream source that records of type `R` are produced to and retrieved from.
 */
trait StreamDataSourceAgentLike[R] {

  def createStream(streamName: String, shardCount: Int = 1): Unit

  def deleteStream(streamName: String): Unit

  def produce(streamName: String, partitionKey: String, dataBytesSeq: Seq[Array[Byte]]): Unit

  def retrieve(streamName: String, startSeqNum: String, limit: Int): Try[Seq[R]]
}
