package com.bytedance.bytehouse.commons

/**
 * Something that lends an `A` to a lambda: `init` prepares a newly made `A`, and `f` is the
 * operation run on it.
 */
trait CallByLambdaOperable0[A] extends Serializable {
  def op[U](init: A => Unit)(f: A => U): U

  /**
   * The same op with both lambdas in one argument list (the implicit only sets its erasure apart).
   */
  final def op[U](init: A => Unit, f: A => U)(implicit d: DummyImplicit): U = op(init)(f)
}
