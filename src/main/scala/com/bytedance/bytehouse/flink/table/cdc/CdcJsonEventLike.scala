package com.bytedance.bytehouse.flink.table.cdc

import io.circe.Json

import scala.collection.immutable.ListMap

/**
 * A change event's row images, column name to JSON value: those before the change (deleted or
 * updated rows) and those after it (inserted or updated rows), paired by index for an update.
 */
trait CdcJsonEventLike extends Serializable {

  def beforeChanges: Array[ListMap[String, Json]]

  def afterChanges: Array[ListMap[String, Json]]
}
