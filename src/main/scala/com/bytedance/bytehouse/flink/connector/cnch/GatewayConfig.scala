package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.cnch.CnchConnectable
import com.bytedance.bytehouse.commons.Properties.PropertiesType
import com.bytedance.bytehouse.commons.net.NetAddress
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.GatewayConnectable.{GatewayRegion, JdbcThroughGateway}
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.{ByteHouseRegions, CnchJdbc}
import com.bytedance.bytehouse.jdbc.JdbcConnectionMode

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

  val isFlushWorkerDirect: Boolean

  /** The gateway of the region, which the driver is told. */
  def gatewayVersion: GatewayConfig.GatewayVersion = GatewayConfig.GatewayVersion(gatewayRegion.getOrElse(""))

  /**
   * Through the gateway of the region (at the gateway host and port, in the listed warehouses);
   * else straight to a worker, or to the server.
   */
  def jdbcConnectionMode: JdbcConnectionMode =
    if (isJdbcThroughGateway) {
      val host = gatewayHost.getOrElse(throw new IllegalArgumentException("Missing the gateway host"))
      JdbcThroughGateway(GatewayRegion(gatewayVersion.region, NetAddress(host, gatewayPort)))(
        gatewayWarehouse.toSeq.flatMap(_.split(',')).map(_.trim).filter(_.nonEmpty))
    }
    else if (isFlushWorkerDirect) CnchConnectable.WorkerDirect()
    else CnchConnectable.ServerDirect
}

object GatewayConfig {

  final case class GatewayVersion(region: String) {
    def associatedJdbcProps: PropertiesType = PropertiesType(CnchJdbc.DriverSettingKeyNames.region -> region)
  }

  /** e.g. "region" gives "gateway.region" */
  def optionKey(name: String): String = s"gateway.$name"
}
