package com.bytedance.bytehouse.commons

/**
 * Maps a data type of one system (`A`) to the matching data type of another (`B`), e.g. a MySQL
 * type text to a ClickHouse type text.
 */
trait DataTypeAdapter[A, B] extends Serializable {
  def adapt(dataType: A): B
}
