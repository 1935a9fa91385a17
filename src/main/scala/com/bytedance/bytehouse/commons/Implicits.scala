package com.bytedance.bytehouse.commons

import java.nio.{ByteBuffer, ByteOrder}
import java.time.LocalTime
import java.util.Optional
import java.util.concurrent.{CompletableFuture, Executor}

import scala.concurrent.{ExecutionContext, Future}
import scala.reflect.ClassTag
import scala.util.{Failure, Success, Try}

object Implicits {

  implicit class TryOps[T](val t: Try[T]) extends AnyVal {
    def getOrElseThrow[E <: Throwable](toException: Throwable => E): T = t match {
      case Success(value) => value
      case Failure(ex) => throw toException(ex)
    }
  }

  implicit class JavaOptionalOps[T](val optional: Optional[T]) extends AnyVal {
    def asScala: Option[T] = if (optional.isPresent) Some(optional.get()) else None
  }

  implicit class LongOps(val value: Long) extends AnyVal {
    def toBytesLittleEndian: Array[Byte] =
      ByteBuffer.allocate(java.lang.Long.BYTES).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array()
  }

  implicit class AnyAsOps(val value: Any) extends AnyVal {
    /**
     * The value as a `T` (a boxed value counts as its primitive), or a Failure with a
     * ClassCastException naming both types.
     */
    def as[T](implicit tag: ClassTag[T]): Try[T] = Try {
      tag.unapply(value).getOrElse {
        throw new ClassCastException(s"Cannot cast ${if (value == null) "null" else value.getClass.getName} to ${tag.runtimeClass.getName}")
      }
    }
  }

  implicit class LocalTimeOps(val time: LocalTime) extends AnyVal {
    /** Milliseconds since midnight, the form Flink keeps a TIME in. */
    def toMillisOfDay: Int = (time.toNanoOfDay / 1000000L).toInt
  }

  implicit class FutureOps[T](val future: Future[T]) extends AnyVal {
    /** A Java future completed as this one is. */
    def asJavaCompletable: CompletableFuture[T] = {
      val completable = new CompletableFuture[T]()
      future.onComplete {
        case Success(value) => completable.complete(value)
        case Failure(ex) => completable.completeExceptionally(ex)
      }(ExecutionContext.fromExecutor(new Executor { def execute(task: Runnable): Unit = task.run() }))
      completable
    }
  }

  implicit class SqlDateOps(val date: java.sql.Date) extends AnyVal {
    /** Days since 1970-01-01 of the date as the JVM's time zone reads it. */
    def toEpochDay: Int = date.toLocalDate.toEpochDay.toInt
  }
}
