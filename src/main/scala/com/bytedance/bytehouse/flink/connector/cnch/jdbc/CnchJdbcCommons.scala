package com.bytedance.bytehouse.flink.connector.cnch.jdbc

/**
 * What the CNCH octopi share: their configuration.
 */
trait CnchJdbcCommons {

  protected val jdbcConfig: CnchJdbc.Config

  final def cnchJdbcConfig: CnchJdbc.Config = jdbcConfig
}

object CnchJdbcCommons {

  /**
   * The scheme of the addresses that CNCH JDBC connections go to: `jdbc:bytehouse://host:port/db`.
   */
  final val CnchJdbcScheme = "bytehouse"
}
