/*
 * Browses the local network for _vdbagent._udp services and settles one promise with the IPv4
 * addresses of agents it resolved, or rejects it with an error code. start opens a run, found
 * services are queued and resolved one at a time by resolveNext, and finish closes the run on
 * timeout, failure or cancel. NSD callbacks are reposted to the handler before touching state, and
 * a generation counter turns callbacks from closed runs into no-ops.
 */
package eu.galtenia.yourbrume

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import expo.modules.kotlin.Promise
import java.net.Inet4Address
import java.util.ArrayDeque

class YourAgentDiscovery(context: Context, private val handler: Handler) {
    private val manager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    /**
     * Linked sets keep discovery order and drop duplicates; seen holds service names, addresses
     * holds resolved IPv4 strings.
     */
    private val addresses = linkedSetOf<String>()
    private val seen = linkedSetOf<String>()
    private val queue = ArrayDeque<NsdServiceInfo>()
    /**
     * Non-null only while a run is open; a second start is rejected until finish clears it.
     */
    private var pending: Promise? = null
    private var browser: NsdManager.DiscoveryListener? = null
    /**
     * True while one resolveService call is outstanding, so resolves never overlap.
     */
    private var resolving = false
    // Bumped on every start and finish so callbacks from an earlier run are ignored.
    private var generation = 0
    /**
     * After 6 seconds the run resolves with the addresses collected so far, not an error.
     */
    private val timeout = Runnable { finish(null) }

    fun start(promise: Promise) {
        if (pending != null) {
            promise.reject("DISCOVERY_BUSY", "DISCOVERY_BUSY", null)
            return
        }
        pending = promise
        addresses.clear()
        seen.clear()
        queue.clear()
        val active = ++generation
        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(type: String, code: Int) {
                handler.post { if (active == generation) finish("DISCOVERY_FAILED") }
            }
            override fun onStopDiscoveryFailed(type: String, code: Int) {}
            override fun onDiscoveryStarted(type: String) {}
            override fun onDiscoveryStopped(type: String) {}
            override fun onServiceLost(service: NsdServiceInfo) {}
            override fun onServiceFound(service: NsdServiceInfo) {
                handler.post {
                    // At most 50 distinct names are accepted per run.
                    if (active != generation || pending == null || seen.size >= 50) return@post
                    // Trimming trailing dots makes "_vdbagent._udp." equal "_vdbagent._udp";
                    // seen.add is false for a repeated name.
                    if (service.serviceType.trimEnd('.') != "_vdbagent._udp" || !seen.add(service.serviceName)) return@post
                    queue.add(service)
                    resolveNext()
                }
            }
        }
        browser = listener
        handler.postDelayed(timeout, 6000L)
        try {
            manager.discoverServices("_vdbagent._udp.", NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (error: SecurityException) {
            finish("DISCOVERY_PERMISSION")
        } catch (_: Exception) {
            finish("DISCOVERY_FAILED")
        }
    }

    // Resolves queued services one at a time; only site-local IPv4 agents on the expected port are kept.
    private fun resolveNext() {
        if (resolving || pending == null || queue.isEmpty()) return
        val service = queue.removeFirst()
        val active = generation
        resolving = true
        val listener = object : NsdManager.ResolveListener {
            override fun onResolveFailed(info: NsdServiceInfo, code: Int) = done(null)
            override fun onServiceResolved(info: NsdServiceInfo) = done(info)
            private fun done(resolved: NsdServiceInfo?) {
                handler.post {
                    resolving = false
                    if (active == generation && pending != null) {
                        val address = resolved?.host
                        if (resolved?.port == 47777 && address is Inet4Address && address.isSiteLocalAddress && !address.isLoopbackAddress) {
                            address.hostAddress?.let { addresses.add(it) }
                        }
                    }
                    // Runs for every result, but returns at once once the run is closed, since
                    // pending is then null.
                    resolveNext()
                }
            }
        }
        try {
            manager.resolveService(service, listener)
        } catch (_: Exception) {
            // A resolve that throws at once is skipped and the next queued service is tried.
            resolving = false
            resolveNext()
        }
    }

    private fun finish(error: String?) {
        val promise = pending ?: return
        pending = null
        // Invalidates outstanding callbacks even if no new start follows.
        generation += 1
        handler.removeCallbacks(timeout)
        // Errors from stopping are swallowed so the promise is still settled.
        browser?.let { try { manager.stopServiceDiscovery(it) } catch (_: Exception) {} }
        browser = null
        queue.clear()
        val found = addresses.toList()
        addresses.clear()
        seen.clear()
        // The error code serves as both reject code and message.
        if (error == null) promise.resolve(found) else promise.reject(error, error, null)
    }

    fun cancel() = finish("DISCOVERY_CANCELLED")
}
