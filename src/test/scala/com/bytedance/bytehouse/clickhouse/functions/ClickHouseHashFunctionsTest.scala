/*
 * Checks the hash functions in this package against fixed results taken from ClickHouse for the
 * same inputs, so each assertion ties one input shape to one expected value. The single-argument
 * objects are called directly or through applyToAny. The `N(k)` factories build variants that
 * combine exactly k arguments. Expected values are written as decimal strings and parsed into
 * Guava's unsigned wrappers, or into BigInteger for the Dorado variants, because most of them are
 * larger than Long.MaxValue.
 */
package com.bytedance.bytehouse.clickhouse.functions

import bytehouse.shaded.com.google.common.primitives.{UnsignedInteger, UnsignedLong}
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test

import java.math.BigInteger

/** Expected figures come from ClickHouse 18.16, e.g. SELECT cityHash64('abc'). */
class ClickHouseHashFunctionsTest {

  /**
   * Three hundred digit characters, cut with take to give strings of 20, 40, 64, 65 and 200
   * characters, so that lengths on both sides of 64 are covered.
   */
  private val digits = "0123456789" * 30
  /**
   * Parses an unsigned decimal, so values above Long.MaxValue such as "11160318154034397263" can
   * be expected, which a signed parse would reject.
   */
  private val u = UnsignedLong.valueOf(_: String)

  @Test
  def cityHash64OnStringsOfEachLengthBranch(): Unit = {
    // The empty string still has a nonzero expected hash, and the last entry includes non-ASCII
    // characters.
    Seq(
      "" -> "11160318154034397263", "abc" -> "4220206313085259313", "abcde" -> "10649408139150141320",
      "hello world" -> "12386028635079221413", digits.take(20) -> "6808449660064353709",
      digits.take(40) -> "9147764089670627354", digits.take(64) -> "6883403192180386677",
      digits.take(65) -> "4542353326030384943", digits.take(200) -> "5774316752020984239",
      "héllo wörld" -> "16059878587937580190"
    ).foreach { case (s, expected) => assertEquals(u(expected), CityHash64(s), s) }
  }

  @Test
  def cityHash64OnIntegersAndSeveralArguments(): Unit = {
    // cityHash64(1), cityHash64(-1) (Int8, as 255), cityHash64(toInt16(-200)), cityHash64(-2147483649) (Int64)
    assertEquals(u("10577349846663553072"), CityHash64(1L))
    // applyToAny on the Int -1 must agree with ClickHouse's bare literal -1, so the value is
    // hashed at the narrow width ClickHouse gives that literal, not as a four-byte Int.
    assertEquals(u("8055013221972926055"), CityHash64.applyToAny(-1))
    assertEquals(u("11472365538390133324"), CityHash64((-200).toShort))
    // One below Int.MinValue, so this input needs all 64 bits.
    assertEquals(u("16958921334034416057"), CityHash64(-2147483649L))
    // cityHash64(toUInt64(18446744073709551615)), cityHash64(toUInt32(4294967295))
    assertEquals(u("14600443904207254319"), CityHash64(UnsignedLong.MAX_VALUE))
    assertEquals(u("9168733277332772950"), CityHash64(UnsignedInteger.MAX_VALUE))
    // cityHash64('a', 'b'), cityHash64(1, 2), cityHash64('a', 1, -1)
    assertEquals(u("7468329322676821011"), CityHash64N(2).applyToAny("a", "b"))
    assertEquals(u("463667963421364848"), CityHash64N(2).applyToAny(1L, 2L))
    assertEquals(u("4673129232302914477"), CityHash64N(3).applyToAny("a", 1L, -1L))
    // Arity is checked when the function is called: CityHash64N(2) given one argument throws
    // IllegalArgumentException.
    assertThrows(classOf[IllegalArgumentException], () => CityHash64N(2).applyToAny("a"))
  }

  @Test
  def cityHash64V2HashesNullAndDropsLaterNulls(): Unit = {
    // A lone null does not throw; it hashes to a fixed value.
    assertEquals(UnsignedLong.valueOf(2654435769L), CityHash64V2.applyToAny(null))
    assertEquals(u("7468329322676821011"), CityHash64V2N(3).applyToAny("a", null, "b"))
    assertEquals(u("4673129232302914477"), CityHash64V2N(3).applyToAny("a", 1, -1.toByte))
  }

