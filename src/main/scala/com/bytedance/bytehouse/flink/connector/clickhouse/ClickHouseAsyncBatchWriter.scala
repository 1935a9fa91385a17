/*
 * Rows collect in a buffer on the caller's thread and are handed as batches to a bounded queue,
 * which a dedicated consumer thread drains by flushing each batch to ClickHouse with
 * exponential-backoff retries. Producers enqueue while holding the buffer's monitor. Checkpointing
 * holds both that monitor and the consumer's queueTakeLock, so no batch can move between consumer,
 * queue and buffer while the snapshot records all three. Failures on the consumer thread are
 * rethrown on the caller through throwIfConsumerDead. close signals termination and joins the
 * consumer thread.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.Implicits._
import com.bytedance.bytehouse.commons.ProducerConsumer.{Consumer, Queue}
import com.bytedance.bytehouse.commons.RetryUtils.{AttemptQuota, BackoffDelay}
import com.bytedance.bytehouse.commons.{ExponentialBackoff, IntervalTriggerLike, RetryUtils}
import com.bytedance.bytehouse.flink.table.RichBatch
import org.apache.flink.api.common.state.State
import org.apache.flink.table.data.RowData
import org.apache.logging.log4j.LogManager

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

/** An async batch writer using multi-thread to perform actual batch flush operations. */
trait ClickHouseAsyncBatchWriter[A <: RowData, -C <: State] extends ClickHouseBatchWriter[A, C] {

  /**
   * Queue entries are Either values: Right carries a batch and Left carries one of the Int signals
   * below. Its capacity comes from config.flushQueueCapacityRelaxed.
   */
  private final class BatchQueue
    extends Queue[RichBatch[A]](capacity = config.flushQueueCapacityRelaxed) {

    final val SignalCheckpointing = 1
    /**
     * Uses a timed offer rather than put, so a full queue delays the checkpoint by at most
     * timeoutMs instead of blocking it indefinitely.
     */
    def signalCheckpointing(timeoutMs: Long): Unit = offer(Left(SignalCheckpointing), timeoutMs, TimeUnit.MILLISECONDS)

    final val SignalDrain = 2
    /**
     * Uses a blocking put, so the signal waits for room and sits behind every batch already
     * queued.
     */
    def signalDrain(): Unit = put(Left(SignalDrain))
  }

  // This is marked as `transient` for possible `AsyncBatchWriter` serialization
  @transient
  private[this] val batchQueue = new BatchQueue
  @transient
  private[this] val batchConsumer = new BatchConsumer
  @transient
  private[this] val batchConsumerThread =
    // The consumer starts as soon as the writer is constructed, and its name includes the
    // constructing thread's name.
    new Thread(batchConsumer, s"AsyncBatchConsumer@${Thread.currentThread.getName}")
      .tap(_.start())

  @transient
  private lazy val log = LogManager.getLogger

  /**
   * The attempt number at which the consumer filters the batch through isValidRow. From that
   * attempt on, partitionAndFlushRows is called with validation turned on.
   */
  protected val flushAttemptCountTriggerValidation: Int

  /**
   * Enqueues a ready batch directly without going through the buffer. Metrics are updated only
   * after the enqueue returns.
   */
  override final def collectBatch(richBatch: RichBatch[A]): Unit = {
    batchQueue.produce(richBatch)
    metricsOpt.foreach { metrics =>
      metrics.incIngestedRecords(richBatch.size)
      metrics.incPendingBatches(1)
    }
  }

  override final def flush(): Unit = {
    try {
      // The buffer is enqueued first and the interval trigger is rescheduled afterwards. A
      // reschedule failure is only logged, while an enqueue failure is logged and rethrown.
      rescheduleIntervalTriggerAfter(flushToBatchQueue())
    } catch {
      case ex: IntervalTriggerLike.IntervalTriggerException =>
        log.error("Failed to reschedule interval flush", ex)
      case ex: Throwable =>
        log.error("Failed to flush one time before rescheduling interval flush", ex)
        throw ex
    }
  }

  override final def flushOneTime(): Unit = flushToBatchQueue()

  /**
   * lastException is recorded by the consumer thread; this turns it into a RuntimeException on the
   * calling thread.
   */
  final def throwIfConsumerDead(): Unit = batchConsumer.lastException match {
    case None =>
    case Some(ex) => throw new RuntimeException(
      "Consumer thread of ClickHouse async batch writer is already killed by exception", ex
    )
  }

  private def flushToBatchQueue(): Unit = {
    // The buffer monitor serialises this with checkpoint, so a snapshot never sees the same rows
    // in both the buffer and the queue.
    buffer.synchronized {
      throwIfConsumerDead()

      if (buffer.nonEmpty) {
        val batch = buffer.toBatch

        flushTimeProfiler.time("Produce Batch") {
          batchQueue.produce(new RichBatch(batch, config))
        }
        // Checked again because the consumer may have died while produce was waiting; the buffer
        // is then left uncleared, so its rows are kept.
        throwIfConsumerDead()

        // Cleared only after a successful enqueue, so rows stay buffered if produce throws.
        buffer.clear()
        metricsOpt.foreach { metrics =>
          metrics.incPendingBatches(1)
          metrics.incIngestedRecords(batch.size)
        }
        log.debug(flushTimeProfiler)
        markTriggerTimestamp()
      }
    }
  }

