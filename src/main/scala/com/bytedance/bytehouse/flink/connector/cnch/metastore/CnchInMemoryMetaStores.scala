/*
 * Backs metastores with an in-memory HashMap from string keys to byte arrays, for batch info and
 * job values. The agent is transient and lazy, so a deserialized store starts with a fresh empty
 * map and its record count restarts at zero.
 */
package com.bytedance.bytehouse.flink.connector.cnch.metastore

import com.bytedance.bytehouse.flink.table.BatchMeta._
import com.bytedance.bytehouse.metastore._

import scala.collection.mutable

sealed abstract class CnchInMemoryMetaStore[A, B]
  extends MetaStoreLike[A, B]
    with Serializable {

  @transient
  override lazy val kvsAgent = new InMemoryKvsAgent

  override def getNumRecords(): Int = kvsAgent.underlying.size
}

class InMemoryKvsAgent extends KeyValueStoreAgentLike {
  val underlying: mutable.HashMap[String, Array[Byte]] = mutable.HashMap.empty

  override def put(key: String, valueBytes: Array[Byte]): Option[Array[Byte]] = {
    // A repeated key overwrites the stored bytes and returns the previous ones.
    underlying.put(key, valueBytes)
  }

  override def get(key: String): Option[Array[Byte]] = {
    underlying.get(key)
  }
}

class CnchInMemoryBatchMetaStore
  extends CnchInMemoryMetaStore[String, BatchInfo]

class CnchInMemoryJobMetaStore
  extends CnchInMemoryMetaStore[String, Long]
