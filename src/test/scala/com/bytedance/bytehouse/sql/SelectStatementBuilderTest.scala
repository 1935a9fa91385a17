/*
 * Tests a fluent SELECT builder. Whatever order the setters are called in, build emits SELECT,
 * FROM, WHERE, ORDER BY, LIMIT, OFFSET and SETTINGS in that order. WHERE conditions grow by
 * wrapping what already exists in parentheses. The forall and exists forms join strings, arrays,
 * Java collections and maps with AND and OR. build and the add-on calls fail with require messages
 * when a table, a column name or an earlier where is missing.
 */
package com.bytedance.bytehouse.sql

import com.bytedance.bytehouse.table.QualifiedTableName
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test

import java.util.{Arrays => JArrays, LinkedHashMap => JLinkedHashMap}

class SelectStatementBuilderTest {

  /**
   * A def, so each use gives a fresh builder and no assertion sees clauses left by another.
   */
  private def builder = new SelectStatementBuilder

  @Test
  def buildsClausesInFixedOrderWhateverTheCallOrder(): Unit = {
    // Trace: where gives a = 1. andWhere wraps both sides, giving (a = 1) AND (b = 2 OR c = 3).
    // orWhere wraps that whole again, giving ((a = 1) AND (b = 2 OR c = 3)) OR (d = 4). Two ORDER
    // BY columns become a tuple.
    assertEquals(
      "SELECT id, name FROM `db`.`t` WHERE ((a = 1) AND (b = 2 OR c = 3)) OR (d = 4)" +
        " ORDER BY (id, name) LIMIT 5 OFFSET 10 SETTINGS max_threads = 1, log_queries = 0",
      builder
        .settings("max_threads = 1", "log_queries = 0")
        .limit(5).offset(10)
        .orderBy("id", "name")
        .where("a = 1").andWhere("b = 2 OR c = 3").orWhere("d = 4")
        .from("db", "t")
        .select("id", "name")
        .build())
    // No columns select all; a later where replaces the whole condition; one ORDER BY column stands bare.
    assertEquals("SELECT * FROM `db`.`t` WHERE x = 1 ORDER BY id",
      builder.select(Seq.empty[String]).from(QualifiedTableName("db", "t"))
        .where("a = 1").andWhere("b = 2").where("x = 1").orderBy(Array("id")).build())
    // LIMIT comes before OFFSET, as ClickHouse takes them.
    assertEquals("SELECT id FROM `shop`.`orders` ORDER BY id LIMIT 1 OFFSET 1",
      builder.select("id").from("shop", "orders").orderBy("id").offset(1).limit(1).build())
  }

  @Test
  def forallAndExistsFormsOverStringsArraysCollectionsAndMaps(): Unit = {
    val props = new JLinkedHashMap[String, AnyRef]()
    props.put("k", "v")
    props.put("n", Int.box(7))

    // whereForall gives (a) AND (b). andWhereForall wraps it and appends each new part, giving
    // ((a) AND (b)) AND (c) AND (d). Map entries become k = 'v' for a string and n = 7 for a
    // number, in the insertion order the LinkedHashMap keeps.
    assertEquals("SELECT * FROM `db`.`t` WHERE ((((a) AND (b)) AND (c) AND (d)) OR ((k = 'v') AND (n = 7))) OR (e) OR (f)",
      builder.from("db", "t")
        .whereForall("a", "b")
        .andWhereForall(Array("c", "d"))
        .orWhereForall(props)
        .orWhereExists(JArrays.asList("e", "f"))
        .build())

    assertEquals("SELECT * FROM `db`.`t` WHERE (((k = 'v') OR (n = 7)) AND ((a) OR (b))) OR ((c) AND (d))",
      builder.from("db", "t")
        .whereExists(props)
        .andWhereExists(Array("a", "b"))
        .orWhereForall(JArrays.asList("c", "d"))
        .build())

    assertEquals("SELECT * FROM `db`.`t` WHERE ((a) OR (b)) AND (k = 'v') AND (n = 7) ORDER BY (x, y)",
      builder.from("db", "t").whereExists(JArrays.asList("a", "b")).andWhereForall(props)
        .orderBy(JArrays.asList("x", "y")).build())
    // A quote in a value is escaped, so the value stays one literal.
    assertEquals("SELECT * FROM `db`.`t` WHERE (name = 'O\\'Brien')",
      builder.from("db", "t").whereForall(java.util.Collections.singletonMap("name", "O'Brien")).build())
  }

  @Test
  def missingFromOrAnAddOnWithoutWhereFails(): Unit = {
    assertEquals("requirement failed: Missing table name for SELECT",
      assertThrows(classOf[IllegalArgumentException], () => builder.select("id").build()).getMessage)
    assertEquals("requirement failed: Missing column name for SELECT",
      assertThrows(classOf[IllegalArgumentException], () => builder.select(Seq("")).from("db", "t").build()).getMessage)
    val noWhere = "requirement failed: Missing an existing expression for the add-on transformation"
    assertEquals(noWhere, assertThrows(classOf[IllegalArgumentException], () => builder.andWhere("a")).getMessage)
    assertEquals(noWhere, assertThrows(classOf[IllegalArgumentException], () => builder.orWhereForall("a", "b")).getMessage)
    assertEquals(noWhere, assertThrows(classOf[IllegalArgumentException], () => builder.andWhereExists(Array("a"))).getMessage)
  }
}
