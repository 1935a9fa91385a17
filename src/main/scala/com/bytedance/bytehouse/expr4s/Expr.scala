package com.bytedance.bytehouse.expr4s

/**
 * An expression over named columns, as built by ExprBuilder.
 */
sealed trait Expr extends Serializable {

  /** The value of the expression for the given values of its columns, by column name. */
  def evaluate(values: Map[String, Any]): Any
}

object Expr {

  final case class Literal(value: Any) extends Expr {
    override def evaluate(values: Map[String, Any]): Any = value
  }

  final case class Column(name: String) extends Expr {
    override def evaluate(values: Map[String, Any]): Any =
      values.getOrElse(name, throw new IllegalArgumentException(s"No value given for column '$name'"))
  }

  final case class Call(function: FunctionExpr, args: Seq[Expr]) extends Expr {
    override def evaluate(values: Map[String, Any]): Any = function.applyToAny(args.map(_.evaluate(values)): _*)
  }
}
