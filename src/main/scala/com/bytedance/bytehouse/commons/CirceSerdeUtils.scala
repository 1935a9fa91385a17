package com.bytedance.bytehouse.commons

import io.circe.{Decoder, Encoder}
import io.circe.parser.decode
import io.circe.syntax._

import java.nio.charset.StandardCharsets.UTF_8

import scala.util.Try

/**
 * Values to and from their JSON text as UTF-8 bytes, the form a key-value store keeps.
 */
object CirceSerdeUtils {

  implicit class CirceSerializable[A](val value: A) extends AnyVal {
    def serialized(implicit encoder: Encoder[A]): Array[Byte] = value.asJson.noSpaces.getBytes(UTF_8)
  }

  implicit class CirceDeserializable(val bytes: Array[Byte]) extends AnyVal {
    def deserializedAs[A](implicit decoder: Decoder[A]): Try[A] = decode[A](new String(bytes, UTF_8)).toTry
  }
}
