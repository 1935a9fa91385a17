/*
 * Typed query settings: MaxThreads(8) renders as max_threads = 8, with the number bare.
 */
package com.bytedance.bytehouse.clickhouse

object ClickHouseSettings {

  final case class MaxThreads(numThreads: Int) extends ClickHouseSetting[Int]("max_threads", numThreads)
}
