/*
 * Exercises the Kafka config classes in four areas. JSON files are parsed into producer and
 * consumer configs, with defaults when the file is missing and IllegalArgumentException when it is
 * not JSON. KafkaBaseProps builds client properties in plain, SASL and SASL_SSL form, and JAAS
 * login strings are chosen by protocol and mechanism. A Base64 truststore is written to disk.
 * Every file lives in a JUnit temporary directory, so tests never see each other's files.
 */
package com.bytedance.bytehouse.kafka

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import java.util.Base64

import com.bytedance.bytehouse.commons.Properties.PropertiesType
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class KafkaConfigTest {

  /**
   * JUnit sets this field to a new directory before each test, which is why it is a var that
   * starts out unset.
   */
  @TempDir
  var dir: Path = _

  private def write(name: String, text: String): String =
    Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8)).toString

  @Test
  def parsesConfigFilesAndFallsBackToDefaults(): Unit = {
    val producer = KafkaProducerConfig.parseJsonFile(write("p.json",
      """{"brokers": "b1:9092,b2:9092", "topic": "t", "groupId": "g", "numEntries": 7,
        | "saslConfig": {"username": "u", "password": "p", "truststoreDir": "/x"}}""".stripMargin))
    // numEntries lands in the last field and truststoreDir in the fourth. The Base64 truststore is
    // absent from the JSON, so it stays None.
    assertEquals(KafkaProducerConfig("b1:9092,b2:9092", "t", Some("g"), Some(SaslPlainConfig("u", "p", None, Some("/x"))), 7), producer)
    assertEquals("/x/Kafka.client.truststore.jks", producer.saslConfig.get.getTruststorePath)

    val consumer = KafkaConsumerConfig.parseJsonFile(write("c.json", """{"brokers": "b", "topic": "t2", "extra": 1}"""))
    // The unknown key extra is ignored, and the absent groupId and saslConfig take the defaults of
    // the two-argument form.
    assertEquals(KafkaConsumerConfig("b", "t2"), consumer)

    val missing = dir.resolve("missing.json").toString
    // A missing file is not an error: the producer falls back to 50 entries and the consumer to a
    // SASL config with a placeholder truststore value.
    assertEquals(50, KafkaProducerConfig.parseJsonFile(missing).entries)
    assertEquals(Some("/path/to/truststore.jks"), KafkaConsumerConfig.parseJsonFile(missing).saslConfig.get.base64Truststore)

    val invalid = write("bad.json", "{ not json")
    assertThrows(classOf[IllegalArgumentException], () => KafkaConsumerConfig.parseJsonFile(invalid))
    assertThrows(classOf[IllegalArgumentException], () => KafkaProducerConfig.parseJsonFile(invalid))
  }

  /**
   * buildKafkaProps adds acks to the base properties, so the SASL assertions below can show that
   * buildSaslConfigs includes what buildKafkaProps gives.
   */
  private class Props(override val config: KafkaBaseConfig) extends KafkaBaseProps {
    override def buildKafkaProps: PropertiesType = buildBaseProps ++ PropertiesType("acks" -> "all")
  }

  @Test
  def buildsBaseSaslAndSslProperties(): Unit = {
    val plain = new Props(KafkaConsumerConfig("b:9092", "t", Some("g")))
    assertEquals(
      Map("session.timeout.ms" -> 30000, "reconnect.backoff.ms" -> 3000, "bootstrap.servers" -> "b:9092", "group.id" -> "g"),
      plain.buildBaseProps)
    assertFalse(plain.isSasl)
    assertThrows(classOf[IllegalArgumentException], () => plain.buildSaslConfigs)

    val sasl = new Props(KafkaConsumerConfig("b:9092", "t", None, Some(SaslPlainConfig("u", "p"))))
    val saslProps = sasl.buildSaslConfigs
    assertEquals("SASL_SSL", saslProps("security.protocol"))
    assertEquals("all", saslProps("acks"))
    // Without a Base64 truststore, the SASL properties carry an empty ssl.enabled.protocols and
    // buildSaslSslConfigs is refused. With one, that key is left out and the truststore location
    // is the path passed in.
    assertEquals("", saslProps("ssl.enabled.protocols"))
    assertEquals(
      """org.apache.kafka.common.security.plain.PlainLoginModule required username="u" password="p";""",
      saslProps("sasl.jaas.config"))
    assertThrows(classOf[IllegalArgumentException], () => sasl.buildSaslSslConfigs())

    val ssl = new Props(KafkaConsumerConfig("b:9092", "t", None, Some(SaslPlainConfig("u", "p", Some("AAA")))))
    val sslProps = ssl.buildSaslSslConfigs("/tmp/ts.jks")
    assertFalse(sslProps.contains("ssl.enabled.protocols"))
    assertEquals("/tmp/ts.jks", sslProps("ssl.truststore.location"))
    assertEquals("SASL_SSL", sslProps("security.protocol"))
  }

  @Test
  def constructsJaasConfigs(): Unit = {
    assertEquals(
      """org.apache.kafka.common.security.plain.PlainLoginModule required username="u" password="p";""",
      SaslJaasConfig.construct("SASL_PLAINTEXT", "PLAIN", "u", "p"))
    assertEquals(
      """org.apache.kafka.common.security.scram.ScramLoginModule required username="u" password="p";""",
      SaslJaasConfig.construct("SASL_SSL", "SCRAM-SHA-512", "u", "p"))
    assertThrows(classOf[IllegalArgumentException], () => SaslJaasConfig.construct("SASL_SSL", "SCRAM-SHA-1", "u", "p"))
    assertThrows(classOf[IllegalArgumentException], () => SaslJaasConfig.construct("SSL", "PLAIN", "u", "p"))
  }

  @Test
  def createsTruststoreFileOnce(): Unit = {
    // The sub folder does not exist yet, so the first call must create the parent directories too.
    // The -1 byte checks that bytes above 127 survive the round trip.
    val path = dir.resolve("sub/ts.jks")
    val bytes = Array[Byte](1, 2, 3, -1)
    SaslPlainConfig.createTruststoreFile(path.toString, Base64.getEncoder.encodeToString(bytes))
    assertArrayEquals(bytes, Files.readAllBytes(path))

    // A second call with other content leaves the existing file as it was.
    SaslPlainConfig.createTruststoreFile(path.toString, Base64.getEncoder.encodeToString(Array[Byte](9)))
    assertArrayEquals(bytes, Files.readAllBytes(path))

    assertThrows(classOf[RuntimeException],
      () => SaslPlainConfig.createTruststoreFile(dir.resolve("other.jks").toString, "%%%"))
  }
}
