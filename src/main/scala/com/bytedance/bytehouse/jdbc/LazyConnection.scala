package com.bytedance.bytehouse.jdbc

import java.sql.Connection
import java.util.concurrent.TimeoutException

import com.bytedance.bytehouse.commons.Implicits._
import com.bytedance.bytehouse.commons.net.SchemedNetAddress
import com.bytedance.bytehouse.commons.wrapper.LazyClosableWrapperLike
import org.apache.logging.log4j.{LogManager, Logger}

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.util.Try
import scala.util.control.NonFatal

final class LazyConnection(url: SchemedNetAddress,
                           createJdbcConnection: SchemedNetAddress => Try[Connection]) extends LazyClosableWrapperLike[Connection] {
  @transient
  lazy private val log: Logger = LogManager.getLogger

  override protected def instantiate(): Connection = {
    // A failed Try is rethrown as a RuntimeException naming the URL, with the original error kept
    // as its cause.
    createJdbcConnection(url).getOrElseThrow { e =>
      new RuntimeException(
        s"Failed to establish JDBC connection for URL '$url'. Please check your credentials and network connectivity.",
        e)
    }
  }

  override def close(): Unit = {
    // Close only a connection that was already created, so closing never opens one.
    if (isInstantiated) {
      // The close call runs on the global pool and is awaited for at most closeTimeout (10
      // seconds). On timeout the task keeps running, and a failure to close is logged; either way
      // this method returns after logging.
      val closeFuture = Future {
        apply().close()
      }
      import LazyConnection.closeTimeout
      try {
        Await.result(closeFuture, closeTimeout)
      } catch {
        case _: TimeoutException =>
          log.error(s"Timed out closing JDBC connection after $closeTimeout")
        case NonFatal(e) =>
          log.error(s"Failed to close JDBC connection", e)
      }
    }
  }
}
object LazyConnection {
  val checkValidTimeoutSec: Int = 5.seconds.toSeconds.toInt
  val closeTimeout: FiniteDuration = 10.seconds
}
