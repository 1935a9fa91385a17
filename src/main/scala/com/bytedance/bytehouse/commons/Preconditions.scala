/*
 * Argument checks that return the checked value, so they can wrap an expression inline.
 */
package com.bytedance.bytehouse.commons

import com.bytedance.bytehouse.commons.ChainingOps.scalaUtilChainingOps

object Preconditions {

  def checkNotNull[T](x: T): T =
    bytehouse.shaded.com.google.common.base.Preconditions.checkNotNull(x)

  /**
   * Uses the given message for the NullPointerException.
   */
  def checkNotNull[T](x: T, errMsg: String): T =
    if (x == null) throw new NullPointerException(errMsg) else x

  /**
   * A null string throws NullPointerException, and a blank string throws IllegalArgumentException.
   */
  def checkNonBlank(str: String): String =
    if (bytehouse.shaded.com.google.common.base.Preconditions.checkNotNull(str).nonBlank) str
    else throw new IllegalArgumentException("Non-blank string required")

  /**
   * Null throws NullPointerException, a false predicate throws IllegalArgumentException, and
   * otherwise x is returned unchanged.
   */
  def checkArgument[T](x: T)(p: T => Boolean): T =
    bytehouse.shaded.com.google.common.base.Preconditions.checkNotNull(x) tap { x =>
      p(x) |> { expression => bytehouse.shaded.com.google.common.base.Preconditions.checkArgument(expression) }
    }
}
