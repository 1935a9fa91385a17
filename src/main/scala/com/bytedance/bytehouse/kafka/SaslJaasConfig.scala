/*
 * Builds a Kafka JAAS config string from a SASL mechanism and credentials, choosing the PLAIN or
 * SCRAM login module after checking that the security protocol is a SASL one.
 */
package com.bytedance.bytehouse.kafka

object SaslJaasConfig {
  def construct(
      securityProtocol: String,
      saslMechanism: String,
      saslUsername: String,
      saslPassword: String
  ): String = {
    saslMechanism match {
      case "PLAIN" =>
        validateSaslSecurityProtocol(securityProtocol)
        jaasConfig(classOf[org.apache.kafka.common.security.plain.PlainLoginModule], saslUsername, saslPassword)
      // matches needs the whole string to match, so only SCRAM-SHA-256 and SCRAM-SHA-512 reach
      // this case; SCRAM-SHA-1 throws below.
      case scram if scram.matches("SCRAM-SHA-(?:256|512)") =>
        validateSaslSecurityProtocol(securityProtocol)
        jaasConfig(classOf[org.apache.kafka.common.security.scram.ScramLoginModule], saslUsername, saslPassword)
      case _ =>
        throw new IllegalArgumentException(s"Invalid 'sasl.mechanism' configuration: $saslMechanism")
    }
  }

  private def validateSaslSecurityProtocol(actual: String): Unit = {
    // Fails with IllegalArgumentException, so SASL_SSL passes and SSL fails.
    require(
      actual.matches("SASL_.+"),
      s"Invalid 'security.protocol' configuration: " ++ s"[Expected] starts with 'SASL_', [Actual] $actual"
    )
  }

  private def jaasConfig[A](moduleClass: Class[A], username: String, password: String): String =
    // For PLAIN with user u and password p this gives
    // org.apache.kafka.common.security.plain.PlainLoginModule required username="u" password="p";
    s"""${moduleClass.getName} required username="$username" password="$password";"""
}
