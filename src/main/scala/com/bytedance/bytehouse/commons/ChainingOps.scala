package com.bytedance.bytehouse.commons

import scala.language.implicitConversions

/**
 * `pipe` and `tap` as Scala 2.13 has them, plus `|>` for `pipe`. The implicit carries the name of
 * `scala.util.chaining.scalaUtilChainingOps`, so importing both leaves one in scope.
 */
object ChainingOps {

  implicit final def scalaUtilChainingOps[A](self: A): ChainingOps[A] = new ChainingOps(self)

  final class ChainingOps[A](private val self: A) extends AnyVal {

    def pipe[B](f: A => B): B = f(self)

    def tap[U](f: A => U): A = { f(self); self }

    def |>[B](f: A => B): B = f(self)
  }
}
