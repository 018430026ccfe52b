/*
 * Exposes P1 meter reads over HTTP, network discovery, Bluetooth scanning and Wi-Fi setup to
 * JavaScript as an Expo module. The pending-read map, the discovery and Bluetooth helpers and the
 * destroyed flag are only touched inside main-looper handler posts. Blocking HTTP work runs on a
 * pool of eight threads and posts its outcome back. Each read settles exactly once, through
 * whichever of result, failure, timeout or cancellation reaches finish first.
 */
package eu.galtenia.devices

import android.content.Context
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.Executors

class VDBP1Module : Module() {
  private val handler = Handler(Looper.getMainLooper())
  private val workers = Executors.newFixedThreadPool(8)
  /**
   * In-flight reads, each with the timeout that must be removed when it settles; read caps this at
   * 16 entries.
   */
  private val reads = mutableMapOf<P1Http.Request, Read>()
  private var discovery: P1Discovery? = null
  private var bluetooth: P1Bluetooth? = null
  private var destroyed = false

  private data class Read(val promise: Promise, val timeout: Runnable)

  private fun context(): Context = appContext.reactContext ?: throw IllegalStateException("P1_CANCELLED")

  private fun read(host: String, path: String, username: String, password: String, sensor: Boolean, promise: Promise) {
    handler.post {
      if (destroyed) return@post promise.reject("P1_CANCELLED", "P1_CANCELLED", null)
      try { P1Http.validate(host, path, username, password, sensor) } catch (error: P1Http.Failure) {
        return@post promise.reject(error.code, error.code, null)
      }
      // A seventeenth concurrent read is rejected at once instead of being queued.
      if (reads.size >= 16) return@post promise.reject("P1_BUSY", "P1_BUSY", null)
      val request = P1Http.Request()
      // Rejects the read if the worker has not finished in time
      val timeout = Runnable { finish(request, null, "P1_TIMEOUT") }
      reads[request] = Read(promise, timeout)
      // The timeout is registered before the worker starts, so finish always finds it to remove.
      handler.postDelayed(timeout, 12_000L)
      workers.execute {
        val result = try { request.execute(host, path, username, password, sensor) } catch (error: Exception) {
          val code = if (error is P1Http.Failure) error.code else "P1_NETWORK"
          handler.post { finish(request, null, code) }
          return@execute
        }
        handler.post { finish(request, result, null) }
      }
    }
  }

  private fun finish(request: P1Http.Request, text: String?, error: String?) {
    // A missing entry means the read was already settled; a worker result arriving after the
    // timeout fired is therefore dropped.
    val read = reads.remove(request) ?: return
    handler.removeCallbacks(read.timeout)
    // The request is cancelled on every path, including after a normal result.
    request.cancel()
    if (error != null) read.promise.reject(error, error, null) else read.promise.resolve(text)
  }

  private fun cancel() {
    discovery?.cancel()
    bluetooth?.cancel()
    // Keys are copied first because finish removes entries from the map during the loop.
    reads.keys.toList().forEach { finish(it, null, "P1_CANCELLED") }
  }

  override fun definition() = ModuleDefinition {
    Name("VDBP1Native")
    AsyncFunction("currentWifi") { ->
      P1CurrentWifi.read(context())
    }
    AsyncFunction("read") { host: String, path: String, promise: Promise ->
      read(host, path, "", "", false, promise)
    }
    AsyncFunction("readSensor") { host: String, path: String, username: String, password: String, promise: Promise ->
      read(host, path, username, password, true, promise)
    }
    AsyncFunction("discover") { promise: Promise ->
      handler.post {
        val context = appContext.reactContext ?: return@post promise.reject("P1_CANCELLED", "P1_CANCELLED", null)
        // One discovery helper is created lazily and reused by later calls.
        val active = discovery ?: P1Discovery(context, handler).also { discovery = it }
        active.start(promise)
      }
    }
    AsyncFunction("scanBluetooth") { promise: Promise ->
      handler.post {
        val context = appContext.reactContext ?: return@post promise.reject("P1_CANCELLED", "P1_CANCELLED", null)
        val active = bluetooth ?: P1Bluetooth(context, handler).also { bluetooth = it }
        active.scan(promise)
      }
    }
    AsyncFunction("configureWifi") { id: String, ssid: String, password: String, promise: Promise ->
      handler.post {
        // This only works after scanBluetooth has created the Bluetooth helper.
        val active = bluetooth ?: return@post promise.reject("P1_BLUETOOTH", "P1_BLUETOOTH", null)
        active.configure(id, ssid, password, promise)
      }
    }
    AsyncFunction("cancel") { promise: Promise ->
      handler.post { cancel(); promise.resolve(null) }
    }
    OnActivityEntersBackground {
      handler.post { cancel() }
    }
    OnDestroy {
      // Setting destroyed before cancelling makes reads queued behind this post reject as
      // cancelled.
      handler.post { destroyed = true; cancel(); workers.shutdownNow() }
    }
  }
}
