package com.bytedance.bytehouse.jdbc

import java.sql.{ResultSet, SQLException}
import java.util

import scala.collection.mutable.ListBuffer
import scala.reflect.ClassTag

object ResultSetUtils {

  /**
   * Reads one value from each row of a result set; `columnNames` are the columns it needs.
   */
  trait ResultSetParser[+T] {
    def columnNames: Seq[String]

    def parse(rs: ResultSet): T
  }

  /**
   * Parsers of the values of named columns, read as text.
   */
  object ValueStringParsers {

    final case class SingleColumn[T >: String](columnName: String) extends ResultSetParser[T] {
      override def columnNames: Seq[String] = Seq(columnName)

      override def parse(rs: ResultSet): T = rs.getString(columnName)
    }

    final case class Row[T >: String: ClassTag](override val columnNames: Seq[String]) extends ResultSetParser[Array[T]] {
      override def parse(rs: ResultSet): Array[T] = columnNames.map(rs.getString).toArray[T]
    }

    final case class KeyValueColumns(keyValueColumnNames: (String, String)) extends ResultSetParser[(String, String)] {
      override def columnNames: Seq[String] = Seq(keyValueColumnNames._1, keyValueColumnNames._2)

      override def parse(rs: ResultSet): (String, String) =
        rs.getString(keyValueColumnNames._1) -> rs.getString(keyValueColumnNames._2)
    }
  }

  implicit class ResultSetOps(val rs: ResultSet) extends AnyVal {

    /**
     * Every remaining row, each read by the parser.
     */
    def parsedBy[T](parser: ResultSetParser[T]): Seq[T] = {
      val values = ListBuffer.empty[T]
      while (rs.next()) values += parser.parse(rs)
      values.toList
    }

    /**
     * Every remaining row, read by the first parser whose columns the result set has.
     */
    def parsedBy[T](parsers: Seq[ResultSetParser[T]]): Seq[T] = {
      val meta = rs.getMetaData
      val columns = (1 to meta.getColumnCount).map(meta.getColumnLabel(_).toLowerCase).toSet
      parsers
        .find(_.columnNames.forall(name => columns.contains(name.toLowerCase)))
        .map(parsedBy(_))
        .getOrElse(throw new SQLException(s"No parser fits the result columns ${columns.mkString(", ")}"))
    }
  }

  implicit class RichResultSetOps(val rs: ResultSet) extends AnyVal {

    /**
     * The current row, by column label.
     */
    def toHashMap: util.HashMap[String, AnyRef] = {
      val meta = rs.getMetaData
      val row = new util.HashMap[String, AnyRef]()
      (1 to meta.getColumnCount).foreach(i => row.put(meta.getColumnLabel(i), rs.getObject(i)))
      row
    }
  }
}
