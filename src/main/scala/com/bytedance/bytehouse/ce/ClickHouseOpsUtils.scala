/*
 * Looks up a map from shard number to shard IP over HTTP, trying each consul domain in turn until
 * one succeeds. It then turns shard IPs into ClickHouse JDBC addresses and can remap an address
 * through a string mapping. getShardConnectionInfo walks the domain list recursively and hands
 * each domain to retrieveShardConnectionInfo, which returns a Failure for request, status or parse
 * errors. An empty domain list fails at once.
 */
package com.bytedance.bytehouse.ce

import java.io.IOException

import com.bytedance.bytehouse.clickhouse.ClickHouseConstants._
import com.bytedance.bytehouse.commons.net.{NetAddress, SchemedNetAddress}
import org.apache.logging.log4j.LogManager

import scala.collection.JavaConverters.asScalaBufferConverter
import com.bytedance.bytehouse.commons.HttpUtils
import bytehouse.shaded.com.alibaba.fastjson.{JSON, JSONArray, JSONObject}

import scala.util.{Failure, Success, Try}

object ClickHouseOpsUtils {
  @transient private lazy val log = LogManager.getLogger()

  def getShardConnectionInfo(consulDomains: Seq[String], opsApi: String, authKey: String): Try[Map[Int, String]] = {
    val httpHeaders = Map("Auth-Key" -> authKey)
    // tries each domain in turn until one of them answers successfully
    def attempt(domains: Iterable[String]): Try[Map[Int, String]] = {
      domains.headOption match {
        case None =>
          Failure(new IOException("Failed to retrieve shard connection info from consul"))
        case Some(domain) =>
          retrieveShardConnectionInfo(domain, opsApi, httpHeaders) match {
            case result @ Success(_) => result
            // Any failure for one domain moves on to the rest; its cause is dropped, so the final
            // IOException carries no per-domain error.
            case Failure(_) => attempt(domains.tail)
          }
      }
    }

    attempt(consulDomains)
  }

  private def retrieveShardConnectionInfo(
      domain: String,
      opsApi: String,
      httpHeaders: Map[String, String]): Try[Map[Int, String]] = {
    Try(HttpUtils.executeHttpGet(s"$domain/$opsApi", httpHeaders))
      .filter(_.status == 200) match {
      case Failure(ex) =>
        Failure(new IOException(s"Failed to retrieve shard connection info from '$domain", ex))
      case Success(response) =>
        Try(JSON.parseObject(response.content).get("data").asInstanceOf[JSONArray])
          .map(_.asScala
            .map(_.asInstanceOf[JSONObject])
            .map { jsonObj =>
              (jsonObj.getInteger("shard_num"): Int) -> jsonObj.getString("ip")
            }
            .toMap)
    }
  }

  /**
   * Each IP is paired with port 8123 and the "clickhouse" scheme, keeping the iteration order of
   * the input.
   */
  def getShardJdbcUrls(shardIpList: Iterable[String]): Seq[SchemedNetAddress] = {
    shardIpList
      .map(new NetAddress(_, ClickHouseHttpPort))
      .map(_.schemedBy(ClickHouseJdbcScheme))
      .toSeq
  }

  def transformNetAddress(address: NetAddress, mapping: Map[String, String]): NetAddress = {
    // The lookup key is address.toString, so mapping keys must match NetAddress's string form
    // exactly. Unmatched addresses come back unchanged.
    mapping.get(address.toString) match {
      case Some(targetAddress) =>
        log.info(s"Transformed: $address -> $targetAddress")
        NetAddress.fromString(targetAddress)
      case None =>
        log.info(s"Skipped transformation: $address")
        address
    }
  }

}
