package com.bytedance.bytehouse.expr4s

object CustomFunctions {

  /** Functions by name; of two with the same name the later one is kept. */
  def of(functions: TraversableOnce[FunctionExpr]): Map[String, FunctionExpr] =
    functions.map(f => f.name -> f).toMap
}
