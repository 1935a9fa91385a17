package com.bytedance.bytehouse.expr4s

/**
 * A function that expressions can call by `name` with exactly `numArgs` arguments.
 */
abstract class FunctionExpr(val name: String, val numArgs: Int) extends Serializable {

  type ReturnType

  /** Applies the function to the values of its arguments. */
  def applyToAny(args: Any*): ReturnType
}
