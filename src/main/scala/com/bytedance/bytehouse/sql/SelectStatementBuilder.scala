/*
 * Assembles a SQL SELECT string from fluent calls, each of which stores one clause's text in a
 * mutable cell and returns the same builder. The cells are the select list (default "*"), the
 * table, the WHERE condition, the limit and the offset; ORDER BY and SETTINGS text comes from the
 * base class. Overloads taking arrays, Java collections, varargs or Java maps all convert their
 * input and delegate to the Iterable versions. build() reads every cell once, at the end, to
 * produce the statement.
 */
package com.bytedance.bytehouse.sql

import com.bytedance.bytehouse.commons.ChainingOps
import com.bytedance.bytehouse.commons.atomic.Atomic
import com.bytedance.bytehouse.commons.StringOps
import com.bytedance.bytehouse.table.QualifiedTableName

import scala.annotation.varargs
import scala.collection.JavaConverters._

final class SelectStatementBuilder extends AbstractStatementBuilder[SelectStatementBuilder] {

  import ChainingOps._

  /**
   * Starts as "*" so a statement built without calling select reads "SELECT * FROM ...".
   */
  private val selectExpr = Atomic("*")
  /**
   * Empty until from is called; build refuses to run while this is blank.
   */
  private val fromExpr   = Atomic("")
  private val whereExpr  = Atomic("")
  /**
   * Offset and limit are stored as decimal text, e.g. limit(10) stores "10".
   */
  private val offsetExpr = Atomic("")
  private val limitExpr  = Atomic("")

  /**
   * Throws IllegalArgumentException, via require, when the select list or table is blank; nothing
   * else is validated here.
   */
  override def build(): String = {
    require(selectExpr().nonBlank, "Missing column name for SELECT")
    require(fromExpr().nonBlank, "Missing table name for SELECT")

    // Clause order is fixed here, so LIMIT always precedes OFFSET whichever was set first, e.g.
    // offset(5).limit(10) still yields "... LIMIT 10 OFFSET 5".
    s"SELECT ${selectExpr()} FROM ${fromExpr()}" +
      joinClause(" WHERE "   , whereExpr )   +
      joinClause(" ORDER BY ", orderByExpr)  +
      joinClause(" LIMIT "   , limitExpr)    +
      joinClause(" OFFSET "  , offsetExpr)   +
      joinClause(" SETTINGS ", settingsExpr)
  }

  /**
   * Each call replaces the previous select list rather than appending; an empty collection resets
   * it to "*".
   */
  def select(colNames: Iterable[String]): SelectStatementBuilder =
    this.tap { _ =>
      if (colNames.isEmpty)
        this.selectExpr := "*"
      else
        this.selectExpr := colNames.mkString(", ")
    }

  def select(colNames: Array[String]): SelectStatementBuilder =
    select(colNames.toIterable)

  def select(colNames: java.util.Collection[String]): SelectStatementBuilder =
    select(colNames.asScala)

  @varargs
  def select(col0: String, colN: String*): SelectStatementBuilder =
    select(col0 +: colN)

  /**
   * Replaces any earlier table; the text is whatever QualifiedTableName.toString produces.
   */
  def from(dbTable: QualifiedTableName): SelectStatementBuilder =
    this.tap { _ => this.fromExpr := dbTable.toString }

  def from(dbName: String, tableName: String): SelectStatementBuilder =
    from(new QualifiedTableName(dbName, tableName))

  /**
   * Overwrites the whole condition, discarding anything built by earlier andWhere or orWhere
   * calls.
   */
  def where(expr: String): SelectStatementBuilder =
    this.tap { _ => this.whereExpr := expr }

  /**
   * Both sides are parenthesised so the OR and AND inside them keep their grouping: where("a=1 OR
   * b=2").andWhere("c=3") gives "(a=1 OR b=2) AND (c=3)".
   */
  def andWhere(expr: String): SelectStatementBuilder =
    transformOnExisting(this.whereExpr) {
      existing => s"($existing) AND ($expr)"
    }

  def orWhere(expr: String): SelectStatementBuilder =
    transformOnExisting(this.whereExpr) {
      existing => s"($existing) OR ($expr)"
    }

  def whereForall(predicates: Iterable[String]): SelectStatementBuilder =
    this.tap { _ => this.whereExpr := joinPredicates("AND")(predicates) }

  /**
   * The AND-joined group needs no extra parentheses here because AND binds tighter than the
   * surrounding AND.
   */
  def andWhereForall(predicates: Iterable[String]): SelectStatementBuilder =
    transformOnExisting(this.whereExpr) {
      existing => s"($existing) AND ${joinPredicates("AND")(predicates)}"
    }

