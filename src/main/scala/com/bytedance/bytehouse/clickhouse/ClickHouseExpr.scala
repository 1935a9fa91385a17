/*
 * Turns expression strings into Expr objects, adding ClickHouse-style hash and date functions to
 * the builtins. The one-argument buildFor caches results by text and drops an entry after five
 * minutes without access. It takes the column names to be every identifier that is not a known
 * function name. Every path runs through rewriteVariadicFunctions before ExprBuilder, so a call
 * such as fn(a, b, c) to a variadic hash function becomes fnx3(a, b, c), the fixed-arity variant
 * registered in predefinedClickhouseFunctions. The rewrite is a scanner that recurses through
 * parseFunctionCall and parseExpr to handle nested calls.
 */
package com.bytedance.bytehouse.clickhouse

import bytehouse.shaded.com.github.benmanes.caffeine.cache.{CacheLoader, Caffeine, LoadingCache}
import com.bytedance.bytehouse.clickhouse.functions.{CityHash64, CityHash64N, CityHash64V2, CityHash64V2N, DoradoCityHash64, DoradoCityHash64N, IntHash64, SipHash64, SipHash64N, ToYyyyMmDd}
import com.bytedance.bytehouse.commons.RegexUtils.matchVariableName
import com.bytedance.bytehouse.commons.DurationOps
import com.bytedance.bytehouse.expr4s.{BuiltinFunctions, CustomFunctions, Expr, ExprBuilder, FunctionExpr}

import java.util.{Collection => JavaCollection}
import scala.collection.JavaConverters._
import scala.concurrent.duration.DurationInt

object ClickHouseExpr {

  /**
   * A miss runs the loader, which calls the two-argument buildFor with extractVariables, so
   * identical strings share one Expr until the entry expires.
   */
  def buildFor(expression: String): Expr = cacheExpr.get(expression)

  @transient
  private lazy val cacheExpr: LoadingCache[String, Expr] =
    Caffeine.newBuilder()
      .expireAfterAccess(5.minutes.asJava)
      .build[String, Expr](
        ((exprStr: String) => buildFor(exprStr, extractVariables(exprStr))): CacheLoader[String, Expr])

  def buildFor(expression: String, exprColNames: Array[String]): Expr = {
    buildFor(expression, exprColNames.toSet)
  }

  def buildFor(expression: String, exprColNames: Set[String]): Expr = {
    buildFor(expression, exprColNames, Nil)
  }

  def buildFor(expression: String, exprColNames: Array[String],
               userDefinedFunctions: JavaCollection[FunctionExpr]): Expr = {
    buildFor(expression, exprColNames.toSet, userDefinedFunctions.asScala)
  }

  def buildFor(expression: String, exprColNames: Set[String],
               userDefinedFunctions: TraversableOnce[FunctionExpr]): Expr = {
    new ExprBuilder(
      rewriteVariadicFunctions(expression),
      exprColNames,
      predefinedClickhouseFunctions ++ CustomFunctions.of(userDefinedFunctions)).build()
  }

  def extractVariables(expr: String): Set[String] = {
    // Matches that are builtin or predefined function names are dropped, and collecting into a Set
    // removes repeated column names.
    matchVariableName.findAllIn(expr).filterNot(isFunctionName).toSet
  }

  private def isFunctionName(s: String): Boolean = {
    BuiltinFunctions.contains(s) || predefinedClickhouseFunctions.contains(s)
  }

  /**
   * Holds the single-arity functions and every numbered variant, so rewritten names such as fnx2
   * resolve when the builder looks them up.
   */
  private val predefinedClickhouseFunctions: Map[String, FunctionExpr] = CustomFunctions.of(
    Seq(
      IntHash64,
      ToYyyyMmDd
    ) ++
      CityHash64N.allVariants ++
      CityHash64V2N.allVariants ++
      SipHash64N.allVariants ++
      DoradoCityHash64N.allVariants
  )

  // rewrite 'fn(a, b)' to 'fnx2(a, b)' for variadic functions
  def rewriteVariadicFunctions(expr: String): String = {
    val sb = new StringBuilder
    var i = 0

    while (i < expr.length) {
      // if start with function name
      variadicFunctionNames.find(fn => expr.startsWith(s"$fn(", i)) match {
        // A match only counts when the name is followed directly by '(', so i jumps past the whole
        // call's closing parenthesis.
        case Some(fn) =>
          val (transformed, nextIndex) = parseFunctionCall(fn, expr, i)
          sb.append(transformed)
          i = nextIndex
        case None =>
          // Any other character is copied unchanged, one at a time.
          sb.append(expr(i))
          i += 1
      }
    }

    // Trimming also strips arguments that parseExpr rewrites through this method.
    sb.toString().trim
  }

  private val variadicFunctionNames: Set[String] = Set(
    CityHash64, CityHash64V2, SipHash64, DoradoCityHash64
  ).map(_.name)

  private def parseExpr(expr: String, i: Int): (String, Int) = {
    val start = skipWhitespace(expr, i)

    variadicFunctionNames.find(fn => expr.startsWith(s"$fn(", start)) match {
      case Some(fn) =>
        parseFunctionCall(fn, expr, start)
      case None =>
        val sb = new StringBuilder
        var j = start
        var depth = 0
        // An argument that is not a variadic call runs up to the next ',' or ')' outside its own
        // parentheses and is trimmed; variadic calls nested inside it are rewritten as well.
        while (j < expr.length && (depth > 0 || (expr(j) != ',' && expr(j) != ')'))) {
          // Depth counts open parentheses, so commas inside a nested call stay part of the current
          // argument.
          if (expr(j) == '(') depth += 1 else if (expr(j) == ')') depth -= 1
          sb.append(expr(j))
          j += 1
        }
        (rewriteVariadicFunctions(sb.toString()), j)
    }
  }

  private def skipWhitespace(expr: String, i: Int): Int = {
    var j = i
    while (j < expr.length && expr(j).isWhitespace) {
      j += 1
    }
    j
  }

  private def parseFunctionCall(fn: String, expr: String, i: Int): (String, Int) = {
    val start = skipWhitespace(expr, i)

    val prefix = s"$fn("
    assert(expr.startsWith(prefix, start), s"Expected '$prefix' at position $start")

    var j = start + prefix.length
    var args = List.empty[String]

    j = skipWhitespace(expr, j)
    // The loop stops at the call's ')' or at the end of the text, so an unclosed call takes the
    // rest of the string as arguments.
    while (j < expr.length && expr(j) != ')') {
      val (arg, nextIndex) = parseExpr(expr, j)
      args :+= arg
      j = skipWhitespace(expr, nextIndex)

      if (j < expr.length && expr(j) == ',') {
        // skip ','
        j += 1
        j = skipWhitespace(expr, j)
      }
    }

    // Steps past the closing ')'. For an unclosed call this passes the end, which also ends the
    // caller's loop.
    j += 1
    // Example: fn(a, b, c) collects three arguments and becomes fnx3(a, b, c). fn(a) keeps its
    // name, and fn() becomes fnx0().
    val newCallName = if (args.length == 1) fn else s"${fn}x${args.length}"
    val newArgs = args.mkString(", ")

    (s"$newCallName($newArgs)", j)
  }
}
