package com.bytedance.bytehouse.table

import com.bytedance.bytehouse.commons._

/**
 * A table with its database; as text it is back-quoted, e.g. `db`.`table`.
 */
final case class QualifiedTableName(dbName: String, tableName: String) {
  override def toString: String = s"${dbName.backQuotedIfNot}.${tableName.backQuotedIfNot}"
}
