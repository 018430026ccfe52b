package eu.galtenia.devices

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Asks the app's identity backend (setting vdb.identity.url) for an owner's cloud credentials, with
 * the owner's auth token: POST /v1/device-identity {owner, ownerToken?: {uid, password}}. The backend
 * answers the owner's identity, taking the offered one when it has none yet, or 404 when it has none
 * and none was offered. One request at a time; cancel, from another thread, ends it.
 */
class DeviceIdentityRequest {
  @Volatile private var connection: HttpURLConnection? = null
  @Volatile private var cancelled = false

  fun resolve(owner: String, authToken: String?, ownerToken: Pair<String, String>?): Pair<String, String>? {
    val base = System.getProperty("vdb.identity.url", "http://127.0.0.1:8790")
    val open = URL("$base/v1/device-identity").openConnection() as HttpURLConnection
    connection = open
    if (cancelled) throw IllegalStateException("DEVICES_CANCELLED")
    try {
      open.connectTimeout = 8_000
      open.readTimeout = 15_000
      open.requestMethod = "POST"
      open.doOutput = true
      open.setRequestProperty("Content-Type", "application/json")
      if (!authToken.isNullOrEmpty()) open.setRequestProperty("Authorization", "Bearer $authToken")
      val body = JSONObject().apply {
        put("owner", owner)
        if (ownerToken != null) put("ownerToken", mapOf("uid" to ownerToken.first, "password" to ownerToken.second))
      }
      open.outputStream.use { it.write(body.toJSONString().toByteArray()) }
      when (open.responseCode) {
        200 -> {
          val identity = JSON.parseObject(open.inputStream.use { String(it.readBytes()) })
          val uid = identity.getString("uid")
          val password = identity.getString("password")
          if (uid.isNullOrEmpty() || password.isNullOrEmpty()) throw IllegalStateException("DEVICES_IDENTITY")
          return uid to password
        }
        404 -> return null
        else -> throw IllegalStateException("DEVICES_IDENTITY")
      }
    } finally {
      open.disconnect()
      connection = null
    }
  }

  fun cancel() {
    cancelled = true
    connection?.disconnect()
  }
}
