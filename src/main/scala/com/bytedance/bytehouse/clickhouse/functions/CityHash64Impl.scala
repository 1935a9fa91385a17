package com.bytedance.bytehouse.clickhouse.functions

import java.lang.Long.rotateRight
import java.nio.charset.Charset

/**
 * CityHash64 as of CityHash v1.0.2, the version behind ClickHouse's `cityHash64` on strings.
 * Bytes are read little-endian and all arithmetic wraps at 64 bits, as with uint64 in C++.
 */
object CityHash64Impl {

  private final val K0 = 0xc3a5c85c97cb3127L
  private final val K1 = 0xb492b66fbe98f273L
  private final val K2 = 0x9ae16a3b2f90404fL
  private final val K3 = 0xc949d7c7509e6557L
  private final val KMul = 0x9ddfea08eb382d69L

  def hash(s: String, charset: Charset): Long = {
    val bytes = s.getBytes(charset)
    hash(bytes, 0, bytes.length)
  }

  /**
   * Hash128to64 of the pair (lhs as the low half, rhs as the high half): the mix ClickHouse folds
   * the hashes of several arguments with.
   */
  def combine(lhs: Long, rhs: Long): Long = {
    var a = (lhs ^ rhs) * KMul
    a ^= a >>> 47
    var b = (rhs ^ a) * KMul
    b ^= b >>> 47
    b * KMul
  }

  def hash(s: Array[Byte], offset: Int, len: Int): Long = {
    if (len <= 16) hashLen0to16(s, offset, len)
    else if (len <= 32) hashLen17to32(s, offset, len)
    else if (len <= 64) hashLen33to64(s, offset, len)
    else hashLongerThan64(s, offset, len)
  }

  private def fetch64(s: Array[Byte], i: Int): Long = fetch(s, i, 8)

  private def fetch32(s: Array[Byte], i: Int): Long = fetch(s, i, 4)

  /** The n bytes at i as an unsigned little-endian number. */
  private def fetch(s: Array[Byte], i: Int, n: Int): Long = {
    var r = 0L
    var k = n - 1
    while (k >= 0) {
      r = (r << 8) | (s(i + k) & 0xffL)
      k -= 1
    }
    r
  }

  private def shiftMix(v: Long): Long = v ^ (v >>> 47)

  private def hashLen0to16(s: Array[Byte], o: Int, len: Int): Long = {
    if (len > 8) {
      val a = fetch64(s, o)
      val b = fetch64(s, o + len - 8)
      combine(a, rotateRight(b + len, len)) ^ b
    } else if (len >= 4) {
      val a = fetch32(s, o)
      combine(len + (a << 3), fetch32(s, o + len - 4))
    } else if (len > 0) {
      val a = s(o) & 0xffL
      val b = s(o + (len >> 1)) & 0xffL
      val c = s(o + len - 1) & 0xffL
      val y = a + (b << 8)
      val z = len + (c << 2)
      shiftMix(y * K2 ^ z * K3) * K2
    } else K2
  }

  private def hashLen17to32(s: Array[Byte], o: Int, len: Int): Long = {
    val a = fetch64(s, o) * K1
    val b = fetch64(s, o + 8)
    val c = fetch64(s, o + len - 8) * K2
    val d = fetch64(s, o + len - 16) * K0
    combine(rotateRight(a - b, 43) + rotateRight(c, 30) + d, a + rotateRight(b ^ K3, 20) - c + len)
  }

  private def hashLen33to64(s: Array[Byte], o: Int, len: Int): Long = {
    var z = fetch64(s, o + 24)
    var a = fetch64(s, o) + (len + fetch64(s, o + len - 16)) * K0
    var b = rotateRight(a + z, 52)
    var c = rotateRight(a, 37)
    a += fetch64(s, o + 8)
    c += rotateRight(a, 7)
    a += fetch64(s, o + 16)
    val vf = a + z
    val vs = b + rotateRight(a, 31) + c
    a = fetch64(s, o + 16) + fetch64(s, o + len - 32)
    z = fetch64(s, o + len - 8)
    b = rotateRight(a + z, 52)
    c = rotateRight(a, 37)
    a += fetch64(s, o + len - 24)
    c += rotateRight(a, 7)
    a += fetch64(s, o + len - 16)
    val wf = a + z
    val ws = b + rotateRight(a, 31) + c
    val r = shiftMix((vf + ws) * K2 + (wf + vs) * K0)
    shiftMix(r * K0 + vs) * K2
  }

  /** WeakHashLen32WithSeeds over the 32 bytes at i, seeded with a and b. */
  private def weakHashLen32WithSeeds(s: Array[Byte], i: Int, seedA: Long, seedB: Long): (Long, Long) = {
    val w = fetch64(s, i)
    val x = fetch64(s, i + 8)
    val y = fetch64(s, i + 16)
    val z = fetch64(s, i + 24)
    var a = seedA + w
    var b = rotateRight(seedB + a + z, 21)
    val c = a
    a += x
    a += y
    b += rotateRight(a, 44)
    (a + z, b + c)
  }

  private def hashLongerThan64(s: Array[Byte], o: Int, length: Int): Long = {
    // The end is hashed first; the loop then keeps 56 bytes of state: v, w, x, y and z.
    var x = fetch64(s, o)
    var y = fetch64(s, o + length - 16) ^ K1
    var z = fetch64(s, o + length - 56) ^ K0
    var v = weakHashLen32WithSeeds(s, o + length - 64, length, y)
    var w = weakHashLen32WithSeeds(s, o + length - 32, length * K1, K0)
    z += shiftMix(v._2) * K1
    x = rotateRight(z + x, 39) * K1
    y = rotateRight(y, 33) * K1

    // The loop runs over whole 64-byte chunks, as many as fit in length - 1.
    var i = o
    var len = (length - 1) & ~63
    do {
      x = rotateRight(x + y + v._1 + fetch64(s, i + 16), 37) * K1
      y = rotateRight(y + v._2 + fetch64(s, i + 48), 42) * K1
      x ^= w._2
      y ^= v._1
      z = rotateRight(z ^ w._1, 33)
      v = weakHashLen32WithSeeds(s, i, v._2 * K1, x + w._1)
      w = weakHashLen32WithSeeds(s, i + 32, z + w._2, y)
      val t = z
      z = x
      x = t
      i += 64
      len -= 64
    } while (len != 0)
    combine(combine(v._1, w._1) + shiftMix(y) * K1 + z, combine(v._2, w._2) + x)
  }
}
