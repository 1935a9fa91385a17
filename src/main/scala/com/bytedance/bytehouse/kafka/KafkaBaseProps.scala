/*
 * Builds Kafka client properties from a KafkaBaseConfig in layers: first the base timeouts and
 * brokers, then the implementor-supplied buildKafkaProps, then SASL and truststore entries. The
 * SASL builders throw IllegalArgumentException via require when the config lacks those settings.
 */
package com.bytedance.bytehouse.kafka

import com.bytedance.bytehouse.commons.Properties.PropertiesType

trait KafkaBaseProps {
  val config: KafkaBaseConfig

  lazy val isSasl: Boolean = config.saslConfig.isDefined

  /**
   * True only when SASL is configured and it names either a base64 truststore or a truststore
   * directory.
   */
  lazy val isSslEncrypted: Boolean = config.saslConfig.exists(sConf => sConf.base64Truststore.isDefined || sConf.trustStoreDir.isDefined)

  def buildBaseProps: PropertiesType = {
    val base = PropertiesType(
      "session.timeout.ms" -> KafkaBaseConfig.DefaultSessionTimeoutMs,
      "reconnect.backoff.ms" -> KafkaBaseConfig.DefaultReconnectBackoffMs,
      "bootstrap.servers" -> config.brokers
    )
    if (config.groupId.isDefined) base ++ PropertiesType("group.id" -> config.groupId.get) else base
  }

  def buildKafkaProps: PropertiesType

  def buildSaslConfigs: PropertiesType = {
    require(isSasl, "Sasl Config is not defined")
    val saslConfig = config.saslConfig.get
    buildKafkaProps ++ PropertiesType(
      "security.protocol" -> "SASL_SSL",
      "sasl.mechanism" -> "PLAIN",
      "sasl.jaas.config" -> saslConfig.jaasConfig,
      "ssl.enabled.protocols" -> ""
    )
  }

  def buildSaslSslConfigs(truststorePath: String = SaslPlainConfig.getDefaultTruststorePath): PropertiesType = {
    require(isSslEncrypted, "Is not SSL Encrypted")
    // Evaluated left to right: the ssl.enabled.protocols key set by buildSaslConfigs is dropped
    // first, and then the truststore entries are added.
    buildSaslConfigs - "ssl.enabled.protocols" ++ PropertiesType(
      "ssl.truststore.location" -> truststorePath,
      "ssl.truststore.password" -> "KafkaTrustStorePass"
    )
  }
}