  /**
   * The AND-joined group is parenthesised so that its terms are not split apart by the preceding
   * OR.
   */
  def orWhereForall(predicates: Iterable[String]): SelectStatementBuilder =
    transformOnExisting(this.whereExpr) {
      existing => s"($existing) OR (${joinPredicates("AND")(predicates)})"
    }

  def whereForall(predicates: Array[String]): SelectStatementBuilder =
    whereForall(predicates.toIterable)

  def andWhereForall(predicates: Array[String]): SelectStatementBuilder =
    andWhereForall(predicates.toIterable)

  def orWhereForall(predicates: Array[String]): SelectStatementBuilder =
    orWhereForall(predicates.toIterable)

  def whereForall(predicates: java.util.Collection[String]): SelectStatementBuilder =
    whereForall(predicates.asScala)

  def andWhereForall(predicates: java.util.Collection[String]): SelectStatementBuilder =
    andWhereForall(predicates.asScala)

  def orWhereForall(predicates: java.util.Collection[String]): SelectStatementBuilder =
    orWhereForall(predicates.asScala)

  /**
   * The map forms turn the map into predicate strings with the base class's toEqualityPredicates,
   * then combine them like the collection forms.
   */
  def whereForall[A <: AnyRef](props: java.util.Map[String, A]): SelectStatementBuilder =
    whereForall(toEqualityPredicates(props))

  def andWhereForall[A <: AnyRef](props: java.util.Map[String, A]): SelectStatementBuilder =
    andWhereForall(toEqualityPredicates(props))

  def orWhereForall[A <: AnyRef](props: java.util.Map[String, A]): SelectStatementBuilder =
    orWhereForall(toEqualityPredicates(props))

  @varargs
  def whereForall(p0: String, pN: String*): SelectStatementBuilder =
    whereForall(p0 +: pN)

  @varargs
  def andWhereForall(p0: String, pN: String*): SelectStatementBuilder =
    andWhereForall(p0 +: pN)

  @varargs
  def orWhereForall(p0: String, pN: String*): SelectStatementBuilder =
    orWhereForall(p0 +: pN)

  def whereExists(predicates: Iterable[String]): SelectStatementBuilder =
    this.tap { _ => this.whereExpr := joinPredicates("OR")(predicates) }

  /**
   * The OR-joined group must be parenthesised here; otherwise AND would bind only to its first
   * term.
   */
  def andWhereExists(predicates: Iterable[String]): SelectStatementBuilder =
    transformOnExisting(this.whereExpr) {
      existing => s"($existing) AND (${joinPredicates("OR")(predicates)})"
    }

  /**
   * An OR-joined group appended after OR needs no grouping, since OR is associative.
   */
  def orWhereExists(predicates: Iterable[String]): SelectStatementBuilder =
    transformOnExisting(this.whereExpr) {
      existing => s"($existing) OR ${joinPredicates("OR")(predicates)}"
    }

  def whereExists(predicates: Array[String]): SelectStatementBuilder =
    whereExists(predicates.toIterable)

  def andWhereExists(predicates: Array[String]): SelectStatementBuilder =
    andWhereExists(predicates.toIterable)

  def orWhereExists(predicates: Array[String]): SelectStatementBuilder =
    orWhereExists(predicates.toIterable)

  def whereExists(predicates: java.util.Collection[String]): SelectStatementBuilder =
    whereExists(predicates.asScala)

  def andWhereExists(predicates: java.util.Collection[String]): SelectStatementBuilder =
    andWhereExists(predicates.asScala)

  def orWhereExists(predicates: java.util.Collection[String]): SelectStatementBuilder =
    orWhereExists(predicates.asScala)

  def whereExists[A <: AnyRef](props: java.util.Map[String, A]): SelectStatementBuilder =
    whereExists(toEqualityPredicates(props))

  def andWhereExists[A <: AnyRef](props: java.util.Map[String, A]): SelectStatementBuilder =
    andWhereExists(toEqualityPredicates(props))

  def orWhereExists[A <: AnyRef](props: java.util.Map[String, A]): SelectStatementBuilder =
    orWhereExists(toEqualityPredicates(props))

  @varargs
  def whereExists(p0: String, pN: String*): SelectStatementBuilder =
    whereExists(p0 +: pN)

  @varargs
  def andWhereExists(p0: String, pN: String*): SelectStatementBuilder =
    andWhereExists(p0 +: pN)

  @varargs
  def orWhereExists(p0: String, pN: String*): SelectStatementBuilder =
    orWhereExists(p0 +: pN)

  /**
   * Long.toString has no range check, so negative values pass straight into the SQL.
   */
  def offset(x: Long): SelectStatementBuilder =
    this.tap { _ => this.offsetExpr := x.toString }

  def limit(x: Long): SelectStatementBuilder =
    this.tap { _ => this.limitExpr := x.toString }
}
