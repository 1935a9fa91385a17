/*
 * Opens JDBC connections to shard addresses and offers them as the arms of an octopus, each arm
 * being a lazy connection, a lazy statement or a lazy prepared statement depending on the
 * subclass. The shard list is read only when `shardUrls` is first used, and its size is the number
 * of arms. An op on the whole octopus picks an arm round-robin through one atomic counter shared
 * by every caller. Each connection uses the configured database and properties plus the connection
 * mode's properties, and is opened by a new instance of driver `D`, or by `DriverManager` when `D`
 * is abstract.
 */
package com.bytedance.bytehouse.jdbc

import java.lang.reflect.Modifier
import java.sql.{Connection, Driver, DriverManager, SQLException}

import com.bytedance.bytehouse.commons.Properties.PropertiesType
import com.bytedance.bytehouse.commons.Properties.PropertiesTypeOps
import com.bytedance.bytehouse.commons.atomic.{Atomic, AtomicInt}
import com.bytedance.bytehouse.commons.net.SchemedNetAddress
import com.bytedance.bytehouse.commons.{CallByLambdaOperable0, Octopus, OctopusLike, Using}
import com.bytedance.bytehouse.jdbc.JdbcPreparedStatement.PreparedStatementMagnet
import com.bytedance.bytehouse.jdbc.JdbcStatement.StatementMagnet
import org.apache.logging.log4j.Level

import scala.reflect.ClassTag
import scala.util.Try

object JdbcOctopus {

  /**
   * What every JDBC connection of an octopus is opened with.
   */
  abstract class Config(val database: String, val jdbcLogLevel: Level, val properties: PropertiesType)
    extends Serializable {

    /**
     * The properties as they may be logged.
     */
    lazy val desensitizedProperties: PropertiesType = properties

    def copyWith(newProps: PropertiesType): Config
  }
}

/**
 * An octopus with one arm per shard URL that `getShardUrls` gives when the arms are first used; the
 * connections are opened through the driver `D`. An op on the octopus itself goes to the arms in
 * turn.
 */
abstract class JdbcOctopus[D <: Driver, A <: AutoCloseable](implicit driverTag: ClassTag[D])
  extends OctopusLike[A] with Octopus.ArmAutoCloseable[A] with CallByLambdaOperable0[A] {

  /**
   * A function rather than a list, so discovery runs when `shardUrls` is first evaluated, not when
   * the octopus is built.
   */
  protected val getShardUrls: () => Seq[SchemedNetAddress]

  protected val jdbcConfig: JdbcOctopus.Config

  protected val connectionMode: JdbcConnectionMode

  protected implicit def logLevel: Level = jdbcConfig.jdbcLogLevel

  @transient protected lazy val shardUrls: IndexedSeq[SchemedNetAddress] = getShardUrls().toIndexedSeq

  /**
   * Reading this forces discovery; it is zero when discovery finds no address.
   */
  override def numArms: Int = shardUrls.size

  private val nextArmIdx: AtomicInt = Atomic(0)

  override def op[U](init: A => Unit)(f: A => U): U = {
    // Checked first because `floorMod` by zero would throw `ArithmeticException`.
    if (numArms == 0) throw new IllegalStateException("No shard URL to connect to")
    // The arm index is the counter's value minus one, modulo the arm count; with 3 arms a value of
    // 7 gives `floorMod(6, 3) = 0`. `floorMod` keeps the index in 0 until numArms even after the
    // counter wraps to a negative Int.
    opArm(Math.floorMod(nextArmIdx.transform(_ + 1) - 1, numArms))(init)(f)
  }

  protected def jdbcUrlOf(address: SchemedNetAddress): String = s"jdbc:$address/${jdbcConfig.database}"

  protected def createJdbcConnection(address: SchemedNetAddress): Try[Connection] = Try {
    val url = jdbcUrlOf(address)
    // The connection mode's properties are added after the configured ones.
    val props = (jdbcConfig.properties ++ connectionMode.jdbcProperties).toJavaProperties
    val driverClass = driverTag.runtimeClass
    val conn =
      // An abstract class such as `java.sql.Driver` itself cannot be instantiated, so
      // `DriverManager` picks a registered driver; otherwise each call makes a new driver through
      // its no-argument constructor.
      if (Modifier.isAbstract(driverClass.getModifiers)) DriverManager.getConnection(url, props)
      else driverClass.getDeclaredConstructor().newInstance().asInstanceOf[Driver].connect(url, props)
    // `Driver.connect` returns null for a URL it does not accept; throwing here turns that into a
    // `Failure` of the Try.
    if (conn == null) throw new SQLException(s"The driver ${driverClass.getName} does not accept URL '$url'")
    conn
  }

  protected final def newLazyConnection(idx: Int): LazyConnection =
    new LazyConnection(shardUrls(idx), createJdbcConnection)
}

abstract class JdbcConnectionOctopus[D <: Driver: ClassTag](
    override protected val getShardUrls: () => Seq[SchemedNetAddress],
    override protected val jdbcConfig: JdbcOctopus.Config)
  extends JdbcOctopus[D, LazyConnection] {

  /**
   * Each arm is the lazy connection to shard `idx`.
   */
  override protected def newArmMuscle(idx: Int): LazyConnection = newLazyConnection(idx)

  /**
   * Runs `f` on a new statement of one of the connections, and closes the statement afterwards.
   */
  def opStatement[U](f: LazyStatement => U): U =
    // The statement borrows the arm's connection, because `ownsConnection` defaults to false, so
    // closing it leaves the connection open for later ops.
    op(_ => ())(conn => Using.resource(new LazyStatement(conn))(f))
}

abstract class JdbcStatementOctopus[D <: Driver: ClassTag](
    protected val paramsMagnetOpt: Option[StatementMagnet],
    override protected val getShardUrls: () => Seq[SchemedNetAddress],
    override protected val jdbcConfig: JdbcOctopus.Config)
  extends JdbcOctopus[D, LazyStatement] {

  override protected def newArmMuscle(idx: Int): LazyStatement =
    // Because `ownsConnection` is true, closing the arm's statement also closes its private
    // connection. With no magnet, the statement comes from `createStatement`.
    new LazyStatement(newLazyConnection(idx), paramsMagnetOpt, ownsConnection = true)
}

abstract class JdbcPreparedStatementOctopus[D <: Driver: ClassTag](
    protected val paramsMagnet: PreparedStatementMagnet,
    override protected val getShardUrls: () => Seq[SchemedNetAddress],
    override protected val jdbcConfig: JdbcOctopus.Config)
  extends JdbcOctopus[D, LazyPreparedStatement] {

  override protected def newArmMuscle(idx: Int): LazyPreparedStatement =
    // As with plain statements, each arm owns its connection, and the magnet prepares the
    // statement on it.
    new LazyPreparedStatement(newLazyConnection(idx), paramsMagnet, ownsConnection = true)
}
