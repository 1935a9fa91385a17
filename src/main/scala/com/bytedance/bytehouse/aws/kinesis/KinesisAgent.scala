/*
 * Wraps an AWS SDK Kinesis client to create and delete streams, write batches of byte payloads
 * under one partition key, and read records back from a stream. Reading pages through the stream
 * description to collect its shards, keeps only the last shard listed, requests a shard iterator
 * for it, then fetches up to a limit of records in a single call. The HTTP client and the Kinesis
 * client are built lazily on first use and shared by all calls; close releases both.
 */
package com.bytedance.bytehouse.aws.kinesis

import com.bytedance.bytehouse.aws.kinesis.KinesisAgent.{KinesisGetRecordsRequest, KinesisGetShardIteratorRequest}
import com.bytedance.bytehouse.commons.StreamDataSourceAgentLike
import software.amazon.awssdk.core.SdkBytes
import software.amazon.awssdk.http.SdkHttpClient
import software.amazon.awssdk.http.apache.ApacheHttpClient
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.kinesis.KinesisClient
import software.amazon.awssdk.services.kinesis.model.{CreateStreamRequest, DeleteStreamRequest, DescribeStreamRequest, GetRecordsRequest, GetShardIteratorRequest, PutRecordsRequest, PutRecordsRequestEntry, Record, Shard}

import scala.collection.JavaConverters.{asScalaBufferConverter, seqAsJavaListConverter}
import scala.annotation.tailrec
import scala.util.Try

class KinesisAgent(val region: Region)
  extends StreamDataSourceAgentLike[Record] with AutoCloseable {
  // http client is a resource needs close
  @transient lazy private val httpClient: SdkHttpClient = ApacheHttpClient.create()

  /**
   * Built over httpClient, so the first use of agent also creates the HTTP client.
   */
  @transient lazy private val agent: KinesisClient = KinesisClient.builder()
    .region(region)
    .httpClient(httpClient).build()

  override def createStream(streamName: String, shardCount: Int = 1): Unit = {
    try {
      agent.createStream(
        CreateStreamRequest.builder.streamName(streamName).shardCount(shardCount).build
      )
    } catch {
      // Catches every Throwable, errors included, and rethrows it as a RuntimeException naming the
      // stream, with the original kept as the cause.
      case ex: Throwable =>
        throw new RuntimeException(s"Failed to create stream '$streamName'", ex)
    }
  }

  override def deleteStream(streamName: String): Unit = {
    try {
      agent.deleteStream(
        DeleteStreamRequest.builder.streamName(streamName).build
      )
    } catch {
      case ex: Throwable =>
        throw new RuntimeException(s"Failed to delete stream '$streamName'", ex)
    }
  }

  /**
   * Every entry carries the same partitionKey, and the whole batch goes out in one putRecords
   * request.
   */
  override def produce(streamName: String, partitionKey: String, dataBytesSeq: Seq[Array[Byte]]): Unit = {
    val records = dataBytesSeq.map {
      dataBytes =>
        PutRecordsRequestEntry.builder
          .partitionKey(partitionKey)
          .data(SdkBytes.fromByteArray(dataBytes))
          .build
    }

    try {
      agent.putRecords(
        PutRecordsRequest.builder
          .streamName(streamName)
          .records(records.asJava)
          .build
      )
    } catch {
      case ex: Throwable => throw new RuntimeException(s"Failed to produce data to stream '$streamName'", ex)
    }
  }

  /**
   * If the stream has no shards, shards.last throws inside Try.map, so the result is a Failure and
   * no iterator is requested. Records come only from the last shard in listing order.
   */
  override def retrieve(streamName: String, startSeqNum: String, limit: Int): Try[Seq[Record]] = {
    val reqDesc = DescribeStreamRequest.builder.streamName(streamName).build
    Try(getShards(reqDesc))
      .map { shards => shards.last.shardId }
      .flatMap { shardId => getShardIterator(streamName, startSeqNum, shardId) }
      .flatMap { shardIterator => getShardRecords(limit, shardIterator)}
  }

  @tailrec
  private def getShards(describeStreamRequest: DescribeStreamRequest, accShards: Seq[Shard] = Nil): Seq[Shard] = {
    val streamRes = agent.describeStream(describeStreamRequest)
    if (!streamRes.streamDescription.hasMoreShards) {
      accShards ++ streamRes.streamDescription.shards.asScala
    } else {
      val nextShards = accShards ++ streamRes.streamDescription.shards.asScala
      // continue listing after the last shard already seen
      getShards(describeStreamRequest.toBuilder.exclusiveStartShardId(nextShards.last.shardId).build, nextShards)
    }
  }

  /**
   * Both building the request and the service call run inside Try, so a failure in either becomes
   * a Failure.
   */
  private def getShardIterator(streamName: String, startSeqNum: String, lastShardId: String): Try[String] = {
    KinesisGetShardIteratorRequest(streamName, startSeqNum, lastShardId)
      .map { req => agent.getShardIterator(req) }
      .map { response => response.shardIterator }
  }

  private def getShardRecords(limit: Int, shardIterator: String): Try[Seq[Record]] = {
    KinesisGetRecordsRequest(shardIterator, limit)
      .map { req => agent.getRecords(req).records.asScala }
  }

  /**
   * The finally block closes httpClient even when agent.close throws; calling close on an unused
   * agent first creates both clients.
   */
  override def close(): Unit = {
    try {
      agent.close()
    } finally {
      httpClient.close()
    }
  }
}

object KinesisAgent {
  val ShardIteratorTrimHorizon: String = "TRIM_HORIZON"
  val ShardIteratorAfterSequenceNum: String = "AFTER_SEQUENCE_NUMBER"
  val ShardIteratorDefaultStartNum: String = "0"

  object KinesisGetShardIteratorRequest {
    def apply(streamName: String, startSeqNum: String, lastShardId: String): Try[GetShardIteratorRequest] = Try {
      val req = GetShardIteratorRequest.builder
        .streamName(streamName)
        .shardId(lastShardId)
      // Exactly "0" selects TRIM_HORIZON, the oldest record still kept. Any other string is passed
      // on as a sequence number, and reading starts just after it.
      if (startSeqNum.equals(ShardIteratorDefaultStartNum)) {
        req.shardIteratorType(ShardIteratorTrimHorizon).build
      } else {
        req
          .startingSequenceNumber(startSeqNum)
          .shardIteratorType(ShardIteratorAfterSequenceNum).build
      }
    }
  }

  object KinesisGetRecordsRequest {
    def apply(shardIterator: String, limit: Int): Try[GetRecordsRequest] = {
      // Builds the request for a single getRecords call returning at most limit records, with any
      // builder exception captured in the Try.
      Try(GetRecordsRequest.builder.shardIterator(shardIterator).limit(limit).build)
    }
  }
}
