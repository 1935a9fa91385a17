/*
 * A property map is an immutable map from names to values of any type; the ops add entries and
 * copy the map into java.util.Properties.
 */
package com.bytedance.bytehouse.commons

object Properties {

  type PropertiesType = Map[String, Any]

  object PropertiesType {
    val empty: PropertiesType = Map.empty

    def apply(entries: (String, Any)*): PropertiesType = Map(entries: _*)
  }

  implicit class PropertiesTypeOps(val props: PropertiesType) extends AnyVal {

    def addProp(key: String, value: Any): PropertiesType = props + (key -> value)

    /**
     * Adds the entry only when the value is defined.
     */
    def addOptionalProp(key: String, value: Option[Any]): PropertiesType = value.fold(props)(addProp(key, _))

    def toJavaProperties: java.util.Properties = {
      val javaProps = new java.util.Properties()
      // String.valueOf turns each value into text, so a null value is stored as "null".
      props.foreach { case (k, v) => javaProps.setProperty(k, String.valueOf(v)) }
      javaProps
    }
  }
}
