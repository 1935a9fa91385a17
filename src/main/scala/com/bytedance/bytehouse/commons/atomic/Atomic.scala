package com.bytedance.bytehouse.commons.atomic

import java.util.concurrent.atomic.AtomicReference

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

class AtomicRef[A](initial: A) extends Atomic[A] {
  private val underlying = new AtomicReference[A](initial)

  override final def get(): A = underlying.get()

  override final def set(value: A): Unit = underlying.set(value)

  override final def transform(f: A => A): A = underlying.updateAndGet(f(_))

  final def getAndSet(value: A): A = underlying.getAndSet(value)
}

final class AtomicLong(initial: Long) extends AtomicRef[Long](initial) {
  def incrementAndGet(): Long = transform(_ + 1)
}

final class AtomicInt(initial: Int) extends AtomicRef[Int](initial)

final class AtomicBoolean(initial: Boolean) extends AtomicRef[Boolean](initial)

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
