/*
 * Computes a 64-bit hash, returned as a BigInteger, for one to nine arguments using
 * DoradoCityHashImpl. Each argument goes through applyToOne: null gives zero, integer types and
 * strings made only of digits go to numHash64, and any other value has its string bytes hashed
 * with cityHash64. With several arguments, the per-argument hashes are turned into longs and
 * folded left with combine.
 */
package com.bytedance.bytehouse.clickhouse.functions

import bytehouse.shaded.com.google.common.primitives.{UnsignedInteger, UnsignedLong}
import bytehouse.shaded.org.apache.commons.lang3.math.NumberUtils
import com.bytedance.bytehouse.expr4s.FunctionExpr

import java.math.BigInteger
import java.nio.charset.{Charset, StandardCharsets}

/**
  * 基于 DoradoCityHashImpl 的 cityHash64 函数，数值按 numHash64 计算，其他输入按字符串字节计算
  *
  */
class DoradoCityHash64(charset: Charset, numArgs: Int)
    extends FunctionExpr("doradoCityHash64" + Option(numArgs).filter(_ > 1).map("x" + _).getOrElse(""), numArgs) {

  override type ReturnType = BigInteger

  override def applyToAny(args: Any*): ReturnType = {
    // A call whose argument count differs from numArgs throws IllegalArgumentException.
    require(
      args.length == numArgs,
      s"Illegal number of arguments for '$name': [Expected] $numArgs', [Actual] ${args.length}"
    )

    if (numArgs == 1) {
      applyToOne(args.head)
    } else {
      // longValue keeps the low 64 bits of each hash. The first hash starts the fold, so (a, b, c)
      // gives combine(combine(ha, hb), hc) and argument order changes the result.
      val hs = args.map(applyToOne).map(_.longValue())
      DoradoCityHashImpl.long2UnsignedBigInteger(hs.tail.foldLeft(hs.head)(DoradoCityHashImpl.combine(_, _)))
    }
  }

  private def applyToOne: Any => ReturnType = {
    case arg: Any =>
      arg match {
        // A null argument hashes to zero and never reaches DoradoCityHashImpl.
        case null               => BigInteger.ZERO
        case x: UnsignedLong    => apply(x)
        case x: Long            => apply(x)
        case x: UnsignedInteger => apply(x)
        case x: Int             => apply(x)
        case x: Short           => apply(x)
        case x: Byte            => apply(x)
        case x: String          => apply(x)
        // Types not listed, such as Double or BigInteger, go through toString. A BigInteger 123
        // becomes "123" and takes the numeric path, while a Double 1.0 becomes "1.0" and is hashed
        // as bytes.
        case x: Any             => apply(x.toString)
      }
  }

  def apply(x: String): ReturnType = {
    if (isConvertibleToBigInteger(x)) {
      val num = new BigInteger(x)
      // 如果是数值类型
      DoradoCityHashImpl.numHash64(num)
    } else {
      // 其他类型统一按照字符串处理
      val bytes  = x.getBytes(charset)
      val hash64 = DoradoCityHashImpl.cityHash64(bytes, 0, bytes.length)
      DoradoCityHashImpl.long2UnsignedBigInteger(hash64)
    }
  }

  def apply(x: UnsignedLong): ReturnType    = DoradoCityHashImpl.numHash64(x.bigIntegerValue())
  /**
   * The Long passes through its decimal text, so apply(42L) and apply("42") both reach numHash64
   * with BigInteger 42.
   */
  def apply(x: Long): ReturnType            = DoradoCityHashImpl.numHash64(new BigInteger(x.toString))
  def apply(x: UnsignedInteger): ReturnType = DoradoCityHashImpl.numHash64(x.bigIntegerValue())
  /**
   * Int, Short and Byte widen to Long, so the same value hashes the same whatever its width.
   */
  def apply(x: Int): ReturnType             = apply(x.toLong)
  def apply(x: Short): ReturnType           = apply(x.toLong)
  def apply(x: Byte): ReturnType            = apply(x.toLong)

  /** 输入格式：整数集
    * -23423， 324324 true
    * -.324   false
    * 23434.  false
    * 2ewrw   false
    * -+23    false
    */
  private def isConvertibleToBigInteger(input: String): Boolean = {
    if (input == null || input.isEmpty) return false
    // Only an optional sign followed by digits matches, with no spaces or decimal point. " 12" is
    // hashed as bytes, while "007" parses to 7.
    val numericPattern = """^[-+]?\d+$"""
    input.matches(numericPattern) && NumberUtils.isParsable(input)
  }
}

object DoradoCityHash64 extends DoradoCityHash64(StandardCharsets.UTF_8, 1)

object DoradoCityHash64N {
  val maxNumArgs    = 9
  /**
   * Index 0 holds the one-argument singleton and indices 1 to 8 hold the instances for 2 to 9
   * arguments.
   */
  val allVariants   = DoradoCityHash64 +: Vector.range(2, maxNumArgs + 1).map(new DoradoCityHash64(StandardCharsets.UTF_8, _))
  def apply(numArgs: Int): DoradoCityHash64 = {
    require(numArgs > 0, s"At least 1 argument is needed for cityHash64. Provided setting: $numArgs")

    // A numArgs above 9 throws IndexOutOfBoundsException from the Vector lookup.
    allVariants(numArgs - 1)
  }
}
