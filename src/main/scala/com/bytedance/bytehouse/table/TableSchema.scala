package com.bytedance.bytehouse.table

import com.bytedance.bytehouse.commons._

import scala.collection.immutable.ListMap

object TableSchema {

  /** The columns of a table, name to type, in the table's column order. */
  type BasicTableSchema = ListMap[String, String]

  object BasicTableSchema {
    def apply(columns: Seq[(String, String)]): BasicTableSchema = ListMap(columns: _*)
  }

  implicit final class BasicTableSchemaOps(private val schema: BasicTableSchema) extends AnyVal {

    def columnNames: Iterable[String] = schema.keys

    def columnTypes: Iterable[String] = schema.values

    /** Each column as it stands in a CREATE TABLE, e.g. "`id` Int64". */
    def toSqlColumns: Iterable[String] = schema.map { case (name, dataType) => s"${name.backQuotedIfNot} $dataType" }

    /**
     * Keeps the named columns in the schema's order; names match with or without back quotes. No
     * names keeps every column, as a SELECT of no columns reads them all.
     */
    def filterByColumnNames(colNames: Array[String]): BasicTableSchema = {
      val included = colNames.map(_.trim.removeBackQuotesIfExists).toSet
      if (included.isEmpty) schema
      else schema.filter { case (name, _) => included.contains(name.removeBackQuotesIfExists) }
    }
  }
}
