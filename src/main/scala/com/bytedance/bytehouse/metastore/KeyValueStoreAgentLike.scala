package com.bytedance.bytehouse.metastore

/**
 * A key-value store of byte values. `put` returns the value stored before, if any.
 */
trait KeyValueStoreAgentLike {

  def put(key: String, valueBytes: Array[Byte]): Option[Array[Byte]]

  def get(key: String): Option[Array[Byte]]
}
