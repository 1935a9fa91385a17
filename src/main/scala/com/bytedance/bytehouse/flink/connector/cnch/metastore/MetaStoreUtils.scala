/*
 * Totals the records and batches a writer already flushed at its last recorded checkpoint.
 * aggFlushedBatchInfos looks up that checkpoint id by job id, then getFlushedBatchInfos walks
 * consecutive batch ids in the batch store and collects each BatchInfo it finds.
 */
package com.bytedance.bytehouse.flink.connector.cnch.metastore

import scala.annotation.tailrec
import com.bytedance.bytehouse.flink.table.BatchMeta._
import com.bytedance.bytehouse.metastore.MetaStoreLike
import io.circe.generic.auto._

object MetaStoreUtils {
  /**
   * Batch counts start at 1 in every shard the walk visits.
   */
  private val initDefaultBatchCount = 1

  sealed case class FlushedBatchInfos(totalSkippedRecords: Int, totalSkippedBatches: Int)

  def aggFlushedBatchInfos(
      batchMetaStore: MetaStoreLike[String, BatchInfo],
      jobMetaStore: MetaStoreLike[String, Long],
      writerId: WriterId, isSingleShard: Boolean
  ): FlushedBatchInfos = {
    jobMetaStore.getMeta(writerId.jobId) match {
      case Some(checkpointId) =>
        val initBatchId = BatchId(writerId, checkpointId, initDefaultBatchCount)
        val flushedBatchInfos = getFlushedBatchInfos(batchMetaStore, initBatchId, isSingleShard)

        FlushedBatchInfos(
          totalSkippedRecords = flushedBatchInfos.foldLeft(0)((total, batchInfo) => total + batchInfo.batchSize),
          totalSkippedBatches = flushedBatchInfos.size
        )
      // No checkpoint recorded for the job means nothing is counted.
      case None =>
        FlushedBatchInfos(0, 0)
    }
  }

  @tailrec
  private def getFlushedBatchInfos(
      batchMetaStore: MetaStoreLike[String, BatchInfo],
      batchId: BatchId, isSingleShard: Boolean,
      accArr: Seq[BatchInfo] = Nil
  ): Seq[BatchInfo] = {
    batchMetaStore.getMeta(batchId.toString) match {
      case Some(batchInfo) =>
        getFlushedBatchInfos(
          batchMetaStore,
          batchId.copy(batchCount = batchId.batchCount + 1),
          isSingleShard,
          accArr :+ batchInfo
        )
      case None =>
        // A miss on the first batch of a shard, or any miss in single-shard mode, ends the walk;
        // otherwise it moves to the next shard at count 1. Example: shard 0 holds batches 1 and 2,
        // count 3 misses, shard 1 count 1 misses, so two infos return.
        if (batchId.batchCount <= initDefaultBatchCount || isSingleShard) {
          accArr
        } else {
          getFlushedBatchInfos(
            batchMetaStore,
            batchId.copy(
              writerId = batchId.writerId.copy(
                shardId = batchId.writerId.shardId + 1
              ),
              batchCount = initDefaultBatchCount
            ), isSingleShard,
            accArr
          )
        }
    }
  }
}
