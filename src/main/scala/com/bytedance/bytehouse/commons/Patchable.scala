package com.bytedance.bytehouse.commons

/**
 * Applies its settings to a value and returns the changed copy.
 */
trait Patchable[T] {
  def patch(value: T): T
}
