// Stands in for the CNCH server (stubs/ module): one server per JVM behind every address the
// stand-in driver is given (jdbc:bytehouse://host:port[/db][?k=v&...] or
// jdbc:clickhouse://host:port[/db]; no network connection is made), doing the work in one
// in-memory H2 database, where a ClickHouse database is an H2 schema (made on first connection).
//
// Statements it answers itself (keywords in any case and spacing, an optional trailing ';'):
//   SET k = v[, k2 = v2]                      kept per connection (StubConnection.settings)
//   BEGIN TRANSACTION | START TRANSACTION     opens a transaction on the connection, with a new id
//   COMMIT [TRANSACTION] | ROLLBACK [TRANSACTION]
//   SELECT currentTransactionId() [AS alias]  column `alias` (default txn_id): one row with the id
//                                             of the connection's open transaction, or no row
//   SHOW DATABASES                            column name
//   SHOW TABLES [FROM|IN db]                  column name
//   SHOW CREATE [TABLE] [db.]t                column statement: the DDL as created, its header
//                                             made `CREATE TABLE db.t UUID '...'`, columns as altered
//   DESCRIBE|DESC [TABLE] [db.]t              columns name, type (the ClickHouse type text)
//   CREATE DATABASE [IF NOT EXISTS] db [ON CLUSTER c] ...
//   CREATE TABLE [IF NOT EXISTS] [db.]t [UUID '...'] [ON CLUSTER c] (columns [, INDEX ...])
//       ENGINE = ... [PARTITION BY ...] [ORDER BY ...] [PRIMARY KEY ...] [UNIQUE KEY ...]
//       [CLUSTER BY ... INTO n BUCKETS] [SAMPLE BY ...] [TTL ...] [SETTINGS k = v, ...] [COMMENT '...']
//   DROP TABLE [IF EXISTS] [db.]t ...          (ON CLUSTER c, SYNC and the like are ignored)
//   TRUNCATE [TABLE] [IF EXISTS] [db.]t ...
//   RENAME TABLE [db.]a TO [db.]b[, ...] [ON CLUSTER c]
//   ALTER TABLE [db.]t [ON CLUSTER c] ADD COLUMN [IF NOT EXISTS] c Type ... [FIRST | AFTER x]
//       | DROP COLUMN [IF EXISTS] c | RENAME COLUMN [IF EXISTS] a TO b
//       | MODIFY COLUMN [IF EXISTS] c Type ... [FIRST | AFTER x]   (several, comma-separated)
// Statements it hands on to H2 after translation:
//   INSERT INTO [db.]t [(cols)] [SETTINGS ...] VALUES ... | FORMAT Values ... | SELECT ...
//       into a table with a UNIQUE KEY, a row replaces the row with the same key; with a column
//       `_delete_flag_` (prepared statements only) a row whose flag is 1/true deletes the row with
//       its key instead (all given columns make the key when the table has no UNIQUE KEY); with a
//       column `_update_columns_` too (a table with enable_unique_partial_update = 1), a row writes
//       only the key and the columns that it names, comma-separated: the others keep their values
//       a prepared statement's batch lands whole or not at all, as a ClickHouse insert block does
//   ALTER TABLE [db.]t DELETE WHERE ... | ALTER TABLE [db.]t UPDATE a = x, ... WHERE ...
//   anything else (SELECT ...), with a trailing SETTINGS/FORMAT clause cut off
// System tables (filled when a statement names `system.`; a bare `table` there is a column name):
//   system.tables(database, name, uuid, engine, create_table_query, partition_key, sorting_key,
//                 primary_key, sampling_key, unique_key)          keys without outer parentheses
//   system.columns(database, table, name, type, position)         position counts from 1
//   system.cnch_tables: the same as system.tables
//   system.cnch_table_settings(database, table, name, value)      the SETTINGS of CREATE TABLE
//   system.parts / system.cnch_parts(database, table, partition, partition_id, name, active, rows)
//   system.clusters(cluster, shard_num, replica_num, host_name, host_address, port, is_local)
//                 cluster 'default' and each ON CLUSTER name seen, at the asking connection's address
//   system.workers(vw_name, worker_id, host, tcp_port)            one worker at the asking address;
//                 vw_name is the connection's vw_name property, or vw_default
//   system.cnch_transactions(txn_id, commit_ts)                   open: commit_ts 0; rolled back:
//                 commit_ts > 0; committed: no row
// A table's `_partition_id` column (left out of SELECT *) gives its partition ID: the text of the
// PARTITION BY value, tuple values joined by '-', 'all' without PARTITION BY. Errors come as
// "DB::ExceptionDB::Exception: <message>", with "Syntax error: " before the message of a syntax error.
// currentDatabase() in a query is the session's database. The environment variable CNCH_STUB_INIT
// may name a file of statements (each ending with ';') that the server runs when it starts.
package com.bytedance.bytehouse.jdbc.stub

