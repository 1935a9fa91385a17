package com.bytedance.bytehouse.clickhouse.functions

import java.math.BigInteger

/**
 * The hashing behind DoradoCityHash64: bytes go through CityHash64 (v1.0.2) and numbers through
 * ClickHouse's intHash64, each as ClickHouse's `cityHash64` hashes them.
 */
object DoradoCityHashImpl {

  private final val Unsigned64Mask = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE)

  def cityHash64(bytes: Array[Byte], offset: Int, length: Int): Long = CityHash64Impl.hash(bytes, offset, length)

  /**
   * The hash ClickHouse's `cityHash64` gives the number written as a literal: intHash64 of its bits
   * in the narrowest type that holds it. So a negative number keeps the bits of Int8, Int16 or
   * Int32 (-1 hashes like 255, -129 like 65407), Int64 and UInt64 use their own 64 bits, and a
   * number beyond 64 bits is read as Float64 and hashed by the bits of the double.
   */
  def numHash64(num: BigInteger): BigInteger = {
    val bits = num.bitLength match {
      case n if num.signum >= 0 && n <= 64 => num.longValue()
      case n if n < 8                      => num.longValue() + 256L
      case n if n < 16                     => num.longValue() + 65536L
      case n if n < 32                     => num.longValue() + 4294967296L
      case n if n < 64                     => num.longValue()
      case _                               => java.lang.Double.doubleToLongBits(num.doubleValue())
    }
    long2UnsignedBigInteger(IntHash64.hash(bits))
  }

  def combine(lhs: Long, rhs: Long): Long = CityHash64Impl.combine(lhs, rhs)

  def long2UnsignedBigInteger(x: Long): BigInteger = BigInteger.valueOf(x).and(Unsigned64Mask)
}
