/*
 * Base64 decoding that returns a Try instead of throwing.
 */
package com.bytedance.bytehouse.commons

import java.util.Base64

import scala.util.Try

object Base64Utils {

  def decodeAsBytes(base64: String): Try[Array[Byte]] = Try(Base64.getDecoder.decode(base64))

  implicit class Base64StringOps(val str: String) extends AnyVal {
    /**
     * Malformed input gives a Failure holding the decoder's IllegalArgumentException.
     */
    def decodedFromBase64AsBytes(): Try[Array[Byte]] = decodeAsBytes(str)
  }
}
