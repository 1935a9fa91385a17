/*
 * Builds query IDs from a per-instance random base, an optional label and an increasing counter,
 * and remembers the last ID issued.
 */
package com.bytedance.bytehouse.cnch

import java.util.UUID

import com.bytedance.bytehouse.commons.ChainingOps
import com.bytedance.bytehouse.commons.atomic._

trait CnchQueryIdGeneratorLike {

  import ChainingOps._

  val queryIdPrefix: Option[String] = None

  // Optional "prefix-" followed by a dash-free random UUID, fixed per instance
  @transient
  private lazy val queryIdBase =
    // An empty prefix is dropped, so the base never starts with a dash.
    queryIdPrefix
      .filter(_.nonEmpty).map(_ + "-").getOrElse("")
      .pipe(_ + UUID.randomUUID.toString.filter(_ != '-'))

  private val count: AtomicLong = Atomic(0L)
  final def nextQueryId(label: Option[String]): String = {
    val segLabel = label.map("-" + _).getOrElse("")
    // With prefix "etl" and label "load", the first call gives "etl-<32 hex chars>-load-1",
    // because the counter starts at 0 and is incremented before use.
    val queryId = queryIdBase + segLabel + "-" + count.incrementAndGet()
    _latestQueryId := queryId
    queryId
  }

  private val _latestQueryId: AtomicRef[String] = Atomic("")
  /**
   * Returns "" until the first nextQueryId call.
   */
  def latestQueryId: String = _latestQueryId()
}