import com.bytedance.bytehouse.jdbc.stub.StubSql._
import org.h2.tools.SimpleResultSet

import java.sql.{Connection, ResultSet, SQLException, Statement, Types}
import java.util.{Properties, UUID}
import java.util.concurrent.atomic.AtomicLong
import scala.collection.concurrent.TrieMap
import scala.collection.mutable

/** What a statement gave: a result set, or (rs == null) an update count. */
private[stub] final case class Outcome(rs: ResultSet, count: Long) {
  def resultSet: ResultSet = if (rs != null) rs else new SimpleResultSet()
}

/** A client connection to the server. */
private[stub] final class Session(val host: String, val port: Int, @volatile var db: String, val props: Properties,
                                  val h2: Connection) {
  val settings: TrieMap[String, String] = TrieMap.empty
  @volatile var txn: Option[Long] = None
}

/**
 * How H2 runs a statement. With `delete`, a row is either upserted by `sql` or, when its delete
 * flag is set, deleted by `delete.sql`; the maps give each statement's parameter index by the
 * original one.
 */
private[stub] final case class Plan(sql: String, system: Boolean, delete: Option[DeletePlan] = None)

private[stub] final case class DeletePlan(sql: String, flag: Int, upsertParams: Map[Int, Int], deleteParams: Map[Int, Int],
                                          partial: Option[(Int, Seq[String] => (String, Map[Int, Int]))] = None)

object StubServer {

  final val DeleteFlagColumn = "_delete_flag_"
  final val UpdateColumnsColumn = "_update_columns_"

  private val H2Url =
    "jdbc:h2:mem:cnch_stub;MODE=MySQL;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;NON_KEYWORDS=VALUE,KEY,ROWS,PARTITION"
  private val UrlPattern = """jdbc:\w+://([^:/?]*)(?::(\d+))?(?:/([^?]*))?(?:\?(.*))?""".r

  private val tables = TrieMap.empty[(String, String), Table]
  private val databases = mutable.SortedSet("default", "system")
  private val clusters = mutable.SortedSet("default")
  /** Transactions not committed, by id: 0 while open, the rollback time once rolled back. */
  private val transactions = TrieMap.empty[Long, Long]
  private val nextTxnId = new AtomicLong(System.currentTimeMillis() * 1000)

  private def h2Connection(): Connection = org.h2.Driver.load().connect(H2Url, new Properties)

  private lazy val admin: Connection = h2Connection().tap { c =>
    Seq(
      "CREATE SCHEMA IF NOT EXISTS `default`",
      "CREATE SCHEMA IF NOT EXISTS `system`",
      "CREATE TABLE `system`.`tables` (database VARCHAR, name VARCHAR, uuid VARCHAR, engine VARCHAR, " +
        "create_table_query VARCHAR, partition_key VARCHAR, sorting_key VARCHAR, primary_key VARCHAR, " +
        "sampling_key VARCHAR, unique_key VARCHAR)",
      "CREATE TABLE `system`.`columns` (database VARCHAR, `table` VARCHAR, name VARCHAR, type VARCHAR, position BIGINT)",
      "CREATE TABLE `system`.`cnch_tables` AS SELECT * FROM `system`.`tables` WITH NO DATA",
      "CREATE TABLE `system`.`cnch_table_settings` (database VARCHAR, `table` VARCHAR, name VARCHAR, value VARCHAR)",
      "CREATE TABLE `system`.`parts` (database VARCHAR, `table` VARCHAR, partition VARCHAR, partition_id VARCHAR, " +
        "name VARCHAR, active TINYINT, rows BIGINT)",
      "CREATE TABLE `system`.`cnch_parts` AS SELECT * FROM `system`.`parts` WITH NO DATA",
      "CREATE TABLE `system`.`clusters` (cluster VARCHAR, shard_num INT, replica_num INT, host_name VARCHAR, " +
        "host_address VARCHAR, port INT, is_local TINYINT)",
      "CREATE TABLE `system`.`workers` (vw_name VARCHAR, worker_id VARCHAR, host VARCHAR, tcp_port INT)",
      "CREATE TABLE `system`.`cnch_transactions` (txn_id BIGINT, commit_ts BIGINT)"
    ).foreach(update(c, _))
  }

