package com.bytedance.bytehouse.commons

import java.nio.{ByteBuffer, ByteOrder}
import java.util.Optional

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
}
