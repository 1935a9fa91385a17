/*
 * Checks the HTTP shard lookup against a local server that has one failing domain and one working
 * domain, then checks how shard addresses are built and remapped.
 */
package com.bytedance.bytehouse.ce

import java.io.IOException
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets

import com.bytedance.bytehouse.commons.net.NetAddress
import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ClickHouseOpsUtilsTest {

  @Test
  def triesEachDomainUntilOneAnswers(): Unit = {
    // Port 0 lets the system choose a free port.
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/good/shards", exchange => {
      // A wrong `Auth-Key` gets 403, although the body is still sent.
      val ok = exchange.getRequestHeaders.getFirst("Auth-Key") == "key"
      val body = """{"data":[{"shard_num":1,"ip":"10.0.0.1"},{"shard_num":2,"ip":"10.0.0.2"}]}"""
        .getBytes(StandardCharsets.UTF_8)
      exchange.sendResponseHeaders(if (ok) 200 else 403, body.length)
      exchange.getResponseBody.write(body)
      exchange.close()
    })
    server.createContext("/bad/shards", exchange => {
      exchange.sendResponseHeaders(500, -1)
      exchange.close()
    })
    server.start()
    try {
      val base = s"http://127.0.0.1:${server.getAddress.getPort}"
      assertEquals(
        Map(1 -> "10.0.0.1", 2 -> "10.0.0.2"),
        ClickHouseOpsUtils.getShardConnectionInfo(Seq(s"$base/bad", s"$base/good"), "shards", "key").get)

      // With a wrong key, both domains fail and the result is a Failure holding an IOException.
      val failed = ClickHouseOpsUtils.getShardConnectionInfo(Seq(s"$base/bad", s"$base/good"), "shards", "wrong")
      assertTrue(failed.failed.get.isInstanceOf[IOException])
      assertTrue(ClickHouseOpsUtils.getShardConnectionInfo(Nil, "shards", "key").isFailure)
    } finally {
      // Stopping in `finally` frees the port even when an assertion fails.
      server.stop(0)
    }
  }

  @Test
  def buildsAndTransformsAddresses(): Unit = {
    assertEquals(
      Seq("clickhouse://10.0.0.1:8123", "clickhouse://10.0.0.2:8123"),
      ClickHouseOpsUtils.getShardJdbcUrls(Seq("10.0.0.1", "10.0.0.2")).map(_.toString))

    val mapping = Map("10.0.0.1:8123" -> "127.0.0.1:18123")
    // The mapping is keyed by "host:port" text, and an address with no entry comes back unchanged.
    assertEquals(NetAddress("127.0.0.1", 18123), ClickHouseOpsUtils.transformNetAddress(NetAddress("10.0.0.1", 8123), mapping))
    assertEquals(NetAddress("10.0.0.2", 8123), ClickHouseOpsUtils.transformNetAddress(NetAddress("10.0.0.2", 8123), mapping))
  }
}