  protected def addCheckpointState(richBatch: RichBatch[A], state: C): Unit

  /**
   * Records the batch the consumer holds, then queued batches, then the unflushed buffer. Consumer
   * states not matched below contribute nothing. Waiting is rejected because checkpoint holds
   * queueTakeLock at this point.
   */
  private def takeBatchQueueAndBufferSnapshot(checkpointId: Long, state: C): Unit = {
    (batchConsumer.state match {
      case batchConsumer.State.Prepared(batch) =>
        Some(batch)
      case batchConsumer.State.Consuming(batch) =>
        Some(batch)
      case batchConsumer.State.FailedToConsume(batch) =>
        Some(batch)
      case batchConsumer.State.Waiting => throw new IllegalThreadStateException(
        s"Batch taken from queue should not have Waiting state during checkpointing for checkpointId=$checkpointId"
      )
      case _ => None
    }) foreach (addCheckpointState(_, state))

    // Iterating an Either yields only its Right value, so signal entries add nothing to the
    // snapshot.
    for (entry <- batchQueue.asScala
         ; batch <- entry) {
      addCheckpointState(batch, state)
    }

    if (buffer.nonEmpty) {
      addCheckpointState(new RichBatch(buffer.toBatch, config), state)
    }
  }

  // When checkpointing, the lifecycle of a batch only involves buffer and batchQueue
  override def checkpoint(checkpointId: Long, state: C): Unit = {
    buffer.synchronized {
      // If the lock cannot be obtained, the checkpoint fails with an exception instead of taking a
      // partial snapshot.
      if (!acquireQueueTakeLock()) {
        throw new RuntimeException("Failed to acquire queueTakeLock")
      }

      try {
        takeBatchQueueAndBufferSnapshot(checkpointId, state)
      } finally {
        // Released in finally so the consumer can resume even if the snapshot throws.
        batchConsumer.queueTakeLock.unlock()
      }
    }
  }

  @transient
  private val checkpointLock = new ReentrantLock()
  /**
   * First tries the lock for up to 500 ms. If that fails, it holds checkpointLock while enqueuing
   * SignalCheckpointing; a consumer taking that signal then blocks on checkpointLock, and the lock
   * is tried for another 500 ms. The worst case is about 2 s: 500 + 1000 + 500.
   */
  private def acquireQueueTakeLock(): Boolean = {
    // First try to acquire the lock without signaling `batchQueue`, which is no-cost in most cases.
    batchConsumer.queueTakeLock.tryLock(500, TimeUnit.MILLISECONDS) || {
      // If it failed, signal `batchQueue`, pause it from taking elements, so as to release the queueTakeLock.
      checkpointLock.lock()
      try {
        batchQueue.signalCheckpointing(timeoutMs = 1000)
        batchConsumer.queueTakeLock.tryLock(500, TimeUnit.MILLISECONDS)
      } finally {
        checkpointLock.unlock()
      }
    }
  }

  /**
   * Flushes first so the Drain signal, which is put with blocking, lands after the last buffered
   * batch.
   */
  final def signalDrainBuffer(): Unit = {
    flush()
    batchQueue.signalDrain()
    log.debug("Active batches have been placed in the queue, followed by a Drain signal")
  }

  final def waitForBufferDrained(): Unit = {
    // Returns once the queue holds no entries, checking every 100 ms and rethrowing any consumer
    // failure along the way.
    while (!batchQueue.isEmpty) {
      throwIfConsumerDead()
      Thread.sleep(100)
    }
  }

  override def notifyCheckpointComplete(checkpointId: Long): Unit = throwIfConsumerDead()

  override def notifyCheckpointAborted(checkpointId: Long): Unit = throwIfConsumerDead()

  /**
   * Checks the consumer before and after shutdown, so a failure during the final flush or the join
   * is also reported.
   */
  override def close(): Unit = {
    throwIfConsumerDead()
    super.close()

    batchQueue.signalTermination()
    batchConsumerThread.join()
    assert(batchConsumer.isTerminated)

    throwIfConsumerDead()
  }

  private final class BatchConsumer extends Consumer[RichBatch[A]](batchQueue) {

    private val drainQueuePollTimeoutMillis = 100L

    /**
     * Each poll waits at most 100 ms, so this removes at most three entries and takes at most
     * about 300 ms.
     */
    override protected def drainQueueWhenConsumerDies(): Unit = {
      // Remove up to three elements (if any) from the queue
      batchQueue.poll(drainQueuePollTimeoutMillis, TimeUnit.MILLISECONDS)
      batchQueue.poll(drainQueuePollTimeoutMillis, TimeUnit.MILLISECONDS)
      batchQueue.poll(drainQueuePollTimeoutMillis, TimeUnit.MILLISECONDS)

      log.info("Finish drainQueueWhenConsumerDie, these drained records are not marked as SUCCESS")
    }

