package com.bytedance.bytehouse.jdbc

/**
 * How a JDBC connection reaches the server (directly, or through a gateway, ...).
 */
trait JdbcConnectionMode extends Serializable
