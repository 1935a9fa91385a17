/*
 * Exercises aggFlushedBatchInfos over in-memory batch and job stores, checking which stored
 * batches it sums for a writer. Batches are keyed by the string form of a BatchId made of writer,
 * checkpoint and batch count, and the job store maps the job to the checkpoint whose batches are
 * counted.
 */
package com.bytedance.bytehouse.flink.connector.cnch.metastore

import com.bytedance.bytehouse.flink.connector.cnch.metastore.MetaStoreUtils.{FlushedBatchInfos, aggFlushedBatchInfos}
import com.bytedance.bytehouse.flink.table.BatchMeta.{BatchId, BatchInfo, WriterId}
import io.circe.generic.auto._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class MetaStoreUtilsTest {

  @Test
  def aggregatesFlushedBatchesOfOneAndOfSeveralShards(): Unit = {
    val batches = new CnchInMemoryBatchMetaStore
    val jobs = new CnchInMemoryJobMetaStore
    val writer = WriterId("job", 0)
    def put(shardId: Int, checkpointId: Long, batchCount: Int, size: Int): Option[BatchInfo] =
      batches.putMeta(BatchId(WriterId("job", shardId), checkpointId, batchCount).toString, BatchInfo(size))

    put(0, 7, 1, 10)
    // With no entry for the job in the job store, nothing counts yet and both sums are zero.
    assertEquals(FlushedBatchInfos(0, 0), aggFlushedBatchInfos(batches, jobs, writer, isSingleShard = true))

    assertEquals(None, jobs.putMeta("job", 7L))
    // putMeta returns the value it replaced, so writing the same key a second time gives back
    // BatchInfo(10).
    assertEquals(Some(BatchInfo(10)), put(0, 7, 1, 10))
    put(0, 7, 2, 5)
    put(1, 7, 1, 3)
    put(2, 7, 1, 1)
    put(0, 6, 3, 100) // an earlier checkpoint
    put(4, 7, 1, 100) // past the gap at shard 3
    // Single-shard mode counts only writer 0's batches at checkpoint 7, that is 10 + 5 = 15 in 2
    // batches; the checkpoint 6 batch is left out.
    assertEquals(FlushedBatchInfos(15, 2), aggFlushedBatchInfos(batches, jobs, writer, isSingleShard = true))
    // Across shards, the sum walks up from the writer's shard and stops at missing shard 3: 10 + 5
    // + 3 + 1 = 19 in 4 batches, so shard 4 is never reached.
    assertEquals(FlushedBatchInfos(19, 4), aggFlushedBatchInfos(batches, jobs, writer, isSingleShard = false))
    // Starting from shard 1, only shards 1 and 2 are summed: 3 + 1 = 4 in 2 batches.
    assertEquals(FlushedBatchInfos(4, 2), aggFlushedBatchInfos(batches, jobs, WriterId("job", 1), isSingleShard = false))
    // Six distinct keys were written, and rewriting the first key added no record.
    assertEquals(6, batches.getNumRecords())
    assertEquals(Some(7L), jobs.getMeta("job"))
  }
}
