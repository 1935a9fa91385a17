/*
 * Defines the closed set of sink strategies and a case-insensitive lookup from configured names to
 * them. Names are upper-cased before matching, and exactly-once strategies are recognised by their
 * subtype, not by name.
 */
package com.bytedance.bytehouse.flink.connector.cnch

sealed trait CnchSinkStrategy extends Product with Serializable {
  val name: String
}

object CnchSinkStrategies {
  case object AtLeastOnce extends CnchSinkStrategy {
    override val name: String = "AT_LEAST_ONCE"
  }

  sealed abstract class ExactlyOnce extends CnchSinkStrategy {
    protected final val namePrefix = "EXACTLY_ONCE"
  }

  case object ExactlyOnceTransaction extends ExactlyOnce {
    /**
     * Resolves to "EXACTLY_ONCE_TRANSACTION", the key used in the lookup map.
     */
    override val name: String = s"${namePrefix}_TRANSACTION"
  }

  @transient
  private lazy val strategiesByName =
    Seq(
      AtLeastOnce,
      ExactlyOnceTransaction
    ).map { s =>
      s.name -> s
    }.toMap

  def containsName(name: String): Boolean = {
    strategiesByName.contains(name.toUpperCase)
  }

  def forName(name: String): Option[CnchSinkStrategy] = {
    strategiesByName.get(name.toUpperCase)
  }

  def isExactlyOnce(name: String): Boolean = {
    // An unknown name yields None, so this returns false instead of failing.
    forName(name).exists(isExactlyOnce)
  }

  def isExactlyOnce(strategy: CnchSinkStrategy): Boolean =
    strategy.isInstanceOf[ExactlyOnce]
}
