package com.bytedance.bytehouse.commons.net

/**
 * A host and port, written `host:port`.
 */
final case class NetAddress(host: String, port: Int) {

  def schemedBy(scheme: String): SchemedNetAddress = SchemedNetAddress(scheme, this)

  override def toString: String = s"$host:$port"
}

object NetAddress {

  /**
   * Reads `host:port`; the port follows the last colon.
   */
  def fromString(address: String): NetAddress = {
    val idx = address.lastIndexOf(':')
    require(idx > 0 && idx < address.length - 1, s"Expected 'host:port', but got '$address'")
    NetAddress(address.substring(0, idx), address.substring(idx + 1).toInt)
  }
}

/**
 * An address behind a scheme, written `scheme://host:port`.
 */
final case class SchemedNetAddress(scheme: String, address: NetAddress) {
  override def toString: String = s"$scheme://$address"
}
