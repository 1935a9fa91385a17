package com.bytedance.bytehouse.commons

/**
 * A builder that takes no argument to build its `T`.
 */
trait Builder0[+T] {
  def build(): T
}
