package com.bytedance.bytehouse.commons

import com.bytedance.bytehouse.commons.BatchIntervalOracle._
import com.bytedance.bytehouse.commons.atomic.Atomic
import org.apache.logging.log4j.LogManager

import scala.collection.mutable

class BatchIntervalOracle(maxFlushIntervalMillis: Long,
                          adjustByMillis: Long = DefaultAdjustByMillis,
                          sampleRate: Int = DefaultSampleRate) {
  @transient private lazy val log = LogManager.getLogger

  /**
   * Integer division, so 5000 gives a lower bound of 500.
   */
  private val lowerBound = maxFlushIntervalMillis / LowerBoundFactor

  private val upperBound = maxFlushIntervalMillis

  private val history: mutable.Queue[Record] = mutable.Queue.empty

  private val currentFlushInterval = Atomic(lowerBound)

  /**
   * Clamps into [lowerBound, upperBound]. With a maximum of 5000, a computed 7000 returns 5000 and
   * 200 returns 500.
   */
  def nextBatchInterval: Long = history.synchronized {
    // Bounding the current flush interval
    math.max(math.min(currentFlushInterval.get(), upperBound), lowerBound)
  }

  // Feedback loop (What happend with our last guess)
  def observed(intervalMillis: Long, processingMillis: Long): Unit = history.synchronized {
    log.debug(s"Adding observation to sample $intervalMillis, $processingMillis")
    updateSamples(new Record(intervalMillis, processingMillis))
    updateBatchInterval()
  }

  private val samples = mutable.ListBuffer.empty[Record]

  /**
   * Only consecutive samples with the same interval are averaged. A change of interval throws away
   * the partial batch. With sampleRate 3, (1000,300), (1000,600) and (1000,900) become one history
   * record, (1000,600).
   */
  private def updateSamples(record: Record): Unit = samples.synchronized {
    // If flushInterval changed, 忽略掉老的 sample
    // TODO: 可以基于当前的 flushInterval 剔除掉脏数据, 没必要等到完全切换
    if (samples.size > 0 && record.intervalMillis != samples.last.intervalMillis) {
      samples.clear()
    }
    samples.append(record)
    if (samples.size == sampleRate) {
      // Integer division truncates both fields.
      val averageRecord = samples.reduce((x, y) => x + y) / samples.size
      history += averageRecord
      samples.clear()
    }
  }

  // Core data science
  private def updateBatchInterval(): Unit = history.synchronized {
    // Each update compares the two newest averages. Dropping the oldest afterwards keeps history
    // at two records or fewer.
    if (history.size >= 2) {
      val latest = history.last
      // Smallest and largest records, ordered by interval first, then by processing time
      val smallInterval = history.min
      val largeInterval = history.max
      history.dequeue()

      // If processing time is positively correlated with batch interval.
      if (smallInterval.intervalMillis != largeInterval.intervalMillis) {
        // Reduce flush interval radically once it gets unstable
        val isUnstable = largeInterval.instability > smallInterval.instability && latest.processingMillis > (TargetProcessingRatio * latest.intervalMillis)
        if (isUnstable) {
          // Backs off 25% below the smaller interval, so 1000 becomes 750.
          currentFlushInterval.set((smallInterval.intervalMillis * (1 - BackoffRatio)).toLong)
        } else {
          // 假如当前 interval 内无法处理完数据的话, 线性增加 interval.
          currentFlushInterval.set((latest.processingMillis / TargetProcessingRatio).toLong)
        }
      } else {
        // If we don't have enough samples or it's a constant processing time
        currentFlushInterval.set(smallInterval.intervalMillis + adjustByMillis)
      }
      log.info(s"Updated flush interval to ${currentFlushInterval.get()}")
    }
  }

}

object BatchIntervalOracle {
  final val LowerBoundFactor = 10
  final val DefaultAdjustByMillis = 100
  final val DefaultSampleRate = 3
  final val TargetProcessingRatio = 0.7
  final val BackoffRatio = 0.25

  // Each record is an observed pair of flush interval and processing time
  private class Record(val intervalMillis: Long, val processingMillis: Long) extends Ordered[Record] {

    // The higher the worse
    lazy val instability: Double = processingMillis.toDouble / intervalMillis

    def +(that: Record): Record = {
      new Record(this.intervalMillis + that.intervalMillis, this.processingMillis + that.processingMillis)
    }

    def /(value: Int): Record = {
      new Record(this.intervalMillis / value, this.processingMillis / value)
    }

    // Orders by interval first, then by processing time
    override def compare(that: Record): Int = {
      val res = this.intervalMillis.compare(that.intervalMillis)
      if (res != 0) {
        return res
      }

      return this.processingMillis.compare(that.processingMillis)
    }
  }

}
