/*
 * Computes intHash64 on the JVM. applyToAny picks an overload of apply by the argument's runtime
 * type, each of which reduces the value to a Long. hash mixes that Long, and the result is wrapped
 * as an UnsignedLong without changing its 64 bits.
 */
package com.bytedance.bytehouse.clickhouse.functions

import bytehouse.shaded.com.google.common.primitives.{UnsignedInteger, UnsignedLong}
import com.bytedance.bytehouse.expr4s.FunctionExpr

/**
 * ClickHouse's `intHash64`: the 64-bit finalizer of MurmurHash3 over the value's 64 bits, first
 * XOR-ed with a fixed constant. Signed values are sign-extended, so Int -1 hashes like Long -1.
 */
object IntHash64 extends FunctionExpr("intHash64", 1) {

  override type ReturnType = UnsignedLong

  override def applyToAny(args: Any*): UnsignedLong = {
    require(args.length == numArgs, s"Illegal number of arguments for '$name': [Expected] $numArgs, [Actual] ${args.length}")
    args.head match {
      case x: UnsignedLong    => apply(x)
      case x: Long            => apply(x)
      case x: UnsignedInteger => apply(x)
      // Int, Short and Byte widen through toLong, which sign-extends, so Byte -1 reaches hash with
      // the same bits as Long -1.
      case x: Int             => apply(x.toLong)
      case x: Short           => apply(x.toLong)
      case x: Byte            => apply(x.toLong)
      // Any other type, null included, throws instead of hashing some other form of the value.
      case other              => throw new IllegalArgumentException(s"Illegal type of argument for '$name': $other")
    }
  }

  def apply(x: UnsignedLong): UnsignedLong = apply(x.longValue())

  /**
   * Guava's longValue zero-extends, so UnsignedInteger 4294967295 hashes apart from Int -1.
   */
  def apply(x: UnsignedInteger): UnsignedLong = apply(x.longValue())

  def apply(x: Long): UnsignedLong = UnsignedLong.fromLongBits(hash(x))

  private[functions] def hash(value: Long): Long = {
    var x = value ^ 0x4cf2d2baae6da887L
    // Each shift is >>>, which fills with zeros as a uint64 shift does.
    x ^= x >>> 33
    x *= 0xff51afd7ed558ccdL
    x ^= x >>> 33
    x *= 0xc4ceb9fe1a85ec53L
    x ^= x >>> 33
    x
  }
}
