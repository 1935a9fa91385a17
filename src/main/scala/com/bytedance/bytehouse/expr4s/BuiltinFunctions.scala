package com.bytedance.bytehouse.expr4s

import bytehouse.shaded.com.google.common.primitives.{UnsignedInteger, UnsignedLong}

import java.math.BigInteger

/**
 * The arithmetic behind the operators, under ClickHouse's names for them: `a + b` is plus(a, b),
 * `a - b` minus, `a * b` multiply, `a / b` divide, `a % b` modulo and `-a` negate.
 *
 * Integers are computed exactly, with no wrap-around at 64 bits; the result is a Long where it
 * fits, else an UnsignedLong, else a BigInteger. As in ClickHouse, divide always gives a Double,
 * and so does any other operation with a floating-point argument. The remainder takes the sign of
 * the dividend, and a zero divisor of integers throws ArithmeticException.
 */
object BuiltinFunctions {

  private[expr4s] val functions: Map[String, FunctionExpr] =
    CustomFunctions.of(Seq(Plus, Minus, Multiply, Divide, Modulo, Negate))

  private[expr4s] val binaryOperators: Map[Char, FunctionExpr] =
    Map('+' -> Plus, '-' -> Minus, '*' -> Multiply, '/' -> Divide, '%' -> Modulo)

  def contains(name: String): Boolean = functions.contains(name)

  private abstract class Arithmetic(name: String, numArgs: Int) extends FunctionExpr(name, numArgs) {

    override type ReturnType = Any

    /** The integer result, or None where the result is a Double even for integers. */
    protected def onIntegers(xs: Seq[BigInteger]): Option[BigInteger]

    protected def onDoubles(xs: Seq[Double]): Double

    override def applyToAny(args: Any*): Any = {
      require(args.length == numArgs, s"Illegal number of arguments for '$name': [Expected] $numArgs, [Actual] ${args.length}")
      val numbers = args.map(toNumber)
      val integers = numbers.collect { case x: BigInteger => x }
      val integerResult = if (integers.length == numArgs) onIntegers(integers) else None
      integerResult.map(toNarrowest).getOrElse(onDoubles(numbers.map {
        case x: BigInteger => x.doubleValue()
        case x: Double     => x
      }))
    }

    private def toNumber(x: Any): Any = x match {
      case x: Byte                 => BigInteger.valueOf(x.toLong)
      case x: Short                => BigInteger.valueOf(x.toLong)
      case x: Int                  => BigInteger.valueOf(x.toLong)
      case x: Long                 => BigInteger.valueOf(x)
      case x: UnsignedInteger      => x.bigIntegerValue()
      case x: UnsignedLong         => x.bigIntegerValue()
      case x: BigInteger           => x
      case x: Float                => x.toDouble
      case x: Double               => x
      case x: java.math.BigDecimal => x.doubleValue()
      case other                   => throw new IllegalArgumentException(s"Illegal type of argument for '$name': $other")
    }

    private def toNarrowest(x: BigInteger): Any =
      if (x.bitLength < 64) x.longValue()
      else if (x.signum > 0 && x.bitLength == 64) UnsignedLong.fromLongBits(x.longValue())
      else x
  }

  private object Plus extends Arithmetic("plus", 2) {
    override protected def onIntegers(xs: Seq[BigInteger]): Option[BigInteger] = Some(xs(0).add(xs(1)))
    override protected def onDoubles(xs: Seq[Double]): Double = xs(0) + xs(1)
  }

  private object Minus extends Arithmetic("minus", 2) {
    override protected def onIntegers(xs: Seq[BigInteger]): Option[BigInteger] = Some(xs(0).subtract(xs(1)))
    override protected def onDoubles(xs: Seq[Double]): Double = xs(0) - xs(1)
  }

  private object Multiply extends Arithmetic("multiply", 2) {
    override protected def onIntegers(xs: Seq[BigInteger]): Option[BigInteger] = Some(xs(0).multiply(xs(1)))
    override protected def onDoubles(xs: Seq[Double]): Double = xs(0) * xs(1)
  }

  private object Divide extends Arithmetic("divide", 2) {
    override protected def onIntegers(xs: Seq[BigInteger]): Option[BigInteger] = None
    override protected def onDoubles(xs: Seq[Double]): Double = xs(0) / xs(1)
  }

  private object Modulo extends Arithmetic("modulo", 2) {
    override protected def onIntegers(xs: Seq[BigInteger]): Option[BigInteger] = Some(xs(0).remainder(xs(1)))
    override protected def onDoubles(xs: Seq[Double]): Double = xs(0) % xs(1)
  }

  private object Negate extends Arithmetic("negate", 1) {
    override protected def onIntegers(xs: Seq[BigInteger]): Option[BigInteger] = Some(xs(0).negate())
    override protected def onDoubles(xs: Seq[Double]): Double = -xs(0)
  }
}
