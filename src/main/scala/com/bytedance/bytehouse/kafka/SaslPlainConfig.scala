/*
 * Holds SASL PLAIN credentials for Kafka plus an optional Base64 truststore, and writes that
 * truststore to disk as a file. The case class builds the JAAS login string and works out both
 * where the truststore comes from and where it should go. The companion's createTruststoreFile
 * takes those two results and decodes the Base64 into the file.
 */
package com.bytedance.bytehouse.kafka

import java.io.File

import bytehouse.shaded.com.fasterxml.jackson.annotation.{JsonIgnore, JsonProperty}
import org.apache.logging.log4j.{LogManager, Logger}

import scala.util.Try
import com.bytedance.bytehouse.commons.Base64Utils._
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.EnvVar
import com.bytedance.bytehouse.commons.FileUtils
import com.bytedance.bytehouse.commons.FileUtils.RichFile
import com.bytedance.bytehouse.commons.Implicits.TryOps

final case class SaslPlainConfig(
    @JsonProperty("username") username: String,
    @JsonProperty("password") password: String,
    @JsonProperty("truststore") base64Truststore: Option[String] = None,
    @JsonProperty("truststoreDir") trustStoreDir: Option[String] = None,
  ) extends Serializable {

  /**
   * Built once when the object is made and left out of JSON; with username u and password p it
   * reads "org.apache.kafka.common.security.plain.PlainLoginModule required username="u"
   * password="p";".
   */
  @JsonIgnore
  val jaasConfig: String = Seq(
    "org.apache.kafka.common.security.plain.PlainLoginModule required",
    s"""username="$username"""",
    s"""password="$password"""",
  ).mkString("", " ", ";")

  // Falls back to the truststore given through the environment
  @JsonIgnore
  def getBase64Truststore: Option[String] =
    // The field wins when set; the environment variable is read only when it is None, and again on
    // each call.
    base64Truststore orElse new EnvVar(SaslPlainConfig.Base64TruststoreEnvVar).get()

  @JsonIgnore
  def getTruststorePath: String =
    // With no directory set this gives /tmp/truststore/Kafka.client.truststore.jks; the directory
    // itself is not created here.
    trustStoreDir.getOrElse(SaslPlainConfig.getDefaultTruststoreDir) + "/" + SaslPlainConfig.TruststoreFileName

}

object SaslPlainConfig extends Serializable {
  @transient implicit private lazy val log: Logger = LogManager.getLogger()

  private val Base64TruststoreEnvVar: String = "RDS_KAFKA_TRUSTSTORE_BASE64"

  final private def getDefaultTruststoreDir: String = "/tmp/truststore"
  private val TruststoreFileName = "Kafka.client.truststore.jks"

  final def getDefaultTruststorePath: String = {
    getDefaultTruststoreDir + "/" + TruststoreFileName
  }

  def createTruststoreFile(trustStorePath: String, base64Truststore: String): Unit = {
    // Only existence at the path is checked, so whatever file is already there is kept and the
    // given Base64 is not used.
    if (new File(trustStorePath).exists()) {
      log.info(s"Truststore File already exists at $trustStorePath, skipping creation")
    } else {
      // A decoding failure is rethrown as a RuntimeException with the original error as its cause,
      // before any file is opened.
      Try(base64Truststore)
        .flatMap(_.decodedFromBase64AsBytes())
        .getOrElseThrow(new RuntimeException("Failed to decode Base64 encoded Truststore", _))
        .pipe(bytes =>
          trustStorePath tap { path =>
            log.info(s"Attempting to create Truststore File at path: $path")
            FileUtils
              .open(path)
              .getOrElseThrow(new RuntimeException("Cannot create Truststore File", _))
              .write(bytes)
          }
        )
    }
  }

}
