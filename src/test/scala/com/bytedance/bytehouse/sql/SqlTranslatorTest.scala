/*
 * Tests how SqlTranslator turns MySQL DDL into ByteHouse statements for two targets, with each
 * result reduced to target table, SQL and DdlType. For CDW a CREATE TABLE gives one CnchMergeTree
 * table keyed by the primary key. For CE it gives a local HaUniqueMergeTree table plus a
 * Distributed table over it on the cluster, and CE sends each ALTER, TRUNCATE, DROP and RENAME to
 * both tables. Column types come from the implicit adapter below. Unsupported statements, or CE
 * without a cluster, give an empty result.
 */
package com.bytedance.bytehouse.sql

import com.bytedance.bytehouse.commons.DataTypeAdapter
import com.bytedance.bytehouse.sql.ByteHouseType.{CDW, CE}
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SqlTranslatorTest {

  /** MySQL type text to ClickHouse type text, as a caller hands it in. */
  private implicit val mySqlToClickHouse: DataTypeAdapter[String, String] = new DataTypeAdapter[String, String] {
    // Handles only these four type prefixes, so any other type fails with a MatchError. DECIMAL
    // keeps the text from its first parenthesis on, so DECIMAL(10, 2) becomes Decimal(10, 2).
    override def adapt(dataType: String): String = dataType.toUpperCase match {
      case t if t.startsWith("BIGINT") => "Int64"
      case t if t.startsWith("INT") => "Int32"
      case t if t.startsWith("VARCHAR") => "String"
      case t if t.startsWith("DECIMAL") => "Decimal" + dataType.dropWhile(_ != '(')
    }
  }

  /**
   * Fixes the target as db.t with cluster c1 unless told otherwise. The ByteHouseType comes from
   * the implicit in scope, or is passed explicitly as in the last test.
   */
  private def translate(ddl: String, cluster: Option[String] = Some("c1"))(implicit bhType: ByteHouseType): Seq[(String, String, DdlType)] =
    SqlTranslator.translateDdlToByteHouse(ddl, "db", "t", cluster).map(d => (d.tableName, d.sql, d.ddlType))

  @Test
  def createTableForCdwMakesKeyColumnsNotNullAndOrdersAndUniquesByThem(): Unit = {
    implicit val bhType: ByteHouseType = CDW
    // id (the key) and name (NOT NULL) keep bare types, while price, with no constraint, becomes
    // Nullable.
    assertEquals(
      Seq(("t",
        """CREATE TABLE IF NOT EXISTS `db`.`t`  (
          |  `id` Int64,
          |  `name` String,
          |  `price` Nullable(Decimal(10, 2))
          |)
          |ENGINE = CnchMergeTree()
          |ORDER BY `id`
          |UNIQUE KEY `id`""".stripMargin, DdlType.CreateTable)),
      translate("CREATE TABLE src (id BIGINT PRIMARY KEY, name VARCHAR(64) NOT NULL, price DECIMAL(10, 2))"))

    // A table-level key of back-quoted and bare names; the source table's own database is not used.
    val Seq((_, sql, DdlType.CreateTable)) =
      // The pattern binding throws a MatchError unless exactly one CreateTable comes back. The
      // two-column key, written once back-quoted and once bare, is quoted the same way and given
      // as a tuple, and k becomes non-null because it is in the key.
      translate("CREATE TABLE `s`.`src` (id BIGINT, k INT, name VARCHAR(64), PRIMARY KEY (`id`, k))")
    assertEquals(
      Seq("  `id` Int64,", "  `k` Int32,", "  `name` Nullable(String)", "ORDER BY (`id`, `k`)", "UNIQUE KEY (`id`, `k`)"),
      sql.split("\n").toSeq.filter(l => l.startsWith("  ") || l.contains(" BY ") || l.contains(" KEY ")))

    // Without a primary key nothing is created: the result is a NoOp whose SQL text is the reason.
    assertEquals(Seq(("t", "SQL table has no PRIMARY KEY", DdlType.NoOp)),
      translate("CREATE TABLE src (id BIGINT, name VARCHAR(64))"))
  }

  @Test
  def createTableForCeMakesLocalTableAndDistributedTableOnCluster(): Unit = {
    implicit val bhType: ByteHouseType = CE
    val columns =
      """  `id` Int64,
        |  `name` Nullable(String)
        |)
        |ENGINE = """.stripMargin
    assertEquals(
      Seq(
        ("t_local", "CREATE TABLE IF NOT EXISTS `db`.`t_local` ON CLUSTER `c1` (\n" + columns +
          "HaUniqueMergeTree('/clickhouse/db/t_local/{shard}', '{replica}')\nORDER BY `id`\nUNIQUE KEY `id`", DdlType.CreateTable),
        ("t", "CREATE TABLE IF NOT EXISTS `db`.`t` ON CLUSTER `c1` (\n" + columns +
          "Distributed('c1', 'db', 't_local', rand())", DdlType.CreateTable)),
      translate("CREATE TABLE src (id BIGINT, name VARCHAR(64), PRIMARY KEY (id))"))
  }

  @Test
  def alterTruncateDropAndRenameForCdw(): Unit = {
    implicit val bhType: ByteHouseType = CDW
    // ADD COLUMN with NOT NULL gives a plain type, and MODIFY without it gives a Nullable one;
    // DROP and RENAME COLUMN pass through as written.
    assertEquals(
      Seq(("t", "ALTER TABLE `db`.`t` ADD COLUMN c Int32, MODIFY COLUMN d Nullable(Int64), DROP COLUMN e, RENAME COLUMN a TO b", DdlType.AlterTable)),
      translate("ALTER TABLE src ADD COLUMN c INT NOT NULL, MODIFY COLUMN d BIGINT, DROP COLUMN e, RENAME COLUMN a TO b"))
    assertEquals(Seq(("t", "TRUNCATE TABLE `db`.`t`", DdlType.TruncateTable)), translate("TRUNCATE TABLE src"))
    assertEquals(Seq(("t", "DROP TABLE IF EXISTS `db`.`t`", DdlType.DropTable)), translate("DROP TABLE src"))
    // The rename names its own tables; an unqualified one takes the given database.
    assertEquals(Seq(("src", "RENAME TABLE `db`.`src` TO `d2`.`dst`", DdlType.RenameTable)),
      translate("RENAME TABLE src TO d2.dst"))
  }

  @Test
  def alterTruncateDropAndRenameForCeCoverTheLocalTableToo(): Unit = {
    implicit val bhType: ByteHouseType = CE
    assertEquals(
      Seq(
        ("t", "ALTER TABLE `db`.`t` ON CLUSTER `c1` ADD COLUMN c Nullable(Int32)", DdlType.AlterTable),
        ("t_local", "ALTER TABLE `db`.`t_local` ON CLUSTER `c1` ADD COLUMN c Nullable(Int32)", DdlType.AlterTable)),
      translate("ALTER TABLE src ADD COLUMN c INT"))
    assertEquals(Seq("TRUNCATE TABLE `db`.`t` ON CLUSTER `c1`", "TRUNCATE TABLE `db`.`t_local` ON CLUSTER `c1`"),
      translate("TRUNCATE TABLE src").map(_._2))
    assertEquals(Seq("DROP TABLE IF EXISTS `db`.`t` ON CLUSTER `c1`", "DROP TABLE IF EXISTS `db`.`t_local` ON CLUSTER `c1`"),
      translate("DROP TABLE src").map(_._2))
    assertEquals(Seq("RENAME TABLE `db`.`a` TO `db`.`b` ON CLUSTER `c1`", "RENAME TABLE `db`.`a_local` TO `db`.`b_local` ON CLUSTER `c1`"),
      translate("RENAME TABLE a TO b").map(_._2))
  }

  @Test
  def unsupportedStatementsAndCeWithoutClusterGiveNothing(): Unit = {
    assertEquals(Nil, translate("INSERT INTO src VALUES (1)")(CDW))
    assertEquals(Nil, translate("ALTER TABLE src ADD INDEX i (c)")(CDW))
    assertEquals(Nil, translate("CREATE TABLE src (id BIGINT PRIMARY KEY)", cluster = None)(CE))
    assertEquals(Nil, translate("TRUNCATE TABLE src", cluster = None)(CE))
  }
}
