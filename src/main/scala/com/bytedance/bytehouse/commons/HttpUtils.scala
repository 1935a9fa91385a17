package com.bytedance.bytehouse.commons

import java.net.{HttpURLConnection, URL}
import java.nio.charset.StandardCharsets

import scala.io.Source

object HttpUtils {

  final case class HttpResponse(status: Int, content: String)

  /**
   * A GET of `url` (http:// is assumed when no scheme is given) with the given headers. Any status
   * is returned as it came; only a failed connection throws.
   */
  def executeHttpGet(url: String, headers: Map[String, String] = Map.empty): HttpResponse = {
    val fullUrl = if (url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) url else s"http://$url"
    val conn = new URL(fullUrl).openConnection().asInstanceOf[HttpURLConnection]
    try {
      conn.setRequestMethod("GET")
      headers.foreach { case (k, v) => conn.setRequestProperty(k, v) }
      val status = conn.getResponseCode
      val stream = Option(if (status < 400) conn.getInputStream else conn.getErrorStream)
      val content = stream.map { in =>
        try Source.fromInputStream(in, StandardCharsets.UTF_8.name).mkString finally in.close()
      }.getOrElse("")
      HttpResponse(status, content)
    } finally {
      conn.disconnect()
    }
  }
}
