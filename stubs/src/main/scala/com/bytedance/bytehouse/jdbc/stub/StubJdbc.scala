// Stands in for the CNCH JDBC driver (stubs/ module): its connections and statements, which hand
// the SQL to the stand-in server and everything else to the H2 objects behind them.
package com.bytedance.bytehouse.jdbc.stub

import com.bytedance.bytehouse.jdbc.statement.ByteHouseStatement

import java.lang.reflect.{InvocationHandler, InvocationTargetException, Method, Proxy}
import java.sql.{Connection, DatabaseMetaData, PreparedStatement, SQLException, SQLFeatureNotSupportedException}
import java.util.UUID
import scala.collection.JavaConverters._
import scala.collection.mutable

/** A connection of the stand-in driver. */
trait StubConnection extends Connection {
  /** The settings given by SET on this connection. */
  def settings: Map[String, String]
}

private[stub] object StubJdbc {

  private final case class Call(name: String, args: Array[AnyRef], method: Method)

  /** An object of the interfaces that answers by `handle`, and otherwise by `target`. */
  private def proxy[T](interfaces: Class[_]*)(target: AnyRef)(handle: PartialFunction[Call, Any]): T =
    Proxy.newProxyInstance(getClass.getClassLoader, interfaces.toArray, new InvocationHandler {
      override def invoke(self: AnyRef, method: Method, args: Array[AnyRef]): AnyRef = {
        val call = Call(method.getName, Option(args).getOrElse(Array.empty), method)
        try call match {
          case Call("unwrap", Array(c: Class[_]), _) if c.isInstance(self) => self
          case Call("isWrapperFor", Array(c: Class[_]), _) if c.isInstance(self) => java.lang.Boolean.TRUE
          case Call("equals", Array(other), _) => Boolean.box(self eq other)
          case Call("hashCode", _, _) => Int.box(System.identityHashCode(self))
          case Call("toString", _, _) => s"${interfaces.head.getSimpleName}@${Integer.toHexString(System.identityHashCode(self))}"
          case _ if handle.isDefinedAt(call) => handle(call).asInstanceOf[AnyRef]
          case _ if target == null => throw new SQLFeatureNotSupportedException(method.getName)
          case _ => method.invoke(target, call.args: _*)
        } catch {
          case e: InvocationTargetException => throw serverError(e.getCause)
          case e: Throwable => throw serverError(e)
        }
      }
    }).asInstanceOf[T]

  private def serverError(e: Throwable): Throwable = e match {
    case sql: SQLException => StubServer.serverError(sql)
    case other => other
  }

  def connection(s: Session): StubConnection = {
    lazy val self: StubConnection = proxy[StubConnection](classOf[StubConnection])(s.h2) {
      case Call("createStatement", _, _) => statement(s, self)
      case Call("prepareStatement", Array(sql: String, _*), _) => prepared(s, self, sql)
      case Call("getMetaData", _, _) => metaData(s.h2.getMetaData, self)
      case Call("settings", _, _) => s.settings.toMap
      case Call("getSchema", _, _) => s.db
      case Call("setSchema", Array(db: String), _) => s.h2.setSchema(db); s.db = db
      case Call("close", _, _) => if (!s.h2.isClosed) StubServer.close(s)
    }
    self
  }

  /** The H2 metadata, where a table's type is "BASE TABLE" rather than "TABLE". */
  private def metaData(md: DatabaseMetaData, conn: Connection): DatabaseMetaData =
    proxy[DatabaseMetaData](classOf[DatabaseMetaData])(md) {
      case Call("getTables", Array(catalog, schema, table, types), _) =>
        md.getTables(catalog.asInstanceOf[String], schema.asInstanceOf[String], table.asInstanceOf[String],
          Option(types.asInstanceOf[Array[String]]).map(_.map { case "TABLE" => "BASE TABLE"; case t => t }).orNull)
      case Call("getConnection", _, _) => conn
    }

  /** What plain and prepared statements share: the query id and the last outcome. */
  private final class StatementState(conn: Connection) {
    private var queryId: String = _
    private var current = Outcome(null, -1)

    def result(method: Method, outcome: Outcome): Any = {
      current = outcome
      method.getName match {
        case "execute" => outcome.rs != null
        // An update run through executeQuery gives an empty result set here, whereas JDBC's
        // Statement.executeQuery throws an SQLException when the SQL does not produce a single
        // ResultSet.
        case "executeQuery" => outcome.resultSet
        // A query run through executeUpdate, or executeLargeUpdate in the next case, gives 0 here,
        // whereas JDBC has both throw an SQLException when the SQL produces a ResultSet.
        case "executeUpdate" => math.max(outcome.count, 0).toInt
        case _ => math.max(outcome.count, 0)
      }
    }

    def batchResult(method: Method, counts: Seq[Long]): Any =
      if (method.getName == "executeBatch") counts.map(c => math.max(c, 0).toInt).toArray else counts.map(math.max(_, 0L)).toArray

    val common: PartialFunction[Call, Any] = {
      case Call("getQueryId", _, _) => if (queryId == null) queryId = UUID.randomUUID.toString; queryId
      case Call("setQueryId", Array(id: String), _) => queryId = id
      case Call("getConnection", _, _) => conn
      case Call("getResultSet", _, _) => current.rs
      case Call("getUpdateCount", _, _) => current.count.toInt
      case Call("getLargeUpdateCount", _, _) => current.count
      // The current result set is dropped without being closed, whereas JDBC's getMoreResults
      // closes it implicitly.
      case Call("getMoreResults", _, _) => current = Outcome(null, -1); false
    }
  }

  private def statement(s: Session, conn: Connection): ByteHouseStatement = {
    val h2 = s.h2.createStatement()
    val state = new StatementState(conn)
    val batch = mutable.ArrayBuffer[String]()
    def run(sql: String) = StubServer.execute(s, sql, h2)
    proxy[ByteHouseStatement](classOf[ByteHouseStatement])(h2)(({
      case Call("execute" | "executeQuery" | "executeUpdate" | "executeLargeUpdate", Array(sql: String, _*), m) =>
        state.result(m, run(sql))
      case Call("addBatch", Array(sql: String), _) => batch += sql
      case Call("clearBatch", _, _) => batch.clear()
      case Call("executeBatch" | "executeLargeBatch", _, m) =>
        // A failing statement ends the batch with its own exception, rather than the
        // BatchUpdateException carrying the update counts so far that JDBC specifies for
        // executeBatch.
        try state.batchResult(m, batch.map(run(_).count)) finally batch.clear()
    }: PartialFunction[Call, Any]) orElse state.common)
  }

  private val SetString = classOf[PreparedStatement].getMethod("setString", classOf[Int], classOf[String])

  /** A Map parameter is taken as JSON text. */
  private def jsonOf(v: Any): String = v match {
    case null => "null"
    case n: Number => n.toString
    case b: java.lang.Boolean => b.toString
    case m: java.util.Map[_, _] => m.asScala.map { case (k, x) => jsonOf(String.valueOf(k)) + ":" + jsonOf(x) }.mkString("{", ",", "}")
    case x => "\"" + x.toString.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
  }

  /** Runs `f` as one insert block: outside a transaction, its rows all land or none does. */
  private def atomically[T](s: Session)(f: => T): T =
    if (s.txn.isDefined || !s.h2.getAutoCommit) f
    else {
      s.h2.setAutoCommit(false)
      try { val result = f; s.h2.commit(); result }
      catch { case ex: Throwable => s.h2.rollback(); throw ex }
      finally s.h2.setAutoCommit(true)
    }

  /**
   * A prepared statement. Parameters are kept and bound when a row runs, so that a row of an upsert
   * with a delete flag can go to the delete statement instead.
   */
  private def prepared(s: Session, conn: Connection, sql: String): ByteHouseStatement = {
    val plan = StubServer.prepare(s, sql)
    val main = plan.map(p => s.h2.prepareStatement(p.sql)).orNull
    val delete = plan.flatMap(_.delete).map(d => s.h2.prepareStatement(d.sql))
    val state = new StatementState(conn)
    val params = mutable.Map[Int, Call]()
    val batch = mutable.ArrayBuffer[Map[Int, Call]]()

    def run(row: Map[Int, Call]): Outcome = plan match {
      case None => StubServer.execute(s, sql, s.h2.createStatement())
      case Some(p) =>
        val (target, index) = p.delete match {
          case Some(d) if row.get(d.flag).exists(c => Set("1", "true")(String.valueOf(c.args(1)).toLowerCase)) =>
            (delete.get, d.deleteParams.get _)
          case Some(DeletePlan(_, _, _, _, Some((u, partial)))) =>
            val (sql, params) = partial(String.valueOf(row(u).args(1)).split(",").map(_.trim).toSeq)
            (s.h2.prepareStatement(sql), params.get _)
          case Some(d) => (main, d.upsertParams.get _)
          case None => (main, (i: Int) => Some(i))
        }
        target.clearParameters()
        row.foreach { case (i, c) => index(i).foreach(j => c.method.invoke(target, (Int.box(j) +: c.args.tail): _*)) }
        try StubServer.withSystemTables(s, p.system) {
          // A row of an INSERT block counts one, a delete of a key the table doesn't hold as well.
          if (target.execute()) Outcome(target.getResultSet, -1)
          else Outcome(null, if (delete.contains(target)) 1 else target.getLargeUpdateCount)
        } finally if (target != main && !delete.contains(target)) target.close()
    }

    proxy[ByteHouseStatement](classOf[ByteHouseStatement], classOf[PreparedStatement])(main)(({
      case call @ Call(name, Array(i: Integer, value, _*), m) if name.startsWith("set") && m.getParameterTypes()(0) == classOf[Int] =>
        params(i) = value match {
          case map: java.util.Map[_, _] => Call(SetString.getName, Array(i, jsonOf(map)), SetString)
          case _ => call
        }
      case Call("clearParameters", _, _) => params.clear()
      case Call("addBatch", Array(), _) => batch += params.toMap
      case Call("clearBatch", _, _) => batch.clear()
      case Call("execute" | "executeQuery" | "executeUpdate" | "executeLargeUpdate", Array(), m) =>
        state.result(m, run(params.toMap))
      case Call("executeBatch" | "executeLargeBatch", _, m) =>
        try state.batchResult(m, atomically(s)(batch.map(run(_).count))) finally batch.clear()
      case Call("close", _, _) => Option(main).foreach(_.close()); delete.foreach(_.close())
    }: PartialFunction[Call, Any]) orElse state.common)
  }
}
