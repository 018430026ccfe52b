// Stand-in for the app's identity backend (a server): on 127.0.0.1, it keeps each owner's cloud identity, from the
// JSON file the user gives (README): {"owners": {"<owner>": {"authToken": "…", "identity": {"uid": "…", "password": "…"}}}}.
// POST /v1/device-identity {owner, ownerToken?: {uid, password}} with "Authorization: Bearer <authToken>" answers
// the owner's identity; an owner without one takes the offered ownerToken, or gets 404 when none is offered.
// A wrong or missing token gets 401.
package identity

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class IdentityStandIn(file: File) {
  private val owners: JSONObject = JSON.parseObject(file.readText()).getJSONObject("owners") ?: JSONObject()

  @Synchronized
  fun handle(exchange: HttpExchange) {
    val request = runCatching { JSON.parseObject(String(exchange.requestBody.readBytes())) }.getOrNull()
    val owner = request?.getString("owner")?.let { owners.getJSONObject(it) }
    when {
      exchange.requestMethod != "POST" || exchange.requestURI.path != "/v1/device-identity" -> answer(exchange, 404, null)
      owner == null || exchange.requestHeaders.getFirst("Authorization") != "Bearer ${owner.getString("authToken")}" -> answer(exchange, 401, null)
      owner.getJSONObject("identity") != null -> answer(exchange, 200, owner.getJSONObject("identity").toJSONString())
      request.getJSONObject("ownerToken") != null -> {
        owner["identity"] = request.getJSONObject("ownerToken")
        answer(exchange, 200, owner.getJSONObject("identity").toJSONString())
      }
      else -> answer(exchange, 404, null)
    }
  }

  private fun answer(exchange: HttpExchange, status: Int, body: String?) {
    val bytes = body?.toByteArray() ?: ByteArray(0)
    exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  companion object {
    /** Serves the owners of [file] on 127.0.0.1:[port] (0: any free port). */
    fun start(file: File, port: Int): HttpServer {
      val backend = IdentityStandIn(file)
      val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 8)
      server.createContext("/") { exchange -> exchange.use { backend.handle(it) } }
      server.start()
      return server
    }

    /** Arguments: the owners' JSON file, then optionally the port (8790). */
    @JvmStatic
    fun main(args: Array<String>) {
      val server = start(File(args[0]), args.getOrNull(1)?.toInt() ?: 8790)
      println("identity ready http://127.0.0.1:${server.address.port}")
    }
  }
}
