/*
 * Bridges a React Native app to Android Bluetooth scanning, agent discovery and local HTTPS calls
 * through an Expo module. Scan state (scanner, callback, pending promise and collected rows) lives
 * in fields that the module changes inside blocks posted to one main-thread handler, and finish is
 * the one teardown that stops the scan, clears that state and settles the pending promise. Agent
 * discovery is delegated to a lazily created YourAgentDiscovery that is reused across calls. The
 * request function checks every argument, then talks HTTPS to a private IPv4 address and accepts
 * only a server whose public key hash equals the given pin.
 */
package eu.galtenia.yourbrume

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.ByteArrayOutputStream
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

class YourBrumeModule : Module() {
  /**
   * Bound to the main looper so scan starts, timeouts and cancellations posted here run one after
   * another on one thread.
   */
  internal val handler = Handler(Looper.getMainLooper())
  internal val services = listOf("fd50", "a201", "fff6")
  /**
   * Keyed by address hash, so repeat sightings of one advertiser share a single entry. The linked
   * map keeps first-insertion order in the list that finish returns.
   */
  internal val rows = linkedMapOf<String, Map<String, String>>()
  internal var scanner: BluetoothLeScanner? = null
  internal var callback: ScanCallback? = null
  /**
   * Non-null only while a scan awaits its result; finish takes it and sets it back to null.
   */
  internal var promise: Promise? = null
  internal var agentDiscovery: YourAgentDiscovery? = null
  /**
   * One shared instance, so finish can cancel the pending timeout with removeCallbacks.
   */
  internal val timeout = Runnable { finish("completed") }

