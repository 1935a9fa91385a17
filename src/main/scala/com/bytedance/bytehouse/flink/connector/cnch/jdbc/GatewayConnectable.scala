package com.bytedance.bytehouse.flink.connector.cnch.jdbc

import com.bytedance.bytehouse.commons.Properties.{PropertiesType, PropertiesTypeOps}
import com.bytedance.bytehouse.commons.net.NetAddress
import com.bytedance.bytehouse.jdbc.JdbcConnectionMode
import org.apache.logging.log4j.{Level, LogManager}

/**
 * Something that connects by a JDBC connection mode, which may go through a gateway.
 */
trait GatewayConnectable {
  protected val connectionMode: JdbcConnectionMode
}

object GatewayConnectable {

  @transient private lazy val log = LogManager.getLogger(classOf[GatewayConnectable])

  /**
   * A gateway region by its name, and the address its gateway answers at.
   */
  final case class GatewayRegion(name: String, address: NetAddress)

  /**
   * Connections through the gateway of a region, in one of the given virtual warehouses: the one
   * the select hint picks (modulo their number), or the first without a hint.
   */
  final case class JdbcThroughGateway(region: GatewayRegion)(val warehouses: Seq[String] = Nil,
                                                             val warehouseSelectHint: Option[Int] = None)
    extends JdbcConnectionMode {

    def withWarehouseSelectHint(idxHint: Int): JdbcThroughGateway = JdbcThroughGateway(region)(warehouses, Some(idxHint))

    def selectedWarehouse: Option[String] =
      if (warehouses.isEmpty) None
      else Some(warehouses(Math.floorMod(warehouseSelectHint.getOrElse(0), warehouses.size)))

    override def jdbcProperties: PropertiesType =
      PropertiesType.empty.addOptionalProp(CnchJdbc.DriverSettingKeyNames.vwName, selectedWarehouse)

    override def toString: String = s"JdbcThroughGateway(${region.name}@${region.address}, warehouse=${selectedWarehouse.getOrElse("-")})"
  }

  /**
   * Lets the JVM's TLS clients use TLSv1.2, which the gateway's secure connections take.
   */
  def enableSslProtocol(enable: Boolean, logLevel: Level): Unit = if (enable) {
    System.setProperty("jdk.tls.client.protocols", "TLSv1.2")
    log.atLevel(logLevel).log("Enabled TLSv1.2 for JDBC connections through the gateway")
  }
}
