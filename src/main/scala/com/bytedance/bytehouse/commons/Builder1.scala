package com.bytedance.bytehouse.commons

/**
 * A builder that takes one argument to build its `T`.
 */
trait Builder1[-A, +T] {
  def build(a: A): T
}
