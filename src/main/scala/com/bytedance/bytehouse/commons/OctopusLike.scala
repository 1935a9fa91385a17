package com.bytedance.bytehouse.commons

import com.bytedance.bytehouse.commons.Octopus.Arm
import com.bytedance.bytehouse.commons.RetryUtils.{FiniteAttempt, RetryDelay}
import org.apache.logging.log4j.{LogManager, Logger}

/**
 * An octopus has a fixed number of arms, and each arm grows its muscle (an `A`, such as a
 * connection) on first use. An op on an arm runs `init` and then `f` on the muscle, through
 * [[opApply]]; it is retried on failure, and a failed op drops the arm's muscle so that the next
 * attempt grows it anew (reborn).
 */
trait OctopusLike[A <: AnyRef] extends AutoCloseable with Serializable {

  @transient private lazy val octopusLog: Logger = LogManager.getLogger(classOf[OctopusLike[_]])

  def numArms: Int

  /**
   * Grows the muscle of arm `idx`.
   */
  protected def newArmMuscle(idx: Int): A

  protected def opRetryDelay: RetryDelay = Octopus.defaultOpRetryDelay

  protected def opAttempts: FiniteAttempt = Octopus.defaultOpAttempts

  protected def rebornRetryDelay: RetryDelay = Octopus.defaultRebornDelay

  protected def rebornAttempts: FiniteAttempt = Octopus.defaultRebornAttempts

  @transient private lazy val muscles: Array[Option[A]] = Array.fill(numArms)(None)

  /**
   * The muscles grown so far, one option per arm.
   */
  protected final def armMuscles: Seq[Option[A]] = muscles.synchronized(muscles.toList)

  @transient final lazy val arms: Vector[Arm[A]] = Vector.tabulate(numArms)(new Arm[A](_, this))

  final def opArm[U](idx: Int)(init: A => Unit)(f: A => U): U =
    RetryUtils.retry(opRetryDelay, opAttempts) { (numFailures, ex) =>
      octopusLog.warn(s"Op on arm $idx failed ($numFailures); retrying with a new muscle: ${ex.getMessage}")
      dropMuscle(idx)
    } {
      opApply(init)(f)(muscleOf(idx))
    }

  protected def opApply[U](init: A => Unit)(f: A => U)(muscle: A): U = {
    init(muscle)
    f(muscle)
  }

  private def muscleOf(idx: Int): A = muscles.synchronized {
    muscles(idx).getOrElse {
      val muscle = RetryUtils.retry(rebornRetryDelay, rebornAttempts) { (numFailures, ex) =>
        octopusLog.warn(s"Failed to grow the muscle of arm $idx ($numFailures): ${ex.getMessage}")
      } {
        newArmMuscle(idx)
      }
      muscles(idx) = Some(muscle)
      muscle
    }
  }

  private def dropMuscle(idx: Int): Unit = {
    val dropped = muscles.synchronized {
      val muscle = muscles(idx)
      muscles(idx) = None
      muscle
    }
    dropped.foreach {
      case closeable: AutoCloseable => scala.util.Try(closeable.close())
      case _ =>
    }
  }

  /**
   * Forgets every muscle; [[Octopus.ArmAutoCloseable]] closes them first.
   */
  override def close(): Unit = muscles.synchronized {
    muscles.indices.foreach(muscles(_) = None)
  }
}
