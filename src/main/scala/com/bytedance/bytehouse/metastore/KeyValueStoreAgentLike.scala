package com.bytedance.bytehouse.metastore

/**
 * A key-value store of strings. `put` returns the value stored before, if any.
 */
trait KeyValueStoreAgentLike {

  def put(key: String, value: String): Option[String]

  def get(key: String): Option[String]
}
