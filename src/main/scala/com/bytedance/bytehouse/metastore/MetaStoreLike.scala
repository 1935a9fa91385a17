/*
 * Stores typed metadata in a key-value agent as Circe-serialized text under the key's string form,
 * and decodes it again on read.
 */
package com.bytedance.bytehouse.metastore

import com.bytedance.bytehouse.commons.CirceSerdeUtils._
import io.circe.{Decoder, Encoder}

trait MetaStoreLike[A, B] {

  protected val kvsAgent: KeyValueStoreAgentLike

  def putMeta(key: A, meta: B)(implicit encoder: Encoder[B], decoder: Decoder[B]): Option[B] = kvsAgent
      .put(String.valueOf(key), meta.serialized)
      .flatMap(_.deserializedAs[B].toOption)

  /**
   * A stored value that fails to decode throws here, whereas putMeta returns None for it.
   */
  def getMeta(key: A)(implicit decoder: Decoder[B]): Option[B] = kvsAgent
      .get(String.valueOf(key))
      .map(_.deserializedAs[B].get)

  def getNumRecords(): Int = 0

}
