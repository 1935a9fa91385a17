/*
 * Sink mixins: BatchFlushable takes items one at a time and can be flushed, and IntervalFlushLike
 * makes each interval trigger call flush.
 */
package com.bytedance.bytehouse.flink

import com.bytedance.bytehouse.commons.IntervalTriggerLike
import java.io.Flushable

object SinkCriteria {

  trait BatchFlushable[-A] extends Flushable {
    def collect(x: A): Unit
  }

  trait IntervalFlushLike extends IntervalTriggerLike { _: Flushable =>
    final override protected def triggerExecution(): Unit = flush()
  }
}