  @Test
  def sipHash64OnStringsIntegersAndSeveralArguments(): Unit = {
    // sipHash64 of the 200-byte string, toInt32(5), toInt64(5), toUInt64(18446744073709551615), toUInt32(4294967295)
    assertEquals(u("10808889102165955736"), SipHash64(digits.take(200)))
    // Int 5 and Long 5 (next line) expect different results, so SipHash64 hashes the argument at
    // its own width.
    assertEquals(u("9777440876872741389"), SipHash64.applyToAny(5))
    assertEquals(u("14454559127837024772"), SipHash64.applyToAny(5L))
    assertEquals(u("9246102839527854430"), SipHash64(UnsignedLong.MAX_VALUE))
    assertEquals(u("695094959782041094"), SipHash64(UnsignedInteger.MAX_VALUE))
    // sipHash64('a', 'b'), sipHash64('a', toInt64(1), toInt32(2))
    assertEquals(u("1193743241355087095"), SipHash64N(2).applyToAny("a", "b"))
    // Mixes a String, a Long and an Int in one three-argument call.
    assertEquals(u("2726076568556145317"), SipHash64N(3).applyToAny("a", 1L, 2))
  }

  @Test
  def intHash64SignExtendsAndRejectsNonIntegers(): Unit = {
    // intHash64(42), intHash64(toInt32(-1)), intHash64(toUInt32(4294967295))
    assertEquals(u("11490350930367293593"), IntHash64.applyToAny(42L))
    assertEquals(u("14600443904207254319"), IntHash64.applyToAny(-1))
    assertEquals(u("9168733277332772950"), IntHash64.applyToAny(UnsignedInteger.MAX_VALUE))
    // A numeric string is rejected rather than parsed.
    assertThrows(classOf[IllegalArgumentException], () => IntHash64.applyToAny("42"))
  }

  @Test
  def doradoCityHash64HashesNumbersAsClickHouseLiterals(): Unit = {
    // Dorado results are compared as BigInteger rather than as unsigned wrappers.
    def b(s: String) = new BigInteger(s)
    // cityHash64('abc'), cityHash64(-1), cityHash64(-2147483649), cityHash64(18446744073709551616) (a Float64)
    assertEquals(b("4220206313085259313"), DoradoCityHash64("abc"))
    // The string "-1" and the Long -1 on the next line both expect the value of
    // CityHash64.applyToAny(-1), so numeric-looking strings are read as number literals, not
    // hashed as text.
    assertEquals(b("8055013221972926055"), DoradoCityHash64("-1"))
    assertEquals(b("8055013221972926055"), DoradoCityHash64(-1L))
    assertEquals(b("16958921334034416057"), DoradoCityHash64("-2147483649"))
    // One more than UnsignedLong.MAX_VALUE, so the string no longer fits an unsigned 64-bit
    // integer.
    assertEquals(b("2403818698355089665"), DoradoCityHash64("18446744073709551616"))
    assertEquals(b("14600443904207254319"), DoradoCityHash64(UnsignedLong.MAX_VALUE))
    // cityHash64(1, 2), cityHash64('a', 'b')
    assertEquals(b("463667963421364848"), DoradoCityHash64N(2).applyToAny(1, "2"))
    assertEquals(b("7468329322676821011"), DoradoCityHash64N(2).applyToAny("a", "b"))
    // Every count up to maxNumArgs has its variant.
    assertEquals("doradoCityHash64x9", DoradoCityHash64N(DoradoCityHash64N.maxNumArgs).name)
  }

  @Test
  def toYyyyMmDdReadsDatesTimestampsAndStrings(): Unit = {
    // The time of day is dropped; the result is the date packed as a yyyyMMdd number inside an
    // UnsignedInteger.
    assertEquals(UnsignedInteger.valueOf(20240305L), ToYyyyMmDd.applyToAny(java.sql.Timestamp.valueOf("2024-03-05 23:59:59")))
    // A timestamp given as a string is parsed and gives the same packed date.
    assertEquals(UnsignedInteger.valueOf(20240305L), ToYyyyMmDd.applyToAny("2024-03-05 10:00:00"))
  }
}
