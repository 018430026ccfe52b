/*
 * Probes hosts on the device's private IPv4 Wi-Fi or Ethernet subnet, excluding VPNs, with an HTTP
 * /info request run on a 16-thread pool. Live requests are kept in connections so cancel can abort
 * them, and the stopped flag blocks new probes and later callbacks. found and done are posted to
 * the handler. done fires once: either right away when there is no usable network or host, or when
 * the last probe finishes.
 */
package eu.galtenia.devices

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import java.net.Inet4Address
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class P1LanDiscovery(
  private val context: Context,
  private val handler: Handler,
) {
  private val stopped = AtomicBoolean(false)
  private val pool = Executors.newFixedThreadPool(16)
  /**
   * Adding a request happens under the same lock as cancel, after re-checking stopped, so a
   * request made after cancel is closed rather than left running.
   */
  private val connections = Collections.synchronizedSet(mutableSetOf<P1Http.Request>())

  fun cancel() {
    stopped.set(true)
    synchronized(connections) {
      connections.toList().forEach(P1Http.Request::cancel)
      connections.clear()
    }
    pool.shutdownNow()
  }

  fun start(found: (Map<String, String>) -> Unit, done: () -> Unit) {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = manager.allNetworks.firstOrNull { candidate ->
      manager.getNetworkCapabilities(candidate)?.let {
        !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
          (it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
      } == true
    }

    val address = network
      ?.let(manager::getLinkProperties)
      ?.linkAddresses
      ?.firstOrNull { item ->
        val host = item.address as? Inet4Address ?: return@firstOrNull false
        // Takes the first private IPv4 address whose prefix is between 8 and 30 bits.
        P1Http.isPrivate(host.hostAddress ?: "") && item.prefixLength in 8..30
      }
    if (network == null || address == null) {
      pool.shutdown()
      done()
      return
    }

    val address32 = address.address.address.fold(0L) { result, byte ->
      (result shl 8) or (byte.toLong() and 0xff)
    }
    // Scan at most a /24: every host address of the subnet except network, broadcast and our own
    val shift = 32 - address.prefixLength.coerceAtLeast(24)
    val first = ((address32 and (-1L shl shift)) and 0xffff_ffffL) + 1
    val hosts = (first until (first + (1L shl shift) - 2)).filter { it != address32 }
    // Counts unfinished probes; the probe that brings it to zero shuts the pool down and reports
    // done.
    val remaining = AtomicInteger(hosts.size)
    if (hosts.isEmpty()) {
      pool.shutdown()
      done()
      return
    }

    hosts.forEach { value ->
      pool.execute {
        try {
          // Skips the probe once stopped, or when the network no longer carries the scanned
          // address.
          if (stopped.get() || manager.getLinkProperties(network)?.linkAddresses?.contains(address) != true) return@execute
          val host = listOf(24, 16, 8, 0).joinToString(".") { ((value shr it) and 0xff).toString() }
          // Built on the network's socket factory, so the probe goes out over that network.
          val request = P1Http.Request(network.socketFactory, 1500)
          synchronized(connections) {
            if (stopped.get()) {
              request.cancel()
              return@execute
            }
            connections.add(request)
          }
          try {
            val info = JSONObject(request.execute(host, "/info", "", "", false))
            val serial = info.optString("id")
            val model = info.optString("model")
            // Only a JSON reply with the expected manufacturer, a model of SBWF plus four digits,
            // and an id of 16 hex digits or four colon-separated hex groups counts as a match;
            // parse errors land in the empty catch.
            if (!info.optString("mf").equals("NET2GRID", true) ||
              !Regex("SBWF[0-9]{4}").matches(model) ||
              !Regex("(?:[a-fA-F0-9]{16}|[a-fA-F0-9]{4}(?::[a-fA-F0-9]{4}){3})").matches(serial)
            ) return@execute
            val name =
              "${if (model == "SBWF3102") "Pure Energie Meter" else "NET2GRID P1-meter"} · ${serial.takeLast(4)}"
            handler.post { if (!stopped.get()) found(mapOf("host" to host, "name" to name)) }
          } finally {
            connections.remove(request)
            request.cancel()
          }
        } catch (_: Exception) {
        } finally {
          // Runs for every probe, skipped ones included, so the count reaches zero exactly once.
          if (remaining.decrementAndGet() == 0) {
            pool.shutdown()
            handler.post { if (!stopped.get()) done() }
          }
        }
      }
    }
  }
}
