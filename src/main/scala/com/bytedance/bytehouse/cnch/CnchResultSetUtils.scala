/*
 * Parser lists that turn SHOW TABLES, SHOW CREATE TABLE and DESCRIBE TABLE results into Scala
 * values. The first two read one named column per row. DESCRIBE is read either as its first field
 * alone or as (first, second) pairs.
 */
package com.bytedance.bytehouse.cnch

import com.bytedance.bytehouse.clickhouse.ClickHouseConstants.{DescribeTableResultField, ShowCreateTableResultField, ShowTablesResultField}
import com.bytedance.bytehouse.jdbc.ResultSetUtils.ResultSetParser
import com.bytedance.bytehouse.jdbc.ResultSetUtils.ValueStringParsers.{KeyValueColumns, SingleColumn}

/**
 * How the results of `SHOW TABLES`, `SHOW CREATE TABLE` and `DESCRIBE TABLE` are read.
 */
object CnchResultSetUtils {

  val showTablesResultParserList: Seq[ResultSetParser[String]] = Seq(SingleColumn[String](ShowTablesResultField))

  val showCreateTableResultParserList: Seq[ResultSetParser[String]] = Seq(SingleColumn[String](ShowCreateTableResultField))

  /**
   * Takes only the key field of DescribeTableResultField, the same one
   * describeTableResultParserList uses as the key of each pair.
   */
  val describeTableColumnNamesParserList: Seq[ResultSetParser[String]] = Seq(SingleColumn[String](DescribeTableResultField._1))

  val describeTableResultParserList: Seq[ResultSetParser[(String, String)]] = Seq(KeyValueColumns(DescribeTableResultField))
}