  /**
   * Returns lowercase hex, two characters per byte, so a SHA-256 result is always 64 characters
   * long. Masking with 255 maps each byte to 0..255, so byte -1 prints as "ff".
   */
  internal fun digest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 255) }

  internal fun adapter(): BluetoothAdapter? {
    // Yields null when there is no React context or the service is not a BluetoothManager, and
    // callers treat null as Bluetooth being off.
    val manager = (appContext.reactContext?.getSystemService(Context.BLUETOOTH_SERVICE)) as? BluetoothManager
    return manager?.adapter
  }

  /** The scan's callback: the helper revision's, which keeps each advertiser's latest service data. */
  internal fun newCallback(): ScanCallback = YourBrumeScanCallback(this)

  /** The module revision's callback: the first sighting of each advertiser, with its RSSI. */
  private fun firstSightingCallback(): ScanCallback = object : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult?) {
      val item = result ?: return
      val hashed = digest(item.device.address.toByteArray())
      val advertisement = item.scanRecord
      var serviceUuid = ""
      advertisement?.serviceUuids?.forEach { uuid ->
        if (serviceUuid.isNotEmpty()) return@forEach
        val fragment = uuid.uuid.toString().lowercase().split('-').getOrNull(1) ?: return@forEach
        if (services.contains(fragment)) serviceUuid = "0000$fragment-0000-1000-8000-00805f9b34fb"
      }
      rows.getOrPut(hashed) {
        mapOf(
          "addressHash" to hashed,
          "name" to (advertisement?.deviceName ?: item.device.name ?: "Brume"),
          "serviceUuid" to serviceUuid,
          "rssi" to item.rssi.toString()
        )
      }
    }

    override fun onScanFailed(errorCode: Int) {
      if (errorCode == 6) return finish("registration_failed")
      if (errorCode == 2) return finish("permission_denied")
      return finish(errorCode.toString())
    }
  }

  /**
   * Can run more than once: after the first call the promise is null, so later calls stop nothing
   * and resolve nothing.
   */
  internal fun finish(status: String) {
    // Runs first so a pending timeout cannot call finish again after a cancel.
    handler.removeCallbacks(timeout)
    // A SecurityException from stopScan is swallowed, so the fields below are still cleared.
    try {
      callback?.let { active -> scanner?.stopScan(active) }
    } catch (ignored: SecurityException) {
    }
    scanner = null
    callback = null
    val completed = promise
    promise = null
    // Only a timed-out scan ("completed") returns its rows. "cancelled" or an error status returns
    // an empty list, and rows are cleared in every case.
    val resolved = if (status == "completed") rows.values.toList() else emptyList()
    rows.clear()
    completed?.resolve(mapOf("status" to status, "advertisements" to resolved))
  }

  /** The module revision's scan: first sightings, with the duration as given and no cap. */
  private fun scanFirstSightings(seconds: Int, promise: Promise) {
    handler.post {
      if (this@YourBrumeModule.promise != null) return@post promise.reject("ERR_SCAN_RUNNING", "A scan is already running.", null)
      val active = adapter()
      if (active == null || !active.isEnabled) return@post promise.resolve(mapOf("status" to "bluetooth_off", "advertisements" to emptyList<Map<String, String>>()))
      scanner = active.bluetoothLeScanner
      if (scanner == null) return@post promise.resolve(mapOf("status" to "bluetooth_off", "advertisements" to emptyList<Map<String, String>>()))
      this@YourBrumeModule.promise = promise
      rows.clear()
      val scanCallback = firstSightingCallback()
      callback = scanCallback
      try {
        val filters = services.map { fragment -> ScanFilter.Builder().setServiceUuid(ParcelUuid(UUID.fromString("0000$fragment-0000-1000-8000-00805f9b34fb"))).build() }
        scanner?.startScan(filters, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback)
        handler.postDelayed(timeout, seconds * 1000L)
      } catch (ignored: SecurityException) {
        finish("permission_denied")
      }
    }
  }

  /** The module revision's PIN: HMAC of the token under the shared secret (the helper revision hashes a 4-digit PIN). */
  private fun deriveMtlsPin(sharedSecret: String, token: String): String {
    val key = SecretKeySpec(android.util.Base64.decode(sharedSecret, android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING), "HmacSHA256")
    val secret = Mac.getInstance("HmacSHA256")
    secret.init(key)
    val repeatedSecret = secret.doFinal("BRUME-APP-MTLS|${android.util.Base64.decode(token, android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING).joinToString("|") { "%02x".format(it.toInt() and 255) }}".toByteArray())
    secret.reset()
    secret.init(key)
    return secret.doFinal(repeatedSecret.joinToString("") { "%02x".format(it.toInt() and 255) }.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 255) }
  }

  override fun definition() = ModuleDefinition {
    Name("YourBrumeNative")
    // Reuses an existing discovery instance, or creates one when a React context exists. Without a
    // context the call rejects and no instance is stored.
    AsyncFunction("discoverAgents") { promise: Promise ->
      handler.post {
        val activeDiscovery = agentDiscovery ?: YourAgentDiscovery(appContext.reactContext ?: return@post promise.reject("ERR_DISCOVERY_UNAVAILABLE", "Agent discovery is unavailable.", null), handler)
        agentDiscovery = activeDiscovery
        activeDiscovery.start(promise)
      }
    }
    AsyncFunction("cancelAgentDiscovery") { promise: Promise ->
      handler.post {
        // Resolves only when cancel returns a non-null value. It rejects when no instance exists
        // or cancel returns null.
        agentDiscovery?.cancel()?.let { promise.resolve(null) }
          ?: promise.reject("ERR_NO_ACTIVE_DISCOVERY", "No active agent discovery.", null)
      }
    }
    // Runs off the handler. A SecurityException while reading the adapter maps to
    // "permission_denied".
    AsyncFunction("prepare") {
      try {
        val active = adapter()
        return@AsyncFunction if (active != null && active.isEnabled) "ready" else "bluetooth_off"
      } catch (ignored: SecurityException) {
        return@AsyncFunction "permission_denied"
      }
    }
    AsyncFunction("scan") { seconds: Int, promise: Promise ->
      handler.post(StartScanRunnable(this@YourBrumeModule, promise, seconds))
      Unit
    }
    AsyncFunction("cancelScan") {
      // Returns true at once, before the posted finish runs. The scan's own promise then resolves
      // with "cancelled" and no advertisements.
      handler.post { finish("cancelled") }
      return@AsyncFunction true
    }
    OnActivityEntersBackground {
      handler.post { finish("cancelled") }
    }
    OnDestroy {
      // Ends any scan first, then cancels agent discovery if an instance exists.
      handler.post {
        finish("cancelled")
        agentDiscovery?.cancel()
      }
    }
    AsyncFunction("newToken") {
      // 32 random bytes give 64 lowercase hex characters, the token format that request accepts.
      val token = ByteArray(32)
      SecureRandom().nextBytes(token)
      token.joinToString("") { "%02x".format(it.toInt() and 255) }
    }
    AsyncFunction("deriveAppPin") { pin: String, saltHex: String ->
      DeriveAppPinInvoker()(arrayOf(pin, saltHex))
    }
    AsyncFunction("agentRequest") { baseUrl: String, route: String, accessId: String, sharedSecret: String, body: String? ->
      agentDiscovery ?: throw IllegalStateException("BRUME_NO_ACTIVE_DISCOVERY")
      SendAgentFileInvoker()(arrayOf(baseUrl, route, accessId, sharedSecret, body))
    }
    AsyncFunction("request") { ip: String, pin: String, path: String, rawToken: String, body: String?, port: Int ->
      val octets = ip.split('.').map { it.toIntOrNull() }
      require(octets.size == 4 && octets.all { it != null && it in 0..255 } && octets.joinToString(".") == ip)
      // Only private IPv4 LAN addresses are accepted.
      require(octets[0] == 10 || (octets[0] == 192 && octets[1] == 168) || (octets[0] == 172 && octets[1]!! in 16..31))
      // Same format as digest output, because the pin is compared as a string with the hash of the
      // server key.
      require(Regex("^[a-f0-9]{64}$").matches(pin))
      require(port == 47832 || port == 47834)
      // An empty token means no Authorization header is sent.
      val token = rawToken.ifEmpty { null }
      require(token == null || Regex("^[a-f0-9]{64}$").matches(token))
      // Exact matching, query strings included, so "/v1/mobile/poll" without "?ready=" is refused.
      require(path in listOf("/v1/mobile/energy", "/v1/mobile/energy/history", "/v1/mobile/energy/discover", "/v1/mobile/energy/link", "/v1/mobile/energy/remove", "/v1/mobile/routines", "/v1/mobile/network", "/v1/mobile/devices", "/v1/mobile/claim", "/v1/mobile/result", "/v1/mobile/poll?ready=1", "/v1/mobile/poll?ready=0"))
      // Limits the encoded body to 16 KiB. A null body counts as zero bytes and is sent as a GET.
      require((body?.toByteArray()?.size ?: 0) <= 16_384)
      // Accepts only a server whose public key hashes to the pinned SHA-256 value.
      val trust = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
          throw CertificateException()
        }

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
          // Hashes only the first certificate's encoded public key and compares it with the pin.
          val leaf = chain?.firstOrNull() ?: throw CertificateException()
          if (digest(leaf.publicKey.encoded) != pin) throw CertificateException()
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
      }
      val context = SSLContext.getInstance("TLS")
      // This trust manager is the only one the context uses, so handshakes succeed only through
      // the pin check.
      context.init(null, arrayOf<TrustManager>(trust), SecureRandom())
      val connection = URL("https://$ip:$port$path").openConnection() as HttpsURLConnection
      connection.sslSocketFactory = context.socketFactory
      // Replaces host name matching with the same key hash comparison. Any exception, such as a
      // missing peer certificate, yields false.
      connection.hostnameVerifier = HostnameVerifier { _, session ->
        try {
          digest(session.peerCertificates[0].publicKey.encoded) == pin
        } catch (ignored: Exception) {
          false
        }
      }
      // A redirect is not followed, so a 3xx reply fails the status check below.
      connection.instanceFollowRedirects = false
      connection.connectTimeout = 8_000
      // A POST to routines waits up to 55 s and a POST to devices up to 15 s. Every other request
      // waits 8 s.
      connection.readTimeout = if (path == "/v1/mobile/routines" && body != null) 55_000 else if (path == "/v1/mobile/devices" && body != null) 15_000 else 8_000
      connection.useCaches = false
      connection.requestMethod = if (body == null) "GET" else "POST"
      connection.setRequestProperty("Content-Type", "application/json")
      if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
      try {
        if (body != null) {
          connection.doOutput = true
          connection.outputStream.use { output -> output.write(body.toByteArray()) }
        }
        // Any non-2xx status throws IllegalStateException with the message BRUME_HTTP_ followed by
        // the code, e.g. BRUME_HTTP_404.
        check(connection.responseCode in 200..299) { "BRUME_HTTP_${connection.responseCode}" }
        // The limit is 256 KiB for the network path and 64 KiB for the others. The check runs
        // before each write, so a 65,536-byte reply passes and one extra byte throws.
        val limit = if (path == "/v1/mobile/network") 262_144 else 65_536
        connection.inputStream.use { input ->
          val count = ByteArrayOutputStream()
          val buffer = ByteArray(4096)
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            check(count.size() + read <= limit)
            count.write(buffer, 0, read)
          }
          // The UTF-8 text of the body becomes the function's result.
          count.toString("UTF-8")
        }
      } finally {
        // In the finally block, so it runs after success, HTTP errors and size failures alike.
        connection.disconnect()
      }
    }
  }
}
