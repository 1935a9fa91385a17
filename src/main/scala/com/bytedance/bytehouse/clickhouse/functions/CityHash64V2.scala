/*
 * Hashes values the same way as CityHash64 but also accepts nulls. A null argument hashes to the
 * fixed NullHash value. With several arguments, every null after the first is removed before the
 * per-argument hashes are folded with combine. Non-null strings, integers and other values follow
 * the same per-type rules as CityHash64.
 */
package com.bytedance.bytehouse.clickhouse.functions

import bytehouse.shaded.com.google.common.primitives.{UnsignedInteger, UnsignedLong}
import com.bytedance.bytehouse.clickhouse.functions.CityHash64Impl.{combine, hash}
import com.bytedance.bytehouse.expr4s.FunctionExpr

import java.nio.charset.{Charset, StandardCharsets}

class CityHash64V2(charset: Charset, numArgs: Int)
  extends FunctionExpr("cityHash64V2" + Option(numArgs).filter(_ > 1).map("x" + _).getOrElse(""), numArgs) {

  @transient lazy private val unsignedOffsets = Seq(
    0L -> 0L,
    Byte.MinValue.toLong -> 256L, /// minimal Byte value -> add offset 2**8
    Short.MinValue.toLong -> 65536L, /// minimal Short value -> add offset 2**16
    Integer.MIN_VALUE.toLong -> 4294967296L /// minimal Int value -> add offset 2**32
  )

  /**
   * With one argument this is the whole result for null; with several, it only comes into play for
   * a null first argument.
   */
  final private val NullHash = UnsignedLong.valueOf(2654435769L)

  override type ReturnType = UnsignedLong
  override def applyToAny(args: Any*): UnsignedLong = {
    require(args.length == numArgs, s"Illegal number of arguments for '$name': [Expected] $numArgs', [Actual] ${args.length}")

    numArgs match {
      case 1 => applyToOne(args.head)
      case _ =>
        // nulls after the first argument are skipped
        val multiArgs = args match {
          // The first element is kept even when null, so it contributes NullHash; (null, "a",
          // null) is hashed as (null, "a").
          case head +: tail => head +: tail.filter(_ != null)
          case _ => args
        }
        val hs = multiArgs.map(applyToOne).map(_.longValue())
        // Removed nulls leave no trace, so (a, null, b) gives the same value as a two-argument
        // call with (a, b).
        UnsignedLong.fromLongBits(hs.tail.foldLeft(hs.head)(combine))
    }
  }

  private def applyToOne: Any => UnsignedLong = {
    case null => NullHash
    case x: String => apply(x)
    case x: UnsignedLong => apply(x)
    case x: Long => apply(x)
    case x: UnsignedInteger => apply(x)
    case x: Int => apply(x)
    case x: Short => apply(x)
    case x: Byte => apply(x)
    case other => apply(other.toString)
  }

  def apply(x: String): UnsignedLong = UnsignedLong.fromLongBits(hash(x, charset))
  def apply(x: UnsignedLong): UnsignedLong = IntHash64(x)
  /**
   * A negative value is shifted by 2**8, 2**16 or 2**32 according to the narrowest signed range it
   * fits, so -32768 becomes 32768.
   */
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

object CityHash64V2 extends CityHash64V2(StandardCharsets.UTF_8, 1)
