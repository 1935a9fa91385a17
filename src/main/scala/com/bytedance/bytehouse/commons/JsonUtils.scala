/*
 * Converts values to and from JSON text with a single shared Jackson mapper that has the Scala
 * module registered. The writers turn objects, or maps keyed by symbols, into compact or pretty
 * JSON. The readers return failures as a Try rather than throwing. The Implicits object exposes
 * the same calls as extension methods on strings and on any value.
 */
package com.bytedance.bytehouse.commons

import bytehouse.shaded.com.fasterxml.jackson.databind.json.JsonMapper
import bytehouse.shaded.com.fasterxml.jackson.databind.DeserializationFeature
import bytehouse.shaded.com.fasterxml.jackson.module.scala.DefaultScalaModule

import com.bytedance.bytehouse.commons.Implicits.TryOps

import java.util.{Map => JMap}
import scala.collection.JavaConverters.mapAsJavaMapConverter
import scala.reflect.ClassTag
import scala.util.Try

object JsonUtils {
  /**
   * Unknown properties are ignored rather than failing the read, so JSON with extra fields still
   * maps onto a narrower target class.
   */
  private val mapper: JsonMapper = JsonMapper
    .builder()
    .addModule(DefaultScalaModule)
    .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
    .build()

  def toJson(obj: Any): String =
    mapper.writeValueAsString(obj)

  /**
   * Symbol keys are replaced by their names before writing, so Map('a -> 1) serializes as {"a":1}.
   */
  def toJson(value: Map[Symbol, Any]): String =
    toJson(value map { case (k, v) => k.name -> v })

  def toPrettyJson(obj: Any): String =
    mapper.writerWithDefaultPrettyPrinter().writeValueAsString(obj)

  def toPrettyJson(value: Map[Symbol, Any]): String =
    toPrettyJson(value map { case (k, v) => k.name -> v })

  /**
   * Only the erased runtime class of T reaches Jackson, so type arguments such as V in toSeqOf or
   * toMapOf are not checked against the parsed content.
   */
  def fromJson[T: ClassTag](json: String): Try[T] =
    Try(mapper.readValue(json, scala.reflect.classTag[T].runtimeClass).asInstanceOf[T])

  def toSeqOf[V](json: String): Try[Seq[V]] =
    fromJson[Seq[V]](json)

  def toMapOf[V](json: String): Try[Map[String, V]] =
    fromJson[Map[String, V]](json)

  def toMap(json: String): Try[Map[String, Any]] =
    toMapOf[Any](json)

  /**
   * Unlike the Try-returning readers, this throws a RuntimeException that quotes the input JSON
   * when parsing fails, and it returns the parsed map as a java.util.Map view.
   */
  def unmarshall(json: String): JMap[String, AnyRef] =
    toMapOf[Any](json)
      .map(_.asJava.asInstanceOf[JMap[String, AnyRef]])
      .getOrElseThrow(e => new RuntimeException("Failed to unmarshall JSON string: " + json, e))

  object Implicits {

    implicit class Unmarshallable(json: String) {
      def unmarshalledAs[T: ClassTag]: Try[T] =
        JsonUtils.fromJson[T](json)

      def unmarshalledAsMapOf[V]: Try[Map[String, V]] =
        JsonUtils.toMapOf(json)

      def unmarshalledAsMap: Try[Map[String, Any]] =
        JsonUtils.toMap(json)

      def unmarshalledAsSeq[V]: Try[Seq[V]] =
        JsonUtils.toSeqOf(json)
    }

    implicit class Marshallable[T](obj: T) {
      def toJson: String =
        JsonUtils.toJson(obj)

      def toPrettyJson: String =
        JsonUtils.toPrettyJson(obj)
    }
  }
}
