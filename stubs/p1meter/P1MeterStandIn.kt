// Stand-in for a P1 meter on the LAN (a device): an HTTP server on port 80 that answers the routes of the
// JSON file given as its argument, and asks for Basic or Digest credentials on the routes listed as protected:
// {"routes": {"/info": {...}, ...}, "protectedRoutes": {"/sensor/Power%20Consumed?detail=all": {...}},
//  "auth": {"scheme": "Digest"|"Basic", "algorithm": "MD5"|"MD5-sess"|"SHA-256"|"SHA-256-sess", "username": "…", "password": "…"},
//  "mdnsName": "p1dongle-…"}
// With mdnsName it also answers mDNS queries for _http._tcp.local. as that service on port 80.
// Route keys are request targets as sent (path and query). Run it in the meter's network namespace (README).
package p1meter

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections
import lan.MdnsResponder

class P1MeterStandIn(config: JSONObject) {
  private val routes = config.getJSONObject("routes") ?: JSONObject()
  private val protectedRoutes = config.getJSONObject("protectedRoutes") ?: JSONObject()
  private val auth = config.getJSONObject("auth") ?: JSONObject()
  private val nonces = Collections.synchronizedSet(HashSet<String>())
  private val realm = "p1meter"

  fun handle(exchange: HttpExchange) {
    val target = exchange.requestURI.rawPath + (exchange.requestURI.rawQuery?.let { "?$it" } ?: "")
    val open = routes[target]
    val guarded = protectedRoutes[target]
    when {
      exchange.requestMethod != "GET" -> answer(exchange, 405, null)
      open != null -> answer(exchange, 200, JSON.toJSONString(open))
      guarded == null -> answer(exchange, 404, null)
      authorized(exchange.requestHeaders.getFirst("Authorization"), target) -> answer(exchange, 200, JSON.toJSONString(guarded))
      else -> {
        exchange.responseHeaders.add("WWW-Authenticate", challenge())
        answer(exchange, 401, null)
      }
    }
  }

  private fun challenge(): String {
    if (auth.getString("scheme") == "Basic") return "Basic realm=\"$realm\""
    val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    nonces += nonce
    return "Digest realm=\"$realm\", qop=\"auth\", algorithm=${auth.getString("algorithm") ?: "MD5"}, nonce=\"$nonce\""
  }

  private fun authorized(header: String?, target: String): Boolean {
    val user = auth.getString("username") ?: return false
    val password = auth.getString("password") ?: ""
    if (header == null) return false
    if (auth.getString("scheme") == "Basic") {
      return header == "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray())
    }
    if (!header.startsWith("Digest ")) return false
    val p = Regex("([a-z]+)=(?:\"([^\"]*)\"|([^,\\s]+))").findAll(header.substring(7))
      .associate { it.groupValues[1] to it.groupValues[2].ifEmpty { it.groupValues[3] } }
    val algorithm = auth.getString("algorithm") ?: "MD5"
    val hash = if (algorithm.startsWith("SHA-256")) "SHA-256" else "MD5"
    fun h(s: String) = MessageDigest.getInstance(hash).digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    val nonce = p["nonce"] ?: return false
    if (nonce !in nonces || p["username"] != user || p["uri"] != target) return false
    var ha1 = h("$user:$realm:$password")
    if (algorithm.endsWith("-sess")) ha1 = h("$ha1:$nonce:${p["cnonce"]}")
    val expected = h("$ha1:$nonce:${p["nc"]}:${p["cnonce"]}:${p["qop"]}:${h("GET:$target")}")
    return p["response"] == expected
  }

  private fun answer(exchange: HttpExchange, status: Int, body: String?) {
    val bytes = body?.toByteArray() ?: ByteArray(0)
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  companion object {
    /** Arguments: the meter's JSON file, then optionally the port (80). */
    @JvmStatic
    fun main(args: Array<String>) {
      val config = JSON.parseObject(File(args[0]).readText())
      val meter = P1MeterStandIn(config)
      val server = HttpServer.create(InetSocketAddress(args.getOrNull(1)?.toInt() ?: 80), 16)
      server.createContext("/") { exchange -> exchange.use { meter.handle(it) } }
      server.start()
      config.getString("mdnsName")?.let { name ->
        Thread { MdnsResponder.announce(name, "_http._tcp", 80) }.apply { isDaemon = true }.start()
      }
      println("meter ready")
    }
  }
}
