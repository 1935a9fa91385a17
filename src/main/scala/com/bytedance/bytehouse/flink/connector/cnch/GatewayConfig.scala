package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.flink.connector.cnch.jdbc.ByteHouseRegions

/**
 * The gateway options take their defaults inline.
 */
trait GatewayConfigDefaults

object GatewayConfigDefaults extends GatewayConfigDefaults

/**
 * How JDBC reaches the server through the gateway of a region.
 */
trait GatewayConfig {
  val isJdbcThroughGateway: Boolean
  val gatewayRegion: Option[String]
  val gatewayHost: Option[String]
  val gatewayPort: Int
  val gatewayAccount: Option[String]
  val gatewayAccessKeyId: Option[String]
  val gatewaySecretKey: Option[String]
  val gatewayApiToken: Option[String]
  val gatewayServiceToken: Option[String]
  val gatewayImpersonatedAccountID: Option[String]
  val gatewayImpersonatedUserID: Option[String]
  val gatewayImpersonatedUserActiveRole: Option[String]
  /** A virtual warehouse name or ID, or a list of them. */
  val gatewayWarehouse: Option[String]

  def isGatewayVolcano: Boolean = gatewayRegion.exists(ByteHouseRegions.isVolcano)

  /** Connections through the gateway are secure. */
  def isEnableSslRequired: Boolean = isJdbcThroughGateway
}

object GatewayConfig {

  /** e.g. "region" gives "gateway.region" */
  def optionKey(name: String): String = s"gateway.$name"
}
