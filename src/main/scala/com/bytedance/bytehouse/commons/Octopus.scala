/*
 * Holds default retry settings and the pieces an Octopus uses around its arms. An Arm is a handle
 * identified by an index that sends every operation back to its owning octopus. ArmAutoCloseable
 * closes the arm muscles before the octopus closes itself.
 */
package com.bytedance.bytehouse.commons

import org.apache.logging.log4j.{LogManager, Logger}

object Octopus {

  val defaultOpRetryDelay = RetryUtils.FixedDelay.Zero
  /**
   * Two attempts per operation and three reborn attempts, both with no delay between tries.
   */
  val defaultOpAttempts   = new RetryUtils.FiniteAttempt(2)

  val defaultRebornDelay    = RetryUtils.FixedDelay.Zero
  val defaultRebornAttempts = new RetryUtils.FiniteAttempt(3)

  class Arm[A <: AnyRef](val idx: Int, protected val octopus: OctopusLike[A])
      extends CallByLambdaOperable0[A] {

    /**
     * The lambda is handed to the owner together with this arm's index, so the owner decides which
     * underlying arm runs it.
     */
    final override def op[U](init: A => Unit)(f: A => U): U = {
      octopus.opArm(idx)(init)(f)
    }
  }

  /**
   * Mixin this trait to instruct the Octopus [[close]] to close the arm muscles during self closing.
   */
  trait ArmAutoCloseable[A <: AutoCloseable] extends OctopusLike[A] {

    @transient private lazy val log: Logger = LogManager.getLogger()

    /**
     * A muscle that throws while closing is only logged, so the remaining muscles and super.close
     * still run.
     */
    override def close(): Unit = {
      armMuscles.foreach(_.foreach { arm =>
        try {
          arm.close()
        } catch {
          case ex: Throwable =>
            log.error(s"Failed to close Octopus Arm muscle: ${ex.getMessage}")
        }
      })
      super.close()
    }
  }
}
