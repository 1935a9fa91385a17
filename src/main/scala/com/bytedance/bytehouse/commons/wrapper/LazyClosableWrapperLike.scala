package com.bytedance.bytehouse.commons.wrapper

/**
 * Wraps a closable value that is made on first use: `apply()` makes it once and returns it, and
 * `close()` closes it only when it has been made.
 */
trait LazyClosableWrapperLike[A <: AutoCloseable] extends AutoCloseable {

  protected def instantiate(): A

  @volatile private var instance: Option[A] = None

  final def isInstantiated: Boolean = instance.isDefined

  final def apply(): A = instance.getOrElse {
    synchronized {
      instance.getOrElse {
        val created = instantiate()
        instance = Some(created)
        created
      }
    }
  }

  override def close(): Unit = if (isInstantiated) apply().close()
}
