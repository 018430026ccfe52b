/*
 * Finds P1 meters on the local network by running a DNS-SD browse for HTTP services alongside a
 * P1LanDiscovery subnet scan, then settles one promise with the merged rows. All state is changed
 * on the handler's thread, because NSD and scanner callbacks post their work there. Each run
 * captures the current generation, and finish bumps it, so callbacks from an ended run see a
 * mismatch and do nothing. The promise resolves once both the mDNS side and the LAN side are done,
 * or when the 35-second timeout fires. It is rejected when cancel is called.
 */
package eu.galtenia.devices

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Handler
import expo.modules.kotlin.Promise
import java.util.ArrayDeque

internal class P1Discovery(
  private val context: Context,
  private val handler: Handler,
) {
  private val manager = context
    .getSystemService(Context.NSD_SERVICE) as NsdManager
  /**
   * Incremented by start and by finish; a captured copy tells a late callback whether its run is
   * still current.
   */
  private var generation = 0
  /**
   * Non-null only while a run is active, so a second start is rejected with P1_BUSY.
   */
  private var pending: Promise? = null
  private var listener: NsdManager.DiscoveryListener? = null
  /**
   * True while one resolveService call is in flight, so queued services are resolved one at a
   * time.
   */
  private var resolving = false
  private var count = 0
  private var mdnsDone = false
  private var lanDone = false
  /**
   * Keyed by host, so a meter found by both mDNS and the LAN scan yields one row; insertion order
   * is the result order.
   */
  private val rows = linkedMapOf<String, Map<String, String>>()
  private val queue = ArrayDeque<NsdServiceInfo>()
  private var lan: P1LanDiscovery? = null
  private val timeout = Runnable { finish(null) }
  private val mdnsTimeout = Runnable { endMDNS() }
  /**
   * Stops the browse and marks the mDNS side done; the promise settles here only if the LAN side
   * has already finished.
   */
  private fun endMDNS() {
    listener?.let {
      try { manager.stopServiceDiscovery(it) } catch (_: Exception) {}
    }
    listener = null
    mdnsDone = true
    if (lanDone) finish(null)
  }

  fun start(promise: Promise) {
    if (pending != null) {
      promise.reject("P1_BUSY", "P1_BUSY", null)
      return
    }

    pending = promise
    rows.clear()
    queue.clear()
    resolving = false
    count = 0
    lanDone = false
    mdnsDone = false
    val gen = ++generation
    val scanner = P1LanDiscovery(context, handler)
    // LAN rows are added only while the shared map holds fewer than 8 rows, so a ninth LAN hit is
    // dropped; mDNS resolutions are not bound by that limit.
    scanner.start(
      found = { row -> if (gen == generation && pending != null && rows.size < 8) rows[row.getValue("host")] = row },
      done = { if (gen == generation && pending != null) { lanDone = true; if (mdnsDone) finish(null) } },
    )
    lan = scanner
    val discovery = object : NsdManager.DiscoveryListener {
      override fun onStartDiscoveryFailed(type: String, error: Int) {
        // A failed browse just ends the mDNS side, so the LAN scan alone can still complete the
        // run.
        handler.post { if (gen == generation) endMDNS() }
      }
      override fun onStopDiscoveryFailed(type: String, error: Int) = Unit
      override fun onDiscoveryStarted(type: String) = Unit
      override fun onDiscoveryStopped(type: String) = Unit
      override fun onServiceLost(info: NsdServiceInfo) = Unit
      override fun onServiceFound(info: NsdServiceInfo) {
        handler.post {
          if (gen != generation || pending == null || count >= 32) return@post
          val name = info.serviceName.lowercase()
          // The lowercased name is matched by prefix, e.g. "SlimmeLezer-ab12" becomes
          // "slimmelezer-ab12" and is kept.
          val relevant = listOf(
            "smartbridge",
            "sbwf",
            "p1-",
            "p1dong",
            "dsmr",
            "ultra",
            "slimmelezer",
          ).any(name::startsWith)
          if (!relevant) return@post
          count += 1
          queue.add(info)
          resolve(gen)
        }
      }
    }

    listener = discovery
    // mDNS browsing gets 7 s, while the whole run, including the LAN scan, is cut off at 35 s.
    handler.postDelayed(mdnsTimeout, 7_000)
    handler.postDelayed(timeout, 35_000)

    try {
      manager.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD, discovery)
    } catch (_: Exception) {
      endMDNS()
    }
  }

  /**
   * Takes the head of the queue only when no resolve is pending; every outcome clears the flag and
   * calls back here, which drains the queue in order.
   */
  private fun resolve(gen: Int) {
    if (gen != generation || pending == null || resolving || queue.isEmpty()) return
    resolving = true
    val info = queue.removeFirst()
    try {
      manager.resolveService(
        info,
        object : NsdManager.ResolveListener {
          override fun onResolveFailed(info: NsdServiceInfo, error: Int) {
            handler.post {
              if (gen != generation) return@post
              resolving = false
              resolve(gen)
            }
          }
          override fun onServiceResolved(info: NsdServiceInfo) {
            handler.post {
              if (gen != generation || pending == null) return@post
              // From API 34 all resolved addresses are available; older versions expose a single
              // host.
              val addresses = if (Build.VERSION.SDK_INT >= 34) info.hostAddresses else listOfNotNull(info.host)
              val host = addresses.mapNotNull { it.hostAddress }.firstOrNull(P1Http::isPrivate)
              // Only port-80 services with a private address become rows; the name is cut to 60
              // characters.
              if (info.port == 80 && host != null && P1Http.isPrivate(host)) {
                rows[host] = mapOf("host" to host, "name" to info.serviceName.take(60))
              }
              resolving = false
              resolve(gen)
            }
          }
        },
      )
    } catch (_: Exception) {
      resolving = false
      resolve(gen)
    }
  }

  fun cancel() {
    finish("P1_CANCELLED")
  }

  /**
   * Bumping generation first makes already-posted callbacks ignore this run; with no pending
   * promise, only the cleanup happens.
   */
  private fun finish(error: String?) {
    generation += 1
    handler.removeCallbacks(timeout)
    handler.removeCallbacks(mdnsTimeout)
    lan?.cancel()
    lan = null
    listener?.let {
      try { manager.stopServiceDiscovery(it) } catch (_: Exception) {}
    }
    listener = null
    queue.clear()
    resolving = false
    val promise = pending
    pending = null

    if (error != null) {
      promise?.reject(error, error, null)
    } else {
      promise?.resolve(rows.values.toList())
    }

    rows.clear()
  }
}
