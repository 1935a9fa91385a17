/*
 * Computes a 64-bit unsigned hash of one or more values of mixed types. applyToAny checks the
 * argument count and hashes each argument through applyToOne, which picks an overload by runtime
 * type. With several arguments, it folds the per-argument hashes left to right with combine.
 * Strings are hashed as bytes in the given charset, integers go through IntHash64 after negatives
 * are shifted into an unsigned range, and other values are hashed by their toString.
 */
package com.bytedance.bytehouse.clickhouse.functions

import java.nio.charset.{Charset, StandardCharsets}

import bytehouse.shaded.com.google.common.primitives.{UnsignedInteger, UnsignedLong}
import com.bytedance.bytehouse.clickhouse.functions.CityHash64Impl._
import com.bytedance.bytehouse.expr4s.FunctionExpr

/**
 * The count is appended to the name only above one argument, so three arguments give
 * "cityHash64x3".
 */
class CityHash64(charset: Charset, numArgs: Int) extends FunctionExpr("cityHash64" + Option(numArgs).filter(_ > 1).map("x" + _).getOrElse(""), numArgs) {
  /**
   * Checked in order, and the first lower bound not above x wins: -1 becomes 255 and -200 becomes
   * 65336.
   */
  @transient lazy private val unsignedOffsets = Seq(
    0L -> 0L,
    Byte.MinValue.toLong -> 256L, /// minimal Byte value -> add offset 2**8
    Short.MinValue.toLong -> 65536L, /// minimal Short value -> add offset 2**16
    Integer.MIN_VALUE.toLong -> 4294967296L /// minimal Int value -> add offset 2**32
  )

  override type ReturnType = UnsignedLong
  override def applyToAny(args: Any*): UnsignedLong = {
    require(args.length == numArgs, s"Illegal number of arguments for '$name': [Expected] $numArgs', [Actual] ${args.length}")

    numArgs match {
      case 1 => applyToOne(args.head)
      case _ =>
        val hs = args.map(applyToOne).map(_.longValue())
        UnsignedLong.fromLongBits(hs.tail.foldLeft(hs.head)(combine))
    }
  }

  private def applyToOne: Any => UnsignedLong = {
    case x: String => apply(x)
    case x: UnsignedLong => apply(x)
    case x: Long => apply(x)
    case x: UnsignedInteger => apply(x)
    case x: Int => apply(x)
    case x: Short => apply(x)
    case x: Byte => apply(x)
    // Any other type is hashed as its string form, so a Double 1.5 hashes like the string "1.5".
    case other => apply(other.toString)
  }

  def apply(x: String): UnsignedLong = UnsignedLong.fromLongBits(hash(x, charset))
  def apply(x: UnsignedLong): UnsignedLong = IntHash64(x)
  def apply(x: Long): UnsignedLong = {
    val adjustedLong =
      unsignedOffsets.collectFirst{
        case (minVal, offset) if x >= minVal => x + offset
      }.getOrElse(x) // values below the minimal Int value are kept as is
    IntHash64(adjustedLong)
  }
  def apply(x: UnsignedInteger): UnsignedLong = IntHash64(x)
  def apply(x: Int): UnsignedLong = apply(x.toLong)
  def apply(x: Short): UnsignedLong = apply(x.toLong)
  def apply(x: Byte): UnsignedLong = apply(x.toLong)
}

/**
 * Default instance with UTF-8 and one argument, named "cityHash64".
 */
object CityHash64 extends CityHash64(StandardCharsets.UTF_8, 1)
