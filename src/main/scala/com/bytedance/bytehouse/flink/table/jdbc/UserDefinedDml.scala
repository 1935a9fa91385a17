package com.bytedance.bytehouse.flink.table.jdbc

/**
 * A DML statement that replaces the generated one, with the builder that binds each row to it.
 */
final case class UserDefinedDml(sql: String, stmtBuilder: JdbcStatementBuilder)
