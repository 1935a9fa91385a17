/*
 * Keeps the splits it is given in a FIFO queue and drains them one per fetch: the whole split is
 * read through `read`, and its records and its finished mark are returned in the same result. A
 * fetch with no queued split returns an empty result. Split changes other than additions are
 * ignored, and wakeUp and close do nothing.
 */
package com.bytedance.bytehouse.flink.api.connector.source.reader

import scala.collection.JavaConverters._
import scala.collection.mutable

import org.apache.flink.api.connector.source.SourceSplit
import org.apache.flink.connector.base.source.reader.RecordsWithSplitIds
import org.apache.flink.connector.base.source.reader.splitreader.{SplitReader, SplitsAddition, SplitsChange}
import org.apache.flink.connector.base.source.reader.RecordsBySplits

/** A split reader that reads its splits in the order they come, each whole in one fetch. */
abstract class AbstractSplitReader[E, S <: SourceSplit] extends SplitReader[E, S] {

  private val splits = mutable.Queue.empty[S]

  /** The records of the split. */
  protected def read(split: S): Seq[E]

  override def fetch(): RecordsWithSplitIds[E] = {
    val records = new RecordsBySplits.Builder[E]()
    if (splits.nonEmpty) {
      val split = splits.dequeue()
      // The records and the finished mark go in one result, so a split is never reported as partly
      // read.
      records.addAll(split.splitId, read(split).asJava)
      records.addFinishedSplit(split.splitId)
    }
    records.build()
  }

  override def handleSplitsChanges(change: SplitsChange[S]): Unit = change match {
    case addition: SplitsAddition[S] => splits ++= addition.splits.asScala
    case _ =>
  }

  override def wakeUp(): Unit = ()

  override def close(): Unit = ()
}
