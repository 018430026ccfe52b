package eu.galtenia.yourbrume

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The app's HTTP call to a LAN agent that discoverAgents found: a GET of [route], or a POST of the
 * file's text when there is a body. The call is signed with the access id's shared secret (base64url,
 * as deriveAppPin reads it): HMAC-SHA256 over "METHOD\nroute\ntimestamp\nSHA-256 of the body", in hex.
 */
object AgentFileRequest {
  fun send(baseUrl: String, route: String, accessId: String, sharedSecret: String, body: String?): String {
    val base = URL(baseUrl)
    val octets = base.host.split('.').map { it.toIntOrNull() }
    // Only an agent on a private IPv4 LAN address, on the port agents announce.
    require(base.protocol == "http" && base.port == 47777 && base.path.trimEnd('/').isEmpty())
    require(octets.size == 4 && octets.all { it != null && it in 0..255 } && octets.joinToString(".") == base.host)
    require(octets[0] == 10 || (octets[0] == 192 && octets[1] == 168) || (octets[0] == 172 && octets[1]!! in 16..31))
    require(route.startsWith("/") && !route.contains("..") && accessId.isNotEmpty())
    val bytes = body?.toByteArray() ?: ByteArray(0)
    require(bytes.size <= 1_048_576)
    val method = if (body == null) "GET" else "POST"
    val timestamp = (System.currentTimeMillis() / 1000).toString()
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(Base64.decode(sharedSecret, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), "HmacSHA256"))
    val bodyHash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("", transform = ByteToHex)
    val signature = mac.doFinal("$method\n$route\n$timestamp\n$bodyHash".toByteArray()).joinToString("", transform = ByteToHex)
    val connection = URL("http://${base.host}:47777$route").openConnection() as HttpURLConnection
    connection.instanceFollowRedirects = false
    connection.connectTimeout = 8_000
    connection.readTimeout = 15_000
    connection.useCaches = false
    connection.requestMethod = method
    connection.setRequestProperty("X-Brume-Access-Id", accessId)
    connection.setRequestProperty("X-Brume-Timestamp", timestamp)
    connection.setRequestProperty("X-Brume-Signature", signature)
    try {
      if (body != null) {
        connection.doOutput = true
        connection.setFixedLengthStreamingMode(bytes.size)
        connection.outputStream.use { it.write(bytes) }
      }
      check(connection.responseCode in 200..299) { "BRUME_AGENT_HTTP_${connection.responseCode}" }
      return connection.inputStream.use { input ->
        val count = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          check(count.size() + read <= 1_048_576)
          count.write(buffer, 0, read)
        }
        count.toString("UTF-8")
      }
    } finally {
      connection.disconnect()
    }
  }
}
