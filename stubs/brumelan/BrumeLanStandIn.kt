// Stand-ins for the two Brume servers on the phone's LAN, started from the JSON file given as the argument:
// {"agent": {"name": "brume-agent-1", "accessId": "…", "sharedSecret": "<base64url>", "files": {"/route": "text"}},
//  "hub": {"keystore": "hub.p12", "password": "…", "token": "<64 hex>", "documents": {"/v1/mobile/energy": {…}}}}
// The agent: HTTP on port 47777, announced over mDNS as _vdbagent._udp, checking each call's signature
// (HMAC-SHA256 with the shared secret over "METHOD\nroute\ntimestamp\nSHA-256 of the body", as AgentFileRequest
// signs it); a GET answers the file kept under the route, a POST keeps the body there.
// The hub: HTTPS on ports 47832 and 47834 with the key of the PKCS12 keystore (its SPKI SHA-256 is the pin,
// printed at start); with a token it asks for "Authorization: Bearer <token>"; a GET of a /v1/mobile/ path
// answers the JSON document kept there, a POST keeps the body's. Run it in the meter's network namespace (README).
package brumelan

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.abs
import lan.MdnsResponder

private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

private fun target(exchange: HttpExchange) = exchange.requestURI.rawPath + (exchange.requestURI.rawQuery?.let { "?$it" } ?: "")

private fun answer(exchange: HttpExchange, status: Int, body: String?) {
  val bytes = body?.toByteArray() ?: ByteArray(0)
  exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
  exchange.responseBody.use { it.write(bytes) }
}

class BrumeAgent(config: JSONObject) {
  private val accessId = config.getString("accessId")
  private val secret = Base64.getUrlDecoder().decode(config.getString("sharedSecret"))
  private val files = ConcurrentHashMap<String, String>((config.getJSONObject("files") ?: JSONObject()).mapValues { it.value.toString() })

  fun handle(exchange: HttpExchange) {
    val route = target(exchange)
    val body = exchange.requestBody.readBytes()
    val headers = exchange.requestHeaders
    val timestamp = headers.getFirst("X-Brume-Timestamp")?.toLongOrNull()
    val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
    val expected = hex(mac.doFinal("${exchange.requestMethod}\n$route\n$timestamp\n${hex(MessageDigest.getInstance("SHA-256").digest(body))}".toByteArray()))
    val signed = headers.getFirst("X-Brume-Access-Id") == accessId && timestamp != null &&
      abs(System.currentTimeMillis() / 1000 - timestamp) <= 300 && headers.getFirst("X-Brume-Signature") == expected
    when {
      !signed -> answer(exchange, 401, null)
      exchange.requestMethod == "GET" -> files[route]?.let { answer(exchange, 200, it) } ?: answer(exchange, 404, null)
      exchange.requestMethod == "POST" -> {
        files[route] = String(body)
        answer(exchange, 200, JSON.toJSONString(mapOf("route" to route, "bytes" to body.size, "sha256" to hex(MessageDigest.getInstance("SHA-256").digest(body)))))
      }
      else -> answer(exchange, 405, null)
    }
  }
}

class BrumeHub(config: JSONObject) {
  private val token = config.getString("token")
  private val documents = ConcurrentHashMap<String, Any>(config.getJSONObject("documents") ?: JSONObject())
  val keys: KeyStore = KeyStore.getInstance("PKCS12").apply {
    File(config.getString("keystore")).inputStream().use { load(it, config.getString("password").toCharArray()) }
  }
  val pin = hex(MessageDigest.getInstance("SHA-256").digest(keys.getCertificate(keys.aliases().nextElement()).publicKey.encoded))

  fun handle(exchange: HttpExchange) {
    val path = target(exchange)
    when {
      token != null && exchange.requestHeaders.getFirst("Authorization") != "Bearer $token" -> answer(exchange, 401, null)
      !path.startsWith("/v1/mobile/") -> answer(exchange, 404, null)
      exchange.requestMethod == "GET" -> documents[path]?.let { answer(exchange, 200, JSON.toJSONString(it)) } ?: answer(exchange, 404, null)
      exchange.requestMethod == "POST" -> {
        val document = runCatching { JSON.parse(String(exchange.requestBody.readBytes())) }.getOrNull()
        if (document == null) return answer(exchange, 400, null)
        documents[path] = document
        answer(exchange, 200, JSON.toJSONString(mapOf("stored" to path)))
      }
      else -> answer(exchange, 405, null)
    }
  }
}

object BrumeLanStandIn {
  @JvmStatic
  fun main(args: Array<String>) {
    val config = JSON.parseObject(File(args[0]).readText())
    config.getJSONObject("agent")?.let { settings ->
      val agent = BrumeAgent(settings)
      val server = HttpServer.create(InetSocketAddress(47777), 16)
      server.createContext("/") { exchange -> exchange.use { agent.handle(it) } }
      server.start()
      Thread { MdnsResponder.announce(settings.getString("name"), "_vdbagent._udp", 47777) }.apply { isDaemon = true }.start()
    }
    config.getJSONObject("hub")?.let { settings ->
      val hub = BrumeHub(settings)
      val tls = SSLContext.getInstance("TLS")
      tls.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
        init(hub.keys, settings.getString("password").toCharArray())
      }.keyManagers, null, null)
      for (port in listOf(47832, 47834)) {
        val server = HttpsServer.create(InetSocketAddress(port), 16)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange -> exchange.use { hub.handle(it) } }
        server.start()
      }
      println("hub pin ${hub.pin}")
    }
    println("lan ready")
  }
}