    /**
     * Delays start at 1 s and grow exponentially, up to config.jdbcMaxRetryBackoff.
     */
    private val retryDelay = new BackoffDelay(new ExponentialBackoff(1.second, config.jdbcMaxRetryBackoff))
    /**
     * Counts total attempts, not retries: flushMaxRetries = 3 allows 4 attempts.
     */
    private val retryAttempts = AttemptQuota(config.flushMaxRetries + 1)

    /**
     * Empty batches are skipped. batch is a var because cleansing replaces it for the current and
     * later attempts.
     */
    override protected def consume(originBatch: RichBatch[A]): Unit = {
      if (originBatch.nonEmpty) {
        var batch = originBatch
        var countAttempts = 0

        originBatch consumedBy {
          log.info(s"Start flushing ${batch.batchInfo}")

          RetryUtils.retry(retryDelay, retryAttempts, fatal = true) {
            countAttempts += 1

            // Example with a trigger value of 3: attempts 1 and 2 flush the batch unchanged,
            // attempt 3 cleanses it and flushes with validation, and attempt 4 reuses the cleansed
            // batch, still with validation.
            if (countAttempts == flushAttemptCountTriggerValidation) {
              val originSize = batch.size
              batch = cleanseBatch(batch)
              log.info(s"Completed batch cleansing. ${batch.batchInfo}, Size change: $originSize -> ${batch.size}")
            } else if (countAttempts > 1) {
              log.info(s"Re-flushing ${batch.batchInfo}... (Attempt $countAttempts)")
            } else {
              log.info(s"Flushing ${batch.batchInfo}... (Attempt $countAttempts)")
            }

            Try {
              metricsOpt.foreach(_.startFlushing())
              partitionAndFlushRows(batch, countAttempts >= flushAttemptCountTriggerValidation)
            } match {
              case Failure(e) =>
                // A read-only table error terminates the JVM with status 1 instead of retrying.
                if (e.getMessage != null && e.getMessage.contains("DB::Exception: Table is in readonly mode")) {
                  log.error("Encountered readonly error. Exiting Flink program.", e)
                  System.exit(1)
                  throw e
                } else {
                  // Other failures are wrapped with the estimated next delay and rethrown so that
                  // RetryUtils.retry can schedule the next attempt.
                  throw new RuntimeException(
                    s"Failed to flush rows at Attempt $countAttempts, will retry after ~${retryDelay.backoff.peekNextApproximateMillis()} ms, batch info: ${batch.batchInfo}", e
                  )
                }
              // Success bookkeeping, including pending-batch decrement, runs only when metrics are
              // configured.
              case Success(_) => metricsOpt.foreach(metrics => {
                log.info(s"Successfully flushed ${batch.batchInfo}, exec [${metrics.ongoingFlushElapsedMillis}ms]")
                metrics.decPendingBatches(1)
                metrics.incFlushedRecords(batch.size)
                metrics.finishFlushing()
              })
            }
          } onFailure {
            // Reached after the attempts run out or a fatal error occurs. It closes the flushing
            // metric and rethrows with the attempt count.
            case ex: Throwable =>
              metricsOpt.foreach(_.finishFlushing())
              throw new RuntimeException(s"Failed to flush batch to ClickHouse after $countAttempts attempts", ex)
          }
        }
      }
    }

    /**
     * Keeps only the rows that pass isValidRow; the rejected count is originalSize minus
     * cleansedSize, and it is logged and recorded only when positive.
     */
    private def cleanseBatch(originBatch: RichBatch[A]): RichBatch[A] = {
      log.debug(s"Cleansing batch with ${originBatch.size} rows...")
      originBatch.richFilter(isValidRow).tap { cleansedBatch =>
        val numRejectedRecords = originBatch.size - cleansedBatch.size
        if (numRejectedRecords > 0) {
          log.warn(s"Rejected $numRejectedRecords records")
          metricsOpt.foreach(_.incRejectedRecords(numRejectedRecords))
        }
      }
    }

    override protected def consumeSignal: PartialFunction[Int, Unit] = {
      // The lock/unlock pair parks the consumer until acquireQueueTakeLock releases
      // checkpointLock.
      case batchQueue.SignalCheckpointing =>
        log.debug("Receive SignalCheckpointing, pause here to provide time for Checkpoint Thread to acquire queueTakeLock")
        checkpointLock.lock()
        checkpointLock.unlock()
      // Only logged; by queue order, every entry placed before this signal has already been taken
      // and consumed.
      case batchQueue.SignalDrain =>
        log.info("Acknowledged the Drain signal. All date prior to it has been consumed successfully.")
      case signal => super.consumeSignal(signal)
    }
  }
}