  private implicit final class Tap[A](private val a: A) {
    def tap(f: A => Unit): A = { f(a); a }
  }

  private def update(c: Connection, sql: String): Unit = {
    val st = c.createStatement()
    try st.executeUpdate(sql) finally st.close()
  }

  private def error(msg: String) = new SQLException(msg)

  /** The message the server gives for a failed statement. */
  def serverError(e: SQLException): SQLException =
    if (e.getMessage != null && e.getMessage.startsWith("DB::")) e
    else {
      val syntax = Set("42000", "42001").contains(e.getSQLState) && !e.getMessage.startsWith("Syntax error:")
      new SQLException(s"DB::ExceptionDB::Exception: ${if (syntax) "Syntax error: " else ""}${e.getMessage}",
        e.getSQLState, e.getErrorCode, e)
    }

  // ---------------------------------------------------------------------------------------------
  // Connections
  // ---------------------------------------------------------------------------------------------

  /**
   * The statements (each ending with ';', lines starting with '--' left out) of the file
   * CNCH_STUB_INIT names, run when the server starts.
   */
  private lazy val init: Unit = sys.env.get("CNCH_STUB_INIT").foreach { path =>
    val s = new Session("localhost", 9000, "default", new Properties, h2Connection())
    try new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)), "UTF-8").linesIterator
      .filterNot(_.trim.startsWith("--")).mkString("\n").split(";")
      .map(_.trim).filter(_.nonEmpty).foreach(sql => execute(s, sql, s.h2.createStatement()))
    finally close(s)
  }

  def connect(url: String, info: Properties): Connection = url match {
    case UrlPattern(host, port, path, query) =>
      init
      val props = new Properties()
      if (info != null) info.stringPropertyNames.forEach(k => props.setProperty(k, info.getProperty(k)))
      Option(query).toSeq.flatMap(_.split('&')).map(_.split("=", 2)).foreach {
        case Array(k, v) => props.setProperty(k, v)
        case _ =>
      }
      val db = Option(path).filter(_.nonEmpty).getOrElse(props.getProperty("database", "default"))
      synchronized {
        update(admin, s"CREATE SCHEMA IF NOT EXISTS ${quoted(db)}")
        databases += db
      }
      val h2 = h2Connection()
      h2.setSchema(db)
      StubJdbc.connection(new Session(host, Option(port).fold(9000)(_.toInt), db, props, h2))
    case _ => throw new SQLException(s"Invalid URL: $url")
  }

  def close(s: Session): Unit = {
    if (s.txn.isDefined) rollback(s)
    s.h2.close()
  }

  // ---------------------------------------------------------------------------------------------
  // Statements
  // ---------------------------------------------------------------------------------------------

  private val LocalStatement =
    """(?is)\s*(SET|BEGIN|START|COMMIT|ROLLBACK|SHOW|DESC|DESCRIBE|CREATE|DROP|TRUNCATE|RENAME|ALTER)\b.*""".r
  private val CurrentTxnId = """(?is)\s*SELECT\s+currentTransactionId\(\)\s*(?:AS\s+`?(\w+)`?)?\s*""".r
  private val CurrentDatabase = """(?i)\bcurrentDatabase\(\)""".r
  private val SystemName = """(?i)(\bsystem|`system`)\s*\.""".r

  private def clean(sql: String): String = sql.trim.stripSuffix(";").trim

  /** Runs one statement; `st` runs what goes on to H2. */
  def execute(s: Session, sql0: String, st: => Statement): Outcome = {
    val sql = clean(sql0)
    translate(s, sql, prepared = false) match {
      case Some(plan) => withSystemTables(s, plan.system) {
        val h2 = st
        if (h2.execute(plan.sql)) Outcome(h2.getResultSet, -1) else Outcome(null, h2.getLargeUpdateCount)
      }
      case None => local(s, sql)
    }
  }

  /** The plan of a prepared statement; None for a statement the server answers itself. */
  def prepare(s: Session, sql: String): Option[Plan] = translate(s, clean(sql), prepared = true)

  def withSystemTables[T](s: Session, system: Boolean)(f: => T): T =
    if (system) synchronized { fillSystemTables(s); f } else f

  private def resolve(s: Session, name: (Option[String], String)): (String, String) = (name._1.getOrElse(s.db), name._2)

  private def table(s: Session, name: (Option[String], String)): Table = {
    val key = resolve(s, name)
    tables.getOrElse(key, throw error(s"Table ${key._1}.${key._2} doesn't exist"))
  }

  private def translate(s: Session, sql: String, prepared: Boolean): Option[Plan] = {
    val c = new Cursor(sql)
    if (c.kw("INSERT INTO")) Some(translateInsert(s, c, prepared))
    else if (c.kw("ALTER TABLE")) {
      val name = c.name()
      c.skipOnCluster()
      val target = quoted(resolve(s, name)._1) + "." + quoted(name._2)
      if (c.kw("DELETE")) Some(Plan(fixLiterals(s"DELETE FROM $target ${c.rest}"), system = false))
      else if (c.kw("UPDATE")) Some(Plan(fixLiterals(s"UPDATE $target SET ${c.rest}"), system = false))
      else None
    }
    else if (LocalStatement.pattern.matcher(sql).matches || CurrentTxnId.pattern.matcher(sql).matches) None
    else {
      // The mask hides back-quoted names, so `system`. is looked for in the statement itself.
      val system = SystemName.findFirstIn(c.m).isDefined || SystemName.findFirstIn(sql).exists(_.startsWith("`"))
      val h2Sql = CurrentDatabase.replaceAllIn(stripSettings(sql), java.util.regex.Matcher.quoteReplacement(s"'${s.db}'"))
      // In system tables `table` is a column name, which H2 takes only back-quoted.
      Some(Plan(fixLiterals(if (system) replaceUnquoted(h2Sql, """(?<![\w.])table(?!\w)""".r, "`table`") else h2Sql), system))
    }
  }

  private def translateInsert(s: Session, c: Cursor, prepared: Boolean): Plan = {
    c.kw("TABLE")
    val (db, name) = resolve(s, c.name())
    val cols = if (c.nextIs('(')) Some(splitTop(c.paren()).map(unquote)) else None
    val body = {
      val m = mask(c.rest)
      val start = topMatches(m, """(?i)\b(FORMAT\s+Values|VALUES|SELECT|WITH)\b""".r).headOption
        .getOrElse(throw syntaxError(s"no VALUES or SELECT in: ${c.sql.take(80)}"))
      val rest = c.rest.substring(start.start)
      if (start.group(1).toUpperCase.startsWith("FORMAT")) "VALUES " + rest.substring(start.end - start.start).trim
      else stripSettings(rest)
    }
    val target = s"${quoted(db)}.${quoted(name)}"
    val uniqueKey = tables.get((db, name)).map(_.uniqueKeyColumns).getOrElse(Nil)
    def upsert(columns: Seq[String], values: String) = {
      val verb = if (uniqueKey.isEmpty) "INSERT" else "MERGE"
      val key = if (uniqueKey.isEmpty) "" else uniqueKey.map(quoted).mkString(" KEY (", ", ", ")")
      fixLiterals(s"$verb INTO $target${if (columns.isEmpty) "" else columns.map(quoted).mkString(" (", ", ", ")")}$key $values")
    }
    cols.map(_.indexOf(DeleteFlagColumn)).filter(_ >= 0) match {
      case None => Plan(upsert(cols.orElse(tables.get((db, name)).map(_.columns.map(_.name))).getOrElse(Nil), body), system = false)
      case Some(_) if !prepared => throw error(s"$DeleteFlagColumn is taken only by prepared statements")
      case Some(flag) =>
        val all = cols.get
        val given = all.filter(c => c != DeleteFlagColumn && c != UpdateColumnsColumn)
        val key = if (uniqueKey.isEmpty) given else uniqueKey
        val missing = key.filterNot(given.contains)
        if (missing.nonEmpty) throw error(s"Key columns ${missing.mkString(", ")} missing from INSERT into $db.$name")
        def params(names: Seq[String]) = names.zipWithIndex.map { case (n, i) => (all.indexOf(n) + 1) -> (i + 1) }.toMap
        def upsertOf(names: Seq[String]) = (upsert(names, names.map(_ => "?").mkString("VALUES (", ", ", ")")), params(names))
        val partial = Some(all.indexOf(UpdateColumnsColumn)).filter(_ >= 0).map { i =>
          if (!tables.get((db, name)).exists(_.settings.contains("enable_unique_partial_update" -> "1")))
            throw error(s"$UpdateColumnsColumn needs enable_unique_partial_update = 1 on $db.$name")
          (i + 1, (named: Seq[String]) => upsertOf(given.filter(c => key.contains(c) || named.contains(c))))
        }
        Plan(upsertOf(given)._1, system = false, Some(DeletePlan(
          s"DELETE FROM $target WHERE ${key.map(k => s"${quoted(k)} = ?").mkString(" AND ")}",
          flag + 1, params(given), params(key), partial)))
    }
  }

  private def rows(columns: String*)(values: Seq[Seq[Any]]): ResultSet = new SimpleResultSet().tap { rs =>
    columns.foreach(rs.addColumn(_, Types.VARCHAR, 0, 0))
    values.foreach(v => rs.addRow(v.map(_.asInstanceOf[AnyRef]): _*))
  }

  private val done = Outcome(null, 0)

  /** A statement the server answers itself. */
  private def local(s: Session, sql: String): Outcome = {
    val c = new Cursor(sql)
    if (c.kw("SET")) {
      splitTop(c.rest).foreach { kv =>
        val (k, v) = kv.span(_ != '=')
        if (v.isEmpty) throw syntaxError(s"expected k = v in: $kv")
        s.settings.put(unquote(k), v.drop(1).trim.stripPrefix("'").stripSuffix("'"))
      }
      done
    }
    else if (c.kw("BEGIN TRANSACTION") || c.kw("START TRANSACTION")) {
      c.done()
      if (s.txn.isDefined) throw error("A transaction is already open on this connection")
      val id = nextTxnId.incrementAndGet()
      s.h2.setAutoCommit(false)
      transactions.put(id, 0L)
      s.txn = Some(id)
      done
    }
    else if (c.kw("COMMIT")) {
      c.kw("TRANSACTION")
      c.done()
      s.txn.foreach { id =>
        s.h2.commit()
        s.h2.setAutoCommit(true)
        transactions.remove(id)
      }
      s.txn = None
      done
    }
    else if (c.kw("ROLLBACK")) {
      c.kw("TRANSACTION")
      c.done()
      rollback(s)
      done
    }
    else sql match {
      case CurrentTxnId(alias) => Outcome(rows(Option(alias).getOrElse("txn_id"))(s.txn.toSeq.map(id => Seq(id.toString))), -1)
      case _ => synchronized(ddl(s, c))
    }
  }

  private def rollback(s: Session): Unit = {
    s.txn.foreach { id =>
      s.h2.rollback()
      s.h2.setAutoCommit(true)
      transactions.put(id, System.currentTimeMillis())
    }
    s.txn = None
  }

  private def ddl(s: Session, c: Cursor): Outcome = {
    def run(sql: String): Unit = update(s.h2, sql)
    def result(columns: String*)(values: Seq[Seq[Any]]) = Outcome(rows(columns: _*)(values), -1)

    if (c.kw("SHOW DATABASES")) result("name")(databases.toSeq.map(Seq(_)))
    else if (c.kw("SHOW TABLES")) {
      val db = if (c.kw("FROM") || c.kw("IN")) c.name()._2 else s.db
      result("name")(tables.keys.filter(_._1 == db).map(_._2).toSeq.sorted.map(Seq(_)))
    }
    else if (c.kw("SHOW CREATE")) {
      c.kw("TABLE")
      result("statement")(Seq(Seq(table(s, c.name()).ddl)))
    }
    else if (c.kw("DESCRIBE") || c.kw("DESC")) {
      c.kw("TABLE")
      result("name", "type")(table(s, c.name()).columns.map(col => Seq(col.name, col.chType)))
    }
    else if (c.kw("CREATE DATABASE")) {
      val ifNotExists = c.kw("IF NOT EXISTS")
      val db = c.name()._2
      c.skipOnCluster().foreach(clusters += _)
      if (databases(db) && !ifNotExists) throw error(s"Database $db already exists")
      run(s"CREATE SCHEMA IF NOT EXISTS ${quoted(db)}")
      databases += db
      done
    }
    else if (c.kw("CREATE TABLE")) {
      val ifNotExists = c.kw("IF NOT EXISTS")
      val (db, name) = resolve(s, c.name())
      val uuid = if (c.kw("UUID")) c.literal() else UUID.randomUUID.toString
      c.skipOnCluster().foreach(clusters += _)
      if (!c.nextIs('(')) throw syntaxError("CREATE TABLE takes a column list")
      val (columns, others) = parseColumnList(c.paren())
      val created = Table(db, name, uuid, columns, others, c.rest)
      if (!databases(db)) throw error(s"Database $db doesn't exist")
      if (!tables.contains((db, name))) {
        created.h2Create.foreach(run)
        tables.put((db, name), created)
      } else if (!ifNotExists) throw error(s"Table $db.$name already exists")
      done
    }
    else if (c.kw("DROP TABLE")) {
      val ifExists = c.kw("IF EXISTS")
      val key = resolve(s, c.name())
      if (tables.contains(key) || !ifExists) run(s"DROP TABLE ${table(s, (Some(key._1), key._2)).h2Name}")
      tables.remove(key)
      done
    }
    else if (c.kw("TRUNCATE")) {
      c.kw("TABLE")
      val ifExists = c.kw("IF EXISTS")
      val key = resolve(s, c.name())
      if (tables.contains(key) || !ifExists) run(s"TRUNCATE TABLE ${table(s, (Some(key._1), key._2)).h2Name}")
      done
    }
    else if (c.kw("RENAME TABLE")) {
      do {
        val from = table(s, c.name())
        if (!c.kw("TO")) throw syntaxError("expected TO")
        val (db, name) = resolve(s, c.name())
        if (tables.contains((db, name))) throw error(s"Table $db.$name already exists")
        val to = from.copy(db = db, name = name)
        if (db == from.db) run(s"ALTER TABLE ${from.h2Name} RENAME TO ${quoted(name)}") else copyTable(s, from, to)
        tables.remove((from.db, from.name))
        tables.put((db, name), to)
      } while (c.sym(','))
      c.skipOnCluster()
      done
    }
    else if (c.kw("ALTER TABLE")) {
      val before = table(s, c.name())
      c.skipOnCluster()
      // Each action is kept as soon as H2 has made it.
      splitTop(c.rest).foldLeft(before)((t, action) => alter(s, t, action).tap(a => tables.put((a.db, a.name), a)))
      done
    }
    else throw syntaxError(s"not taken by the stand-in server: ${c.sql.take(80)}")
  }

  private def alter(s: Session, t: Table, action: String): Table = {
    val c = new Cursor(action)
    def has(n: String) = t.columns.exists(_.name == n)
    def index(n: String) = t.columns.indexWhere(_.name == n).tap(i => if (i < 0) throw error(s"No column $n in ${t.db}.${t.name}"))
    /** The column definition and where it goes: None as it is, Some(None) first, Some(Some(x)) after x. */
    def definition(): (Column, Option[Option[String]]) = {
      val text = c.rest
      topMatches(mask(text), """(?i)\s+(FIRST|AFTER\s+(\S+))\s*$""".r).headOption match {
        case Some(p) => (parseColumn(text.substring(0, p.start)), Some(Option(p.group(2)).map(_ => unquote(text.substring(p.start(2), p.end(2))))))
        case None => (parseColumn(text), None)
      }
    }
    def placed(cols: Vector[Column], col: Column, position: Option[Option[String]]): Vector[Column] = position match {
      case None => cols :+ col
      case Some(None) => col +: cols
      case Some(Some(x)) =>
        val i = cols.indexWhere(_.name == x)
        if (i < 0) throw error(s"No column $x in ${t.db}.${t.name}")
        cols.patch(i + 1, Seq(col), 0)
    }
    def run(sql: String): Unit = update(s.h2, s"ALTER TABLE ${t.h2Name} $sql")

    if (c.kw("ADD COLUMN")) {
      val ifNotExists = c.kw("IF NOT EXISTS")
      val (col, position) = definition()
      if (has(col.name)) { if (ifNotExists) t else throw error(s"Column ${col.name} already exists") }
      else {
        run(s"ADD COLUMN ${col.h2}${position.fold("")(_.fold(" FIRST")(x => s" AFTER ${quoted(x)}"))}")
        t.copy(columns = placed(t.columns, col, position))
      }
    }
    else if (c.kw("DROP COLUMN")) {
      val ifExists = c.kw("IF EXISTS")
      val n = c.name()._2
      if (!has(n) && ifExists) t
      else { index(n); run(s"DROP COLUMN ${quoted(n)}"); t.copy(columns = t.columns.filter(_.name != n)) }
    }
    else if (c.kw("RENAME COLUMN")) {
      val ifExists = c.kw("IF EXISTS")
      val from = c.name()._2
      if (!c.kw("TO")) throw syntaxError("expected TO")
      val to = c.name()._2
      if (!has(from) && ifExists) t
      else {
        val i = index(from)
        run(s"ALTER COLUMN ${quoted(from)} RENAME TO ${quoted(to)}")
        t.copy(columns = t.columns.updated(i, t.columns(i).copy(name = to)))
      }
    }
    else if (c.kw("MODIFY COLUMN")) {
      val ifExists = c.kw("IF EXISTS")
      val (col, position) = definition()
      if (!has(col.name) && ifExists) t
      else {
        val i = index(col.name)
        val columns = if (position.isEmpty) t.columns.updated(i, col) else placed(t.columns.patch(i, Nil, 1), col, position)
        t.copy(columns = columns).tap(copyTable(s, t, _))
      }
    }
    else throw syntaxError(s"ALTER action not taken by the stand-in server: $action")
  }

  /** Moves a table's rows into a new H2 table made for `to` (columns matched by name). */
  private def copyTable(s: Session, from: Table, to: Table): Unit = {
    val tmp = to.copy(name = s"_stub_copy_${to.name}")
    tmp.h2Create.foreach(update(s.h2, _))
    val common = to.columns.map(_.name).filter(n => from.columns.exists(_.name == n)).map(quoted).mkString(", ")
    if (common.nonEmpty) update(s.h2, s"INSERT INTO ${tmp.h2Name} ($common) SELECT $common FROM ${from.h2Name}")
    update(s.h2, s"DROP TABLE ${from.h2Name}")
    update(s.h2, s"ALTER TABLE ${tmp.h2Name} RENAME TO ${quoted(to.name)}")
  }

  // ---------------------------------------------------------------------------------------------
  // System tables
  // ---------------------------------------------------------------------------------------------

  private def fill(table: String, values: Seq[Seq[Any]]): Unit = {
    update(admin, s"DELETE FROM `system`.${quoted(table)}")
    values.headOption.foreach { first =>
      val ps = admin.prepareStatement(s"INSERT INTO `system`.${quoted(table)} VALUES (${first.map(_ => "?").mkString(", ")})")
      try values.foreach { v =>
        v.zipWithIndex.foreach { case (x, i) => ps.setObject(i + 1, x) }
        ps.executeUpdate()
      } finally ps.close()
    }
  }

  private def partitions(t: Table): Seq[(String, Long)] = {
    val st = admin.createStatement()
    try {
      val rs = st.executeQuery(s"SELECT `_partition_id`, COUNT(*) FROM ${t.h2Name} GROUP BY `_partition_id` ORDER BY 1")
      Iterator.continually(rs).takeWhile(_.next()).map(r => (r.getString(1), r.getLong(2))).toList
    } finally st.close()
  }

  private def fillSystemTables(s: Session): Unit = {
    val ts = tables.values.toSeq.sortBy(t => (t.db, t.name))
    val tableRows = ts.map(t => Seq(t.db, t.name, t.uuid, t.engine, t.ddl, t.key("PARTITION BY"), t.sortingKey,
      t.primaryKey, t.key("SAMPLE BY"), t.key("UNIQUE KEY")))
    fill("tables", tableRows)
    fill("cnch_tables", tableRows)
    fill("columns", for (t <- ts; (col, i) <- t.columns.zipWithIndex) yield Seq(t.db, t.name, col.name, col.chType, i + 1))
    fill("cnch_table_settings", for (t <- ts; (k, v) <- t.settings) yield Seq(t.db, t.name, k, v))
    val parts = for (t <- ts; (id, count) <- partitions(t)) yield Seq(t.db, t.name, id, id, s"${id}_1_1_0", 1, count)
    fill("parts", parts)
    fill("cnch_parts", parts)
    fill("clusters", clusters.toSeq.map(Seq(_, 1, 1, s.host, s.host, s.port, 1)))
    val vw = s.props.getProperty("vw_name", "vw_default")
    fill("workers", Seq(Seq(vw, s"$vw-0", s.host, s.port)))
    fill("cnch_transactions", transactions.toSeq.sorted.map { case (id, ts) => Seq(id, ts) })
  }
}
