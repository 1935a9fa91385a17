/*
 * Turns an expression string into an Expr tree by recursive descent. build resets the shared
 * cursor `pos` and starts at parseSum, which goes down through parseProduct and parseUnary to
 * parsePrimary; each level consumes characters by moving `pos`. Names are looked up in the given
 * columns and functions, and a given function replaces a builtin of the same name. Every step
 * skips leading whitespace through peek, and every error goes through fail, which reports the
 * current position. The cursor is instance state, so build calls on one builder must not overlap.
 */
package com.bytedance.bytehouse.expr4s

import com.bytedance.bytehouse.expr4s.Expr.{Call, Column, Literal}

import bytehouse.shaded.com.google.common.primitives.UnsignedLong

/**
 * Parses `expression` into an Expr. The language: column names (bare, or back-quoted), integer
 * literals, single-quoted string literals (a backslash escapes the next character), calls of the
 * given functions and of the BuiltinFunctions, parentheses, unary minus, and the binary operators
 * `* / %` over `+ -`, each group left-associative.
 *
 * An integer literal is a Long, or an UnsignedLong above Long.MaxValue. An unknown name, a wrong
 * number of arguments or a syntax error throws IllegalArgumentException naming the expression.
 */
class ExprBuilder(expression: String, columnNames: Set[String], functions: Map[String, FunctionExpr]) {

  /**
   * Map `++` keeps the right-hand entry for a duplicate key, so a given function replaces a
   * builtin of that name in calls. negate and the binary operators are read from BuiltinFunctions
   * directly, so they are never replaced.
   */
  private val allFunctions = BuiltinFunctions.functions ++ functions
  /**
   * Index of the next unread character; every parse step advances it.
   */
  private var pos = 0

  def build(): Expr = {
    pos = 0
    val expr = parseSum()
    skipWhitespace()
    // Anything left after a complete sum is an error rather than being ignored, e.g. the ')' in
    // "a)" or the "b" in "a b".
    if (pos < expression.length) fail(s"unexpected '${expression(pos)}'")
    expr
  }

  private def parseSum(): Expr = parseBinary(parseProduct, "+-")

  private def parseProduct(): Expr = parseBinary(parseUnary, "*/%")

  private def parseBinary(operand: () => Expr, operators: String): Expr = {
    var lhs = operand()
    while (peek().exists(operators.contains(_))) {
      val op = expression(pos)
      pos += 1
      lhs = Call(BuiltinFunctions.binaryOperators(op), Seq(lhs, operand()))
    }
    lhs
  }

  private def parseUnary(): Expr =
    // Unary minus recurses, so "--a" is negate(negate(a)), and it binds tighter than any binary
    // operator, so "-a*b" is negate(a) times b. "-5" is negate applied to the literal 5.
    if (peek().contains('-')) {
      pos += 1
      Call(BuiltinFunctions.functions("negate"), Seq(parseUnary()))
    } else parsePrimary()

  private def parsePrimary(): Expr = peek() match {
    case Some('(') =>
      pos += 1
      val expr = parseSum()
      expect(')')
      expr
    case Some('\'') => Literal(parseString())
    case Some(c) if c.isDigit => Literal(parseInteger())
    case Some('`') =>
      // The text between back quotes is taken literally, spaces included, with no escapes, and is
      // then checked as a column name.
      val end = expression.indexOf('`', pos + 1)
      if (end < 0) fail("unclosed back quote")
      val name = expression.substring(pos + 1, end)
      pos = end + 1
      column(name)
    case Some(c) if c.isLetter || c == '_' =>
      val start = pos
      while (pos < expression.length && (expression(pos).isLetterOrDigit || expression(pos) == '_')) pos += 1
      val name = expression.substring(start, pos)
      // peek skips whitespace, so "f (x)" is also a call; a bare name with no '(' after it must be
      // a column.
      if (peek().contains('(')) call(name) else column(name)
    case Some(c) => fail(s"unexpected '$c'")
    case None => fail("unexpected end")
  }

  private def call(name: String): Expr = {
    // The fail branch is evaluated only when the name is missing, so the error is thrown before
    // any argument is parsed.
    val function = allFunctions.getOrElse(name, fail(s"unknown function '$name'"))
    expect('(')
    // "f()" gives no arguments. A trailing comma, as in "f(a,)", reaches parsePrimary on ')' and
    // fails there.
    val args = if (peek().contains(')')) Nil else {
      val first = parseSum()
      var rest = Vector.empty[Expr]
      while (peek().contains(',')) {
        pos += 1
        rest :+= parseSum()
      }
      first +: rest
    }
    expect(')')
    // Arity is checked only after the closing ')', so the reported position is just past the call.
    if (args.length != function.numArgs) {
      fail(s"function '$name' takes ${function.numArgs} argument(s), got ${args.length}")
    }
    Call(function, args)
  }

  private def column(name: String): Expr =
    if (columnNames.contains(name)) Column(name)
    else fail(s"unknown column '$name' (columns: ${columnNames.toSeq.sorted.mkString(", ")})")

  private def parseInteger(): Any = {
    val start = pos
    while (pos < expression.length && expression(pos).isDigit) pos += 1
    val digits = expression.substring(start, pos)
    // Long.MaxValue has 19 digits, so any shorter run fits a Long without BigInt.
    // "9223372036854775808" is above Long.MaxValue but below 2^64, so it becomes an UnsignedLong.
    // Leading zeros count toward the length but not the value, so a 20-digit "000…01" still
    // becomes the Long 1.
    if (digits.length < 19 || BigInt(digits) <= Long.MaxValue) digits.toLong
    else if (BigInt(digits) < (BigInt(1) << 64)) UnsignedLong.valueOf(digits)
    else fail(s"integer literal $digits out of range")
  }

  private def parseString(): String = {
    val sb = new StringBuilder
    pos += 1
    while (pos < expression.length && expression(pos) != '\'') {
      // A backslash makes the next character literal, so 'it\'s' gives it's. A backslash as the
      // very last character is kept, and the loop then runs off the end and fails as unclosed.
      if (expression(pos) == '\\' && pos + 1 < expression.length) pos += 1
      sb.append(expression(pos))
      pos += 1
    }
    if (pos >= expression.length) fail("unclosed string literal")
    pos += 1
    sb.toString()
  }

  private def expect(c: Char): Unit =
    if (peek().contains(c)) pos += 1 else fail(s"'$c' expected")

  /** The next character that is not whitespace, moving past the whitespace. */
  private def peek(): Option[Char] = {
    skipWhitespace()
    if (pos < expression.length) Some(expression(pos)) else None
  }

  private def skipWhitespace(): Unit =
    while (pos < expression.length && expression(pos).isWhitespace) pos += 1

  /**
   * Its return type is Nothing, so it can stand in any expression position, as in getOrElse and
   * match arms.
   */
  private def fail(reason: String): Nothing =
    throw new IllegalArgumentException(s"Invalid expression '$expression' at position $pos: $reason")
}
