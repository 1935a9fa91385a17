// Stands in for the CNCH JDBC driver (stubs/ module): the names of its connection settings.
package com.bytedance.bytehouse.settings

/** A connection setting of the stand-in driver; `name` is the property key it is passed under. */
final class SettingKey private (val name: String) extends Serializable {
  override def toString: String = name
}

object SettingKey {
  private def key(name: String) = new SettingKey(name)

  val isVolcano = key("isVolcano")
  val secure = key("secure")
  val account = key("account")
  val user = key("user")
  val password = key("password")
  val send_timeout = key("send_timeout")
  val receive_timeout = key("receive_timeout")
  val max_execution_time = key("max_execution_time")
  val accessKey = key("accessKey")
  val secretKey = key("secretKey")
  val apiKey = key("apiKey")
  val serviceToken = key("serviceToken")
  val targetAccountID = key("targetAccountID")
  val targetUserID = key("targetUserID")
  val targetRole = key("targetRole")
  val vw_name = key("vw_name")
  val vw_id = key("vw_id")
  val region = key("region")
  val max_partitions_per_insert_block = key("max_partitions_per_insert_block")
  val skip_history = key("skip_history")
  val dialectType = key("dialectType")
  val prefer_cnch_catalog = key("prefer_cnch_catalog")
  val enable_query_level_profiling = key("enable_query_level_profiling")
}
