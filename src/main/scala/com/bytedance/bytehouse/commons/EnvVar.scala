package com.bytedance.bytehouse.commons

/**
 * An environment variable by name; `get()` reads it when called.
 */
class EnvVar(val name: String) extends Serializable {
  def get(): Option[String] = sys.env.get(name)
}
