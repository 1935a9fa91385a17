// Stands in for the CNCH server (stubs/ module): reads the ClickHouse SQL the project sends and
// turns the parts it needs into H2 SQL.
package com.bytedance.bytehouse.jdbc.stub

import java.sql.SQLException
import java.util.UUID
import scala.util.matching.Regex

private[stub] object StubSql {

  def syntaxError(msg: String) = new SQLException(s"Syntax error: $msg", "42000", 42000)

  /** The text with the inside of every quoted part ('..', `..`, "..") replaced by '#'; same length. */
  def mask(sql: String): String = {
    val b = new StringBuilder(sql)
    var i = 0
    while (i < sql.length) {
      val q = sql(i)
      i += 1
      if (q == '\'' || q == '`' || q == '"') {
        var open = true
        while (open && i < sql.length) {
          val step = if (sql(i) == '\\' || (sql(i) == q && i + 1 < sql.length && sql(i + 1) == q)) 2 else 1
          if (step == 1 && sql(i) == q) open = false
          else (i until math.min(i + step, sql.length)).foreach(b(_) = '#')
          i += step
        }
      }
    }
    b.toString
  }

  /** Parenthesis depth before each character of a masked text; '(' and ')' carry the outer depth. */
  private def depths(m: String): Array[Int] = {
    var k = 0
    m.map { c => if (c == ')') k -= 1; val d = k; if (c == '(') k += 1; d }.toArray :+ k
  }

  def closingParen(m: String, open: Int): Int = {
    val d = depths(m)
    (open + 1 until m.length).find(i => m(i) == ')' && d(i) == d(open))
      .getOrElse(throw syntaxError(s"unbalanced parentheses in: $m"))
  }

  /** Matches of `re` in the masked text `m` at depth 0. */
  def topMatches(m: String, re: Regex): Seq[Regex.Match] = {
    val d = depths(m)
    re.findAllMatchIn(m).filter(x => d(x.start) == 0).toList
  }

  /** Splits at commas outside quotes and parentheses. */
  def splitTop(s: String): Seq[String] = {
    val cuts = topMatches(mask(s), ",".r).map(_.start)
    ((-1 +: cuts) zip (cuts :+ s.length)).map { case (a, b) => s.substring(a + 1, b).trim }.filter(_.nonEmpty)
  }

  def unquote(name: String): String = name.trim.stripPrefix("`").stripSuffix("`")

  def quoted(name: String): String = s"`$name`"

  /** As the server shows names in DDL: back-quoted only when needed. */
  def shown(name: String): String = if (name.matches("[A-Za-z_][A-Za-z0-9_]*")) name else quoted(name)

  /** Drops one pair of parentheses around the whole text and back-quotes around plain names. */
  def bareExpr(e: String): String = {
    val t = e.trim
    val inner = if (t.startsWith("(") && closingParen(mask(t), 0) == t.length - 1) t.substring(1, t.length - 1) else t
    inner.replaceAll("`([A-Za-z_][A-Za-z0-9_]*)`", "$1").trim
  }

  /** ClickHouse string escapes (\' \\ \n \t) become H2 literals. */
  def fixLiterals(sql: String): String =
    if (!sql.contains('\\')) sql
    else """'(?:[^'\\]|\\.|'')*'""".r.replaceAllIn(sql, lit => Regex.quoteReplacement(
      """\\(.)""".r.replaceAllIn(lit.matched, e => Regex.quoteReplacement(e.group(1) match {
        case "'" => "''"
        case "n" => "\n"
        case "t" => "\t"
        case c => c
      }))))

  /** Replaces the matches of `re` outside quotes. */
  def replaceUnquoted(sql: String, re: Regex, by: String): String = {
    val b = new StringBuilder
    val last = re.findAllMatchIn(mask(sql)).foldLeft(0) { (from, x) => b ++= sql.substring(from, x.start) ++= by; x.end }
    (b ++= sql.substring(last)).toString
  }

  /** Cuts a SETTINGS clause (and a FORMAT clause) at the top level of a query off its end. */
  def stripSettings(sql: String): String =
    topMatches(mask(sql), """(?i)\b(SETTINGS|FORMAT)\b""".r).headOption.fold(sql)(x => sql.substring(0, x.start).trim)

  // ---------------------------------------------------------------------------------------------
  // A cursor over one statement
  // ---------------------------------------------------------------------------------------------

  private val NamePart = """(`[^`]*`|[A-Za-z_][\w$]*)"""
  private val Name = s"""\\s*$NamePart(?:\\s*\\.\\s*$NamePart)?""".r

  final class Cursor(val sql: String) {
    val m: String = mask(sql)
    var pos = 0

    /** Takes the words (case-insensitive, any spacing) if they come next. */
    def kw(words: String): Boolean =
      ("(?i)\\s*" + words.trim.split("\\s+").map(Regex.quote).mkString("\\s+") + "\\b").r
        .findPrefixMatchOf(m.substring(pos)) match {
        case Some(x) => pos += x.end; true
        case None => false
      }

    /** A name, optionally qualified: `db`.`t`, db.t or t. */
    def name(): (Option[String], String) = Name.findPrefixMatchOf(sql.substring(pos)) match {
      case Some(x) =>
        pos += x.end
        if (x.group(2) == null) (None, unquote(x.group(1))) else (Some(unquote(x.group(1))), unquote(x.group(2)))
      case None => throw syntaxError(s"expected a name at: ${rest.take(40)}")
    }

    def nextIs(c: Char): Boolean = m.substring(pos).trim.headOption.contains(c)

    /** Takes the character if it comes next. */
    def sym(c: Char): Boolean = nextIs(c) && { pos = m.indexOf(c, pos) + 1; true }

    /** A string literal that comes next, without its quotes. */
    def literal(): String = """\s*'([^']*)'""".r.findPrefixMatchOf(sql.substring(pos)) match {
      case Some(x) => pos += x.end; x.group(1)
      case None => throw syntaxError(s"expected a string at: ${rest.take(40)}")
    }

    /** The text inside the parentheses that come next. */
    def paren(): String = {
      pos = m.indexOf('(', pos)
      val end = closingParen(m, pos)
      val inner = sql.substring(pos + 1, end)
      pos = end + 1
      inner
    }

    def skipOnCluster(): Option[String] = if (kw("ON CLUSTER")) Some(name()._2) else None

    def rest: String = sql.substring(pos).trim

    def done(): Unit = if (rest.nonEmpty) throw syntaxError(s"unexpected: ${rest.take(40)}")
  }

  // ---------------------------------------------------------------------------------------------
  // Types and columns
  // ---------------------------------------------------------------------------------------------

  /** "Nullable(Decimal(9, 2))" gives ("Nullable", Seq("Decimal(9, 2)")). */
  def typeParts(t: String): (String, Seq[String]) = t.indexOf('(') match {
    case -1 => (t.trim, Nil)
    case p => (t.substring(0, p).trim, splitTop(t.substring(p + 1, t.lastIndexOf(')'))))
  }

  def h2Type(t: String): String = typeParts(t) match {
    case ("Nullable" | "LowCardinality", Seq(inner)) => h2Type(inner)
    case ("Int8", _) => "TINYINT"
    case ("Int16" | "UInt8", _) => "SMALLINT"
    case ("Int32" | "UInt16", _) => "INT"
    case ("Int64" | "UInt32", _) => "BIGINT"
    case ("UInt64", _) => "DECIMAL(20, 0)"
    case ("Int128" | "UInt128", _) => "DECIMAL(39, 0)"
    case ("Int256" | "UInt256", _) => "DECIMAL(78, 0)"
    case ("Float32", _) => "REAL"
    case ("Float64", _) => "DOUBLE PRECISION"
    case ("Decimal", Seq(p)) => s"DECIMAL($p, 0)"
    case ("Decimal", Seq(p, s)) => s"DECIMAL($p, $s)"
    case ("Decimal32", Seq(s)) => s"DECIMAL(9, $s)"
    case ("Decimal64", Seq(s)) => s"DECIMAL(18, $s)"
    case ("Decimal128", Seq(s)) => s"DECIMAL(38, $s)"
    case ("Decimal256", Seq(s)) => s"DECIMAL(76, $s)"
    case ("Bool" | "Boolean", _) => "BOOLEAN"
    case ("Date" | "Date32", _) => "DATE"
    case ("DateTime", _) => "TIMESTAMP(0)"
    case ("DateTime64", args) => s"TIMESTAMP(${args.headOption.getOrElse("3")})"
    case ("UUID", _) => "UUID"
    case ("Array", Seq(inner)) => s"${h2Type(inner)} ARRAY"
    case _ => "VARCHAR" // String, FixedString, Map (as JSON text), Tuple, Enum, IPv4/6, JSON ...
  }

  def isNullable(t: String): Boolean = typeParts(t) match {
    case ("Nullable", _) => true
    case ("LowCardinality", Seq(inner)) => isNullable(inner)
    case _ => false
  }

  /** The value a non-Nullable column takes when none or NULL is given. */
  def zeroOf(t: String): String = (typeParts(t)._1, h2Type(t)) match {
    case ("Map", _) => "'{}'"
    case (_, h) if h.endsWith("ARRAY") => "ARRAY[]"
    case (_, "VARCHAR") => "''"
    case (_, "DATE") => "DATE '1970-01-01'"
    case (_, h) if h.startsWith("TIMESTAMP") => "TIMESTAMP '1970-01-01 00:00:00'"
    case (_, "BOOLEAN") => "FALSE"
    case (_, "UUID") => "'00000000-0000-0000-0000-000000000000'"
    case _ => "0"
  }

  final case class Column(name: String, chType: String, extra: String) {
    def ddl: String = s"${quoted(name)} $chType${if (extra.isEmpty) "" else " " + extra}"

    /** A DEFAULT, MATERIALIZED or ALIAS value that is a plain literal; other expressions are not kept. */
    private def literalDefault: Option[String] = {
      val m = mask(extra)
      """(?i)\b(DEFAULT|MATERIALIZED|ALIAS)\s+""".r.findFirstMatchIn(m).map { x =>
        val end = topMatches(m, """(?i)\b(CODEC|COMMENT|TTL)\b""".r).map(_.start).find(_ > x.end).getOrElse(m.length)
        extra.substring(x.end, end).trim
      }.collect {
        case lit if lit.matches("""(?is)-?\d+(\.\d+)?|'.*'|NULL|TRUE|FALSE""") => lit
        case arr if arr.matches("""(?s)\[.*\]""") => "ARRAY" + arr
      }
    }

    def h2: String =
      if (isNullable(chType)) s"${quoted(name)} ${h2Type(chType)}${literalDefault.map(" DEFAULT " + _).getOrElse("")}"
      else s"${quoted(name)} ${h2Type(chType)} DEFAULT ${literalDefault.getOrElse(zeroOf(chType))} DEFAULT ON NULL NOT NULL"
  }

  /** One column definition: name, type, then the rest (DEFAULT, CODEC, COMMENT ...) as written. */
  def parseColumn(definition: String): Column = {
    val c = new Cursor(definition)
    val name = c.name()._2
    val typeStart = c.pos
    c.pos += """\s*\w+""".r.findPrefixMatchOf(c.sql.substring(typeStart)).getOrElse(throw syntaxError(s"no type in: $definition")).end
    if (c.nextIs('(')) c.paren()
    Column(name, c.sql.substring(typeStart, c.pos).trim, c.rest)
  }

  // ---------------------------------------------------------------------------------------------
  // Tables
  // ---------------------------------------------------------------------------------------------

  private val ClauseKeywords =
    """(?i)\b(ENGINE|PARTITION\s+BY|ORDER\s+BY|PRIMARY\s+KEY|UNIQUE\s+KEY|SAMPLE\s+BY|CLUSTER\s+BY|TTL|SETTINGS|COMMENT)\b""".r

  private val PlainName = "[A-Za-z_][A-Za-z0-9_]*"

  /**
   * A table as the server keeps it: its columns, other items of the column list (INDEX ...) and
   * the clauses after the column list (ENGINE, ORDER BY, UNIQUE KEY, SETTINGS ...) as written.
   */
  final case class Table(db: String, name: String, uuid: String, columns: Vector[Column], others: Vector[String], tail: String) {

    lazy val clauses: Map[String, String] = {
      val m = mask(tail)
      val found = topMatches(m, ClauseKeywords)
      found.zip(found.drop(1).map(_.start) :+ tail.length).map { case (x, end) =>
        x.group(1).toUpperCase.split("\\s+").mkString(" ") -> tail.substring(x.end, end).trim.stripPrefix("=").trim
      }.toMap
    }

    def key(clause: String): String = clauses.get(clause).map(bareExpr).getOrElse("")

    def engine: String = clauses.getOrElse("ENGINE", "").takeWhile(c => c != '(' && !c.isWhitespace)

    def sortingKey: String = key("ORDER BY").replace("tuple()", "")

    def primaryKey: String = if (clauses.contains("PRIMARY KEY")) key("PRIMARY KEY") else sortingKey

    /** The plain column names of UNIQUE KEY; expressions in it are left out. */
    def uniqueKeyColumns: Seq[String] = splitTop(key("UNIQUE KEY")).map(unquote).filter(_.matches(PlainName))

    def settings: Seq[(String, String)] = splitTop(clauses.getOrElse("SETTINGS", "")).map { kv =>
      val (k, v) = kv.span(_ != '=')
      unquote(k) -> v.drop(1).trim.stripPrefix("'").stripSuffix("'")
    }

    def ddl: String =
      s"CREATE TABLE ${shown(db)}.${shown(name)} UUID '$uuid'\n(\n" +
        (columns.map(_.ddl) ++ others).map("    " + _).mkString(",\n") + s"\n)\n$tail"

    def h2Name: String = s"${quoted(db)}.${quoted(name)}"

    /**
     * The H2 table, with an index on the UNIQUE KEY columns. The invisible `_partition_id` column
     * gives the partition ID: the text of the PARTITION BY value (tuple values joined by '-'), or
     * 'all' without PARTITION BY.
     */
    def h2Create: Seq[String] = {
      val parts = splitTop(key("PARTITION BY")).map { e =>
        val (fn, arg) = """(\w+)\((.*)\)""".r.unapplySeq(e).map(g => (g.head, bareExpr(g(1)))).getOrElse(("", e))
        val col = if (arg.matches(PlainName)) quoted(arg) else arg
        fn match {
          case "toYYYYMM" => s"FORMATDATETIME($col, 'yyyyMM')"
          case "toYYYYMMDD" => s"FORMATDATETIME($col, 'yyyyMMdd')"
          case "toDate" => s"CAST($col AS DATE)"
          case _ => col
        }
      }.map(e => s"CAST($e AS VARCHAR)")
      val partitionId = if (parts.isEmpty) "'all'" else if (parts.size == 1) parts.head else parts.mkString("CONCAT_WS('-', ", ", ", ")")
      s"CREATE TABLE $h2Name (${(columns.map(_.h2) :+ s"`_partition_id` VARCHAR INVISIBLE GENERATED ALWAYS AS ($partitionId)").mkString(", ")})" +:
        Option(uniqueKeyColumns).filter(_.nonEmpty).toSeq.map { key =>
          s"CREATE INDEX ${quoted("_unique_key_" + UUID.randomUUID.toString.replace("-", ""))} ON $h2Name (${key.map(quoted).mkString(", ")})"
        }
    }
  }

  /** The column list of CREATE TABLE: columns, and other items (INDEX, CONSTRAINT, PROJECTION). */
  def parseColumnList(body: String): (Vector[Column], Vector[String]) = {
    val (others, cols) = splitTop(body).toVector.partition(_.matches("""(?is)(INDEX|CONSTRAINT|PROJECTION|PRIMARY\s+KEY)\b.*"""))
    (cols.map(parseColumn), others)
  }
}
