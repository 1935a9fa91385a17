package com.bytedance.bytehouse.flink.table

import scala.collection.mutable

/**
 * Rows gathered for the next batch; `toBatch` copies them out, so the buffer can be cleared.
 */
final class BatchBuffer[A] extends mutable.ArrayBuffer[A] {
  def toBatch: Vector[A] = toVector
}
