package com.bytedance.bytehouse.jdbc

import com.bytedance.bytehouse.commons.Properties.PropertiesType

/**
 * How a JDBC connection reaches the server (directly, or through a gateway, ...), with the driver
 * properties that this way needs on top of the configured ones.
 */
trait JdbcConnectionMode extends Serializable {
  def jdbcProperties: PropertiesType = PropertiesType.empty
}
