package com.bytedance.bytehouse.commons

import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}
import java.util.concurrent.locks.ReentrantLock

import com.bytedance.bytehouse.commons.ChainingOps._
import org.apache.logging.log4j.LogManager

/**
 * A bounded queue between producers and one consumer thread. An entry is an element (`Right`) or
 * a signal (`Left`, an Int); signal 0 ends the consumer.
 */
object ProducerConsumer {

  final val SignalTermination = 0

  class Queue[T](capacity: Int) extends LinkedBlockingQueue[Either[Int, T]](capacity) {

    /** Blocks while the queue is full. */
    final def produce(elem: T): Unit = put(Right(elem))

    final def signalTermination(): Unit = put(Left(SignalTermination))
  }

  /**
   * Takes the entries of `queue` one at a time, holding `queueTakeLock` while it waits (up to
   * `pollTimeoutMillis`) for and takes one, so a thread that holds the lock sees no entry in
   * hand-off. An element that `consume` fails
   * on ends the consumer with that exception in `lastException`.
   */
  abstract class Consumer[T](queue: Queue[T]) extends Runnable {

    @transient private lazy val log = LogManager.getLogger

    sealed trait ConsumerState

    object State {
      case object Idle extends ConsumerState
      case object Waiting extends ConsumerState
      final case class Prepared(elem: T) extends ConsumerState
      final case class Consuming(elem: T) extends ConsumerState
      final case class FailedToConsume(elem: T) extends ConsumerState
      case object Terminated extends ConsumerState
    }

    final val queueTakeLock = new ReentrantLock()

    protected val pollTimeoutMillis = 100L

    @volatile private var _state: ConsumerState = State.Idle
    @volatile private var _lastException: Option[Throwable] = None

    final def state: ConsumerState = _state

    final def lastException: Option[Throwable] = _lastException

    final def isTerminated: Boolean = _state == State.Terminated || _state.isInstanceOf[State.FailedToConsume]

    protected def consume(elem: T): Unit

    /** Signals other than termination are refused unless a subclass takes them. */
    protected def consumeSignal: PartialFunction[Int, Unit] = {
      case SignalTermination => _state = State.Terminated
      case signal => throw new IllegalArgumentException(s"Unknown signal: $signal")
    }

    /** Runs once the consumer has died, so that producers blocked on a full queue go on. */
    protected def drainQueueWhenConsumerDies(): Unit

    override final def run(): Unit =
      while (!isTerminated) {
        queueTakeLock.lock()
        val entryOpt =
          try {
            _state = State.Waiting
            Option(queue.poll(pollTimeoutMillis, TimeUnit.MILLISECONDS))
              .tap(e => _state = e.fold[ConsumerState](State.Idle)(_.fold(_ => State.Idle, State.Prepared)))
          } finally queueTakeLock.unlock()
        entryOpt.foreach { entry =>
          try entry match {
            case Right(elem) =>
              _state = State.Consuming(elem)
              consume(elem)
              _state = State.Idle
            case Left(signal) => consumeSignal(signal)
          } catch {
            case ex: Throwable =>
              log.error("Consumer died", ex)
              _lastException = Some(ex)
              _state = entry.fold(_ => State.Terminated, State.FailedToConsume)
              drainQueueWhenConsumerDies()
          }
        }
      }
  }
}
