package com.bytedance.bytehouse.flink.table

/**
 * What a meta store keeps about the batches a writer has flushed.
 */
object BatchMeta {

  /** A job's writer on one shard. */
  final case class WriterId(jobId: String, shardId: Int)

  /**
   * The `batchCount`-th batch a writer flushed after a checkpoint. The store keys a batch by its
   * text, e.g. `job-1/0/7/2`.
   */
  final case class BatchId(writerId: WriterId, checkpointId: Long, batchCount: Int) {
    override def toString: String = s"${writerId.jobId}/${writerId.shardId}/$checkpointId/$batchCount"
  }

  /** A flushed batch and how many rows it held. */
  final case class BatchInfo(batchSize: Int)
}
