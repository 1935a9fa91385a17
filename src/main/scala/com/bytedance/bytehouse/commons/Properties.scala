package com.bytedance.bytehouse.commons

object Properties {

  type PropertiesType = Map[String, Any]

  def PropertiesType(entries: (String, Any)*): PropertiesType = Map(entries: _*)
}
