/*
 * Holds a DDL statement's SQL text and DdlType together with the table it targets, and reads the
 * database and table names from that QualifiedTableName.
 */
package com.bytedance.bytehouse.sql

import com.bytedance.bytehouse.table.QualifiedTableName

final case class Ddl(qualifiedTableName: QualifiedTableName, sql: String, ddlType: DdlType) {

  /**
   * Both accessors read from qualifiedTableName rather than storing copies, so they always match
   * it.
   */
  def database: String = qualifiedTableName.dbName

  def tableName: String = qualifiedTableName.tableName
}

object Ddl {

  /**
   * Wraps separate database and table names in a QualifiedTableName.
   */
  def apply(database: String, tableName: String, sql: String, ddlType: DdlType): Ddl =
    new Ddl(new QualifiedTableName(database, tableName), sql, ddlType)
}
