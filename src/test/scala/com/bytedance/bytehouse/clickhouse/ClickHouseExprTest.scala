/*
 * Checks that parsed expressions evaluate as ClickHouse does for hash functions, date conversion
 * and arithmetic. It also checks that bad expressions and missing column values raise
 * IllegalArgumentException with a descriptive message. The last tests cover the helpers that list
 * an expression's column names and rename variadic calls by their argument count.
 */
package com.bytedance.bytehouse.clickhouse

import bytehouse.shaded.com.google.common.primitives.UnsignedLong
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows, assertTrue}
import org.junit.jupiter.api.Test

import java.time.LocalDate

/** Expected figures come from ClickHouse 18.16 (the SELECT noted beside them). */
class ClickHouseExprTest {

  /**
   * Builds and evaluates in one step; each pair maps a column name to its value.
   */
  private def eval(expression: String, values: (String, Any)*): Any =
    ClickHouseExpr.buildFor(expression).evaluate(values.toMap)

  @Test
  def evaluatesHashModuloForEachRowAsClickHouse(): Unit = {
    // Built once and evaluated for each row, so the same expression must give different results
    // for different values.
    val expr = ClickHouseExpr.buildFor("cityHash64(a, b) % 10")
    // SELECT cityHash64('a', 'b') % 10, cityHash64(1, 2) % 10, cityHash64('x', -1) % 10, cityHash64('hello world', 42) % 10
    Seq[(Any, Any, Long)](("a", "b", 1L), (1L, 2L, 8L), ("x", -1L, 2L), ("hello world", 42L, 1L)).foreach {
      // Results are compared as Long values.
      case (a, b, expected) => assertEquals(expected, expr.evaluate(Map("a" -> a, "b" -> b)))
    }
  }

  @Test
  def evaluatesNestedCallsInEitherArgumentPosition(): Unit = {
    val d = LocalDate.of(2024, 3, 5)
    // SELECT sipHash64('x', toYYYYMMDD(toDate('2024-03-05'))), sipHash64(toYYYYMMDD(toDate('2024-03-05')), 'x')
    assertEquals(UnsignedLong.valueOf("7122759569748191774"), eval("sipHash64(a, toYYYYMMDD(d))", "a" -> "x", "d" -> d))
    // Swapping the arguments changes the hash, so argument order must be kept through nested
    // calls.
    assertEquals(UnsignedLong.valueOf("15507992616862840171"), eval("sipHash64(toYYYYMMDD(d), a)", "a" -> "x", "d" -> d))
    // SELECT cityHash64(42, 'hello world')
    assertEquals(UnsignedLong.valueOf("15494616327264012091"), eval("cityHash64(`id`, 'hello world')", "id" -> 42L))
  }

  @Test
  def operatorsFollowClickHousePrecedenceAndSigns(): Unit = {
    // SELECT 1 + 2 * 3 % 4, (1 + 2) * 3, 10 - 4 - 3, -7 % 3, 7 / 2, 18446744073709551615 % 10
    assertEquals(3L, eval("1 + 2 * 3 % 4"))
    // Parentheses override precedence: (1 + 2) * 3 = 9. In the line above, `*` and `%` bind
    // tighter than `+` and run left to right: 1 + ((2 * 3) % 4) = 1 + 2 = 3.
    assertEquals(9L, eval("(1 + 2) * 3"))
    // Subtraction is left-associative: (10 - 4) - 3 = 3.
    assertEquals(3L, eval("10 - 4 - 3"))
    // The remainder takes the dividend's sign: -7 % 3 = -1.
    assertEquals(-1L, eval("-a % 3", "a" -> 7))
    // `/` is not integer division: 7 / 2 gives the Double 3.5.
    assertEquals(3.5, eval("a / 2", "a" -> 7))
    // This literal exceeds Long.MaxValue and is read as unsigned; its remainder by 10 is 5.
    assertEquals(5L, eval("18446744073709551615 % 10"))
  }

  @Test
  def rejectsWrongArgumentCountUnknownNamesAndMissingValues(): Unit = {
    def message(f: => Any): String = assertThrows(classOf[IllegalArgumentException], () => f).getMessage
    assertTrue(message(ClickHouseExpr.buildFor("toYYYYMMDD(d, a)")).contains("function 'toYYYYMMDD' takes 1 argument(s), got 2"))
    // The second argument limits the known columns to "a", so "b" is rejected when the expression
    // is built.
    assertTrue(message(ClickHouseExpr.buildFor("cityHash64(a, b)", Set("a"))).contains("unknown column 'b' (columns: a)"))
    assertTrue(message(ClickHouseExpr.buildFor("murmurHash(a)")).contains("unknown function 'murmurHash'"))
    assertTrue(message(ClickHouseExpr.buildFor("(a % 2")).contains("')' expected"))
    // A missing value is caught only at evaluation time, since building the expression succeeded.
    assertTrue(message(eval("cityHash64(a, b)", "a" -> 1)).contains("No value given for column 'b'"))
  }

  @Test
  def extractsColumnsButNotFunctionsNumbersOrStrings(): Unit = {
    // Back quotes are removed from `d`; function names, numbers and the quoted string are not
    // counted as columns.
    assertEquals(Set("a", "d", "b_1", "c"),
      ClickHouseExpr.extractVariables("sipHash64(a, toYYYYMMDD(`d`)) % 8 + intHash64(b_1) + modulo(c, 'x y')"))
    // A function the expressions do not evaluate is still a call, not a column.
    assertEquals(Set("d"), ClickHouseExpr.extractVariables("toYYYYMM (d)"))
  }

  @Test
  def rewritesVariadicCallsByArgumentCount(): Unit = {
    assertEquals("cityHash64x2(a, b)", ClickHouseExpr.rewriteVariadicFunctions("cityHash64(a, b)"))
    // Each variadic name gets "x" plus its argument count, nested calls included, and spacing
    // after commas is normalized to one space.
    assertEquals("sipHash64x2(toYYYYMMDD(d), cityHash64V2x3(a, b, c)) % 8",
      ClickHouseExpr.rewriteVariadicFunctions("sipHash64(toYYYYMMDD(d),cityHash64V2(a, b,  c)) % 8"))
    // Here the name is kept and the spaces around the call and its argument are dropped.
    assertEquals("doradoCityHash64(a)", ClickHouseExpr.rewriteVariadicFunctions(" doradoCityHash64( a ) "))
    // A variadic call inside another function's argument is renamed too.
    assertEquals("cityHash64x2(intHash64(sipHash64x2(a, b)), c)",
      ClickHouseExpr.rewriteVariadicFunctions("cityHash64(intHash64(sipHash64(a, b)), c)"))
  }
}
