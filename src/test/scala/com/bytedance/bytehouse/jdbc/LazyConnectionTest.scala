/*
 * Checks that a LazyConnection calls its connect function only on first use and hands back the
 * same Connection on every later call. It also checks that it closes only a connection it opened,
 * and that a failed connect comes out as a RuntimeException naming the address, with the original
 * error as its cause. A second test checks that a query id generator builds ids from its prefix, a
 * 32-digit hex part, an optional tag and a running count.
 */
package com.bytedance.bytehouse.jdbc

import java.sql.{Connection, DriverManager}

import com.bytedance.bytehouse.cnch.CnchQueryIdGeneratorLike
import com.bytedance.bytehouse.commons.net.{NetAddress, SchemedNetAddress}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.{Failure, Try}

class LazyConnectionTest {

  private val address = SchemedNetAddress("bytehouse", NetAddress("localhost", 19000))

  @Test
  def opensOnFirstUseAndClosesOnlyWhatItOpened(): Unit = {
    // Counts calls to the connect function, so the assertions can tell a real open apart from a
    // cached or skipped one.
    var opened = 0
    val connect = (url: SchemedNetAddress) => Try {
      opened += 1
      DriverManager.getConnection(s"jdbc:$url/lazy_conn_db")
    }

    val unused = new LazyConnection(address, connect)
    unused.close()
    assertEquals(0, opened)
    assertFalse(unused.isInstantiated)

    val conn = new LazyConnection(address, connect)
    val first: Connection = conn()
    assertSame(first, conn())
    assertEquals(1, opened)
    assertTrue(conn.isInstantiated)
    conn.close()
    assertTrue(first.isClosed)

    val failing = new LazyConnection(address, _ => Failure(new IllegalStateException("refused")))
    val ex = assertThrows(classOf[RuntimeException], () => failing())
    assertTrue(ex.getMessage.contains("'bytehouse://localhost:19000'"))
    assertEquals("refused", ex.getCause.getMessage)
  }

  @Test
  def numbersQueryIds(): Unit = {
    val generator = new CnchQueryIdGeneratorLike {
      override val queryIdPrefix: Option[String] = Some("job")
    }
    val first = generator.nextQueryId(Some("batch"))
    assertTrue(first.matches("job-[0-9a-f]{32}-batch-1"), first)
    val second = generator.nextQueryId(None)
    // The second id keeps the hex part, drops the tag because None is given, and counts on to 2:
    // the count belongs to the generator, not to the tag.
    assertEquals(first.stripSuffix("-batch-1") + "-2", second)
    assertEquals(second, generator.latestQueryId)
  }
}
