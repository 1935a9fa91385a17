/*
 * Base for fluent SQL statement builders: each setter stores a clause fragment in an Atomic string
 * and returns the builder as the concrete subclass T, so calls chain; protected helpers turn
 * fragments into clause text for subclasses.
 */
package com.bytedance.bytehouse.sql

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils.literalValueOf
import com.bytedance.bytehouse.commons.Builder0
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.StringOps
import com.bytedance.bytehouse.commons.atomic._
import scala.annotation.varargs
import scala.collection.JavaConverters._

abstract class AbstractStatementBuilder[T <: AbstractStatementBuilder[T]]
    extends Builder0[String] { self: T =>

  // ----------
  // ORDER BY
  // ----------
  protected val orderByExpr = Atomic {""}

  /**
   * Each call replaces the earlier ORDER BY expression.
   */
  def orderBy(expr: String): T = this.tap { _ => orderByExpr := expr }

  def orderBy(colNames: Iterable[String]): T = orderBy(joinColumnNames(colNames))
  def orderBy(colNames: Array[String]): T = orderBy(colNames.toIterable)
  def orderBy(colNames: java.util.Collection[String]): T = orderBy(colNames.asScala)

  @varargs
  def orderBy(col0: String, colN: String*): T = orderBy(col0 +: colN)

  // --------------
  // SETTINGS
  // --------------
  protected final val settingsExpr = Atomic {""}

  final def settings(settings: Iterable[String]): T = this.tap {
    // An empty collection sets an empty string, which joinClause then leaves out.
    _ => settingsExpr := settings.mkString(", ")
  }

  final def settings(xs: Array[String]): T = settings(xs.toIterable)

  final def settings(xs: java.util.Collection[String]): T = settings(xs.asScala)

  @varargs
  final def settings(setting0: String, settingN: String*): T = settings(setting0 +: settingN)

  // --------------------------
  // Protected Helper Methods
  // --------------------------
  final protected def joinColumnNames(colNames: Iterable[String]): String = {
    // Single names stay bare and several are parenthesised: a and b give (a, b); no names give an
    // empty string.
    if (colNames.isEmpty) "" else {
      if (colNames.size == 1) {
        colNames.head
      } else {
        colNames.mkString("(", ", ", ")")
      }
    }
  }

  final protected def joinClause(prefix: String, clause: Atomic[String]): String = {
    // Null or blank clause text yields an empty string, so unset clauses drop out instead of
    // leaving a bare prefix.
    Option(clause())
      .filter(_.nonBlank)
      .map(e => prefix + e)
      .getOrElse("")
  }

  final protected def transformOnExisting(expr: Atomic[String])(f: String => String): T =
    this.tap {
      _ => expr.transform {
        existing =>
          // Throws IllegalArgumentException when no expression was set first.
          require(existing.nonBlank, "Missing an existing expression for the add-on transformation")
          f(existing)
      }
    }

  final protected def joinPredicates(operator: String)(predicates: Iterable[String]): String = {
    // Wrapping each predicate keeps its own precedence: a=1 and b=2 with OR give (a=1) OR (b=2).
    predicates.map(p => s"($p)").mkString(s" $operator ")
  }

  final protected def toEqualityPredicates[A <: AnyRef](props: java.util.Map[String, A]): Iterable[String] = {
    for ((k, v) <- props.asScala) yield s"$k = ${literalValueOf(v)}"
  }

}
