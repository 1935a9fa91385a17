// Stands in for the CNCH JDBC driver (stubs/ module): every address it accepts reaches the one
// in-JVM stand-in server; no network connection is made.
package com.bytedance.bytehouse.jdbc

import com.bytedance.bytehouse.jdbc.stub.StubServer

import java.sql.{Connection, DriverManager, DriverPropertyInfo, SQLFeatureNotSupportedException}
import java.util.Properties
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Accepts `jdbc:bytehouse://host:port[/db][?k=v&...]` and `jdbc:clickhouse://host:port[/db][?...]`.
 * Registered with DriverManager once the class is first used, as DriverManager does on start
 * through META-INF/services/java.sql.Driver.
 */
class ByteHouseDriver extends java.sql.Driver {
  ByteHouseDriver.register()

  override def connect(url: String, info: Properties): Connection =
    if (acceptsURL(url)) StubServer.connect(url, info) else null

  override def acceptsURL(url: String): Boolean =
    url != null && ByteHouseDriver.UrlPrefixes.exists(url.startsWith)

  override def getPropertyInfo(url: String, info: Properties): Array[DriverPropertyInfo] = Array.empty

  override def getMajorVersion: Int = 1

  override def getMinorVersion: Int = 0

  override def jdbcCompliant(): Boolean = false

  override def getParentLogger: java.util.logging.Logger = throw new SQLFeatureNotSupportedException("getParentLogger")
}

object ByteHouseDriver {
  final val UrlPrefixes = Seq("jdbc:bytehouse://", "jdbc:clickhouse://")

  private val registration = new AtomicBoolean()

  private def register(): Unit = if (registration.compareAndSet(false, true)) DriverManager.registerDriver(new ByteHouseDriver)
}
