/*
 * Lends JDBC lookup handlers from a blocking queue, so that each handler serves one lookup at a
 * time, and retries and times every lookup made through them. The plain reader owns a single
 * handler and runs on the caller's thread. The async reader wraps each lookup in a Future, so
 * lookups run concurrently up to the number of handlers and any extra ones wait in take. The batch
 * reader queues keys under its own monitor and sends them as one query, either when the batch is
 * full or when a single timer fires, then completes each key's promise.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import java.util
import java.util.concurrent.{Executors, LinkedBlockingQueue, ScheduledFuture, TimeUnit}

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.concurrent.duration.Duration
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.{Failure, Success, Try}

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.RetryUtils
import com.bytedance.bytehouse.commons.RetryUtils.{FiniteAttempt, RetryDelay}
import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.AbstractClickHouseLookupMetrics
import com.bytedance.bytehouse.flink.connector.jdbc.{JdbcBatchLookupOperationHandler, JdbcRowDataLookupOperationHandler}
import org.apache.flink.table.data.RowData
import org.apache.logging.log4j.LogManager

/** Handlers made on first use and lent out one at a time; each lookup is retried and timed. */
private[clickhouse] abstract class LookupReaderLike[H](newHandlers: () => Seq[H], metrics: Option[AbstractClickHouseLookupMetrics])
  extends AutoCloseable {

  @transient private lazy val log = LogManager.getLogger

  /**
   * Built from newHandlers() on the first lookup; take blocks while every handler is lent out.
   */
  @transient private lazy val handlers = new LinkedBlockingQueue[H](newHandlers().asJava)

  protected final def withHandler[T](retryDelay: RetryDelay, retryAttempts: FiniteAttempt)(f: H => T): T = {
    // Taken before the first attempt, so the reported latency includes the wait for a handler,
    // every retry and every delay; tap only runs when retry returns a value, so a lookup that
    // fails for good reports no latency.
    val startedAt = System.currentTimeMillis()
    RetryUtils.retry(retryDelay, retryAttempts)((n, ex) => log.warn(s"Lookup failed ($n), retrying: ${ex.getMessage}")) {
      val handler = handlers.take()
      // The handler goes back in the finally block even when f throws, so the next retry attempt
      // can take it again.
      try f(handler) finally handlers.put(handler)
    }.tap(_ => metrics.foreach(_.reportLookupLatency(System.currentTimeMillis() - startedAt)))
  }


  override def close(): Unit = ()
}

/** Looks up a key on the calling thread. */
final class ClickHouseLookupReader(newHandler: () => JdbcRowDataLookupOperationHandler, metrics: Option[AbstractClickHouseLookupMetrics])
  extends LookupReaderLike[JdbcRowDataLookupOperationHandler](() => Seq(newHandler()), metrics) {

  def lookup(keyRow: RowData, retryDelay: RetryDelay, retryAttempts: FiniteAttempt): util.Collection[RowData] =
    withHandler(retryDelay, retryAttempts)(_.lookup(keyRow))
}

/** Looks up keys on `executionContext`, as many at once as there are handlers. */
final class ClickHouseAsyncLookupReader(
    newHandlers: () => Seq[JdbcRowDataLookupOperationHandler],
    executionContext: ExecutionContext,
    metrics: Option[AbstractClickHouseLookupMetrics],
    retryDelay: RetryDelay,
    retryAttempts: FiniteAttempt)
  extends LookupReaderLike[JdbcRowDataLookupOperationHandler](newHandlers, metrics) {

  def asyncLookup(keyRow: RowData): Future[util.Collection[RowData]] =
    // The handler wait and the retry delays occupy a thread of executionContext rather than the
    // caller's.
    Future(withHandler(retryDelay, retryAttempts)(_.lookup(keyRow)))(executionContext)
}

/**
 * Gathers keys for at most `maxBatchInterval`, or until `maxBatchSize` have come, and looks them
 * up in one query on `executionContext`; a key that found no row gets an empty collection.
 */
final class ClickHouseAsyncBatchLookupReader(
    maxBatchSize: Int,
    maxBatchInterval: Duration,
    newHandlers: () => Seq[JdbcBatchLookupOperationHandler],
    executionContext: ExecutionContext,
    metrics: Option[AbstractClickHouseLookupMetrics],
    retryDelay: RetryDelay,
    retryAttempts: FiniteAttempt)
  extends LookupReaderLike[JdbcBatchLookupOperationHandler](newHandlers, metrics) {

  /**
   * Shared by callers and the timer thread, and only read or changed inside synchronized on this
   * reader.
   */
  private val pending = mutable.ArrayBuffer.empty[(RowData, Promise[util.Collection[RowData]])]
  private var scheduled: Option[ScheduledFuture[_]] = None
  @transient private lazy val timer = Executors.newSingleThreadScheduledExecutor()

  def asyncLookup(keyRow: RowData): Future[util.Collection[RowData]] = synchronized {
    val promise = Promise[util.Collection[RowData]]()
    pending += keyRow -> promise
    // With maxBatchSize 3, the third key sends the batch at once; otherwise only the key that
    // finds no timer armed schedules one, so no key waits longer than maxBatchInterval.
    if (pending.size >= maxBatchSize) lookupPending()
    else if (scheduled.isEmpty)
      scheduled = Some(timer.schedule(new Runnable { def run(): Unit = lookupPending() }, maxBatchInterval.toMillis, TimeUnit.MILLISECONDS))
    promise.future
  }

  private def lookupPending(): Unit = synchronized {
    // A timer run that is already waiting on the monitor still enters, finds pending empty and
    // sends nothing.
    scheduled.foreach(_.cancel(false))
    scheduled = None
    // Copying and clearing inside the monitor gives every key to exactly one query; keys that
    // arrive later start a new batch.
    val batch = pending.toVector
    pending.clear()
    if (batch.nonEmpty) Future {
      // Runs outside the monitor, so new keys can queue meanwhile; equal keys in one batch get the
      // same entry, and a final failure fails every promise in the batch with the same exception.
      Try(withHandler(retryDelay, retryAttempts)(_.lookup(batch.map(_._1)))) match {
        case Success(found) => batch.foreach { case (key, p) => p.success(found.getOrElse(key, ClickHouseLookupFunctionLike.NilLookupResult)) }
        case Failure(ex) => batch.foreach(_._2.failure(ex))
      }
    }(executionContext)
  }

  /**
   * After shutdown, a key that would arm the timer is rejected by the executor.
   */
  override def close(): Unit = timer.shutdown()
}
