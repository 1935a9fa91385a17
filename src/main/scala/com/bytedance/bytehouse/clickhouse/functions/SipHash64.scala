/*
 * Computes Guava's SipHash-2-4 keyed with k0 and k1, giving a 64-bit result as an UnsignedLong.
 * Strings are hashed as UTF-8 bytes, Long and Int values through hashLong and hashInt, and other
 * values through toString. For several arguments, each argument is hashed on its own and the
 * results are folded left by combine.
 */
package com.bytedance.bytehouse.clickhouse.functions

import bytehouse.shaded.com.google.common.hash.{HashCode, Hashing}
import bytehouse.shaded.com.google.common.primitives.{UnsignedInteger, UnsignedLong}
import com.bytedance.bytehouse.commons.Implicits.LongOps
import com.bytedance.bytehouse.expr4s.FunctionExpr

import java.nio.charset.StandardCharsets

class SipHash64(k0: Long, k1: Long, numArgs: Int)
    extends FunctionExpr("sipHash64" + Option(numArgs).filter(_ > 1).map("x" + _).getOrElse(""), numArgs) {

  /**
   * Built once per instance and shared by every single-argument hash and every combine step.
   */
  private val hashFunc = Hashing.sipHash24(k0, k1)

  override type ReturnType = UnsignedLong

  override def applyToAny(args: Any*): ReturnType = {
    // The argument count is not checked here. An empty call reaches hs.head on an empty sequence
    // and throws.
    if (args.length == 1) {
      applyToOne(args.head)
    } else {
      val hs = args.map(applyToOne).map(_.longValue())
      UnsignedLong.fromLongBits(hs.tail.foldLeft(hs.head)(combine))
    }
  }

  private def combine(lhs: Long, rhs: Long): Long = {
    // The running value's bytes come before the next hash's bytes, so swapping the arguments
    // changes the result.
    hashFunc.hashBytes(lhs.toBytesLittleEndian ++ rhs.toBytesLittleEndian).asLong()
  }

  private def applyToOne: Any => ReturnType = {
    case arg: Any =>
      arg match {
        case x: String          => apply(x)
        case x: UnsignedLong    => apply(x)
        case x: Long            => apply(x)
        case x: UnsignedInteger => apply(x)
        case x: Int             => apply(x)
        // Short and Byte values are not matched above, so Short 5 is hashed as the string "5", not
        // like Int 5.
        case x: Any             => apply(x.toString)
      }
  }

  def apply(x: String): ReturnType          = toReturnType(hashFunc.hashBytes(x.getBytes(StandardCharsets.UTF_8)))
  /**
   * The unsigned types are hashed by their raw bits, so UnsignedLong's maximum value hashes the
   * same as Long -1.
   */
  def apply(x: UnsignedLong): ReturnType    = apply(x.longValue())
  def apply(x: Long): ReturnType            = toReturnType(hashFunc.hashLong(x))
  def apply(x: UnsignedInteger): ReturnType = apply(x.intValue())
  def apply(x: Int): ReturnType             = toReturnType(hashFunc.hashInt(x))

  private def toReturnType(hashCode: HashCode): ReturnType = {
    UnsignedLong.fromLongBits(hashCode.asLong())
  }
}

object SipHash64 extends SipHash64(0L, 0L, 1)
