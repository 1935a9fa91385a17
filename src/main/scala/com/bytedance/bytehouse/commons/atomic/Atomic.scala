package com.bytedance.bytehouse.commons.atomic

import java.util.concurrent.atomic.{AtomicBoolean => JAtomicBoolean, AtomicInteger, AtomicLong => JAtomicLong, AtomicReference}

/**
 * A value that is read and written atomically: `apply()` or `get()` reads it, `:=` or `set` writes
 * it, and `transform` updates it by a function and returns the new value.
 */
trait Atomic[A] extends Serializable {

  def get(): A

  def set(value: A): Unit

  def transform(f: A => A): A

  final def apply(): A = get()

  final def :=(value: A): Unit = set(value)

  override def toString: String = String.valueOf(get())
}

object Atomic {
  def apply(magnet: AtomicMagnet): magnet.Result = magnet()
}

final class AtomicRef[A](initial: A) extends Atomic[A] {
  private val underlying = new AtomicReference[A](initial)

  override def get(): A = underlying.get()

  override def set(value: A): Unit = underlying.set(value)

  override def transform(f: A => A): A = underlying.updateAndGet(f(_))
}

final class AtomicLong(initial: Long) extends Atomic[Long] {
  private val underlying = new JAtomicLong(initial)

  override def get(): Long = underlying.get()

  override def set(value: Long): Unit = underlying.set(value)

  override def transform(f: Long => Long): Long = underlying.updateAndGet(f(_))

  def incrementAndGet(): Long = underlying.incrementAndGet()
}

final class AtomicInt(initial: Int) extends Atomic[Int] {
  private val underlying = new AtomicInteger(initial)

  override def get(): Int = underlying.get()

  override def set(value: Int): Unit = underlying.set(value)

  override def transform(f: Int => Int): Int = underlying.updateAndGet(f(_))

  def incrementAndGet(): Int = underlying.incrementAndGet()
}

final class AtomicBoolean(initial: Boolean) extends Atomic[Boolean] {
  private val underlying = new JAtomicBoolean(initial)

  override def get(): Boolean = underlying.get()

  override def set(value: Boolean): Unit = underlying.set(value)

  override def transform(f: Boolean => Boolean): Boolean = underlying.synchronized {
    val updated = f(underlying.get())
    underlying.set(updated)
    updated
  }
}

/**
 * Picks the kind of [[Atomic]] from the initial value: Long, Int and Boolean get their own, and any
 * other value an [[AtomicRef]].
 */
sealed trait AtomicMagnet {
  type Result <: Atomic[_]

  def apply(): Result
}

object AtomicMagnet extends LowPriorityAtomicMagnets {

  implicit final class AtomicLongMagnet(value: Long) extends AtomicMagnet {
    override type Result = AtomicLong

    override def apply(): AtomicLong = new AtomicLong(value)
  }

  implicit final class AtomicIntMagnet(value: Int) extends AtomicMagnet {
    override type Result = AtomicInt

    override def apply(): AtomicInt = new AtomicInt(value)
  }

  implicit final class AtomicBooleanMagnet(value: Boolean) extends AtomicMagnet {
    override type Result = AtomicBoolean

    override def apply(): AtomicBoolean = new AtomicBoolean(value)
  }
}

trait LowPriorityAtomicMagnets {

  implicit final class AtomicRefMagnet[A](value: A) extends AtomicMagnet {
    override type Result = AtomicRef[A]

    override def apply(): AtomicRef[A] = new AtomicRef[A](value)
  }
}
