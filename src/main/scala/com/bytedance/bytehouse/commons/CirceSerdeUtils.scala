package com.bytedance.bytehouse.commons

import io.circe.{Decoder, Encoder}
import io.circe.parser.decode
import io.circe.syntax._

import scala.util.Try

object CirceSerdeUtils {

  implicit class CirceSerializable[A](val value: A) extends AnyVal {
    def serialized(implicit encoder: Encoder[A]): String = value.asJson.noSpaces
  }

  implicit class CirceDeserializable(val json: String) extends AnyVal {
    def deserializedAs[A](implicit decoder: Decoder[A]): Try[A] = decode[A](json).toTry
  }
}
