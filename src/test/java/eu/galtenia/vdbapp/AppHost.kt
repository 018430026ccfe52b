package eu.galtenia.vdbapp

import android.app.Application
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.JsConsole
import expo.modules.kotlin.modules.Module
import java.io.File
import java.io.PrintStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import javax.net.SocketFactory
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * The host half of the start: what React Native does once Robolectric has created the application
 * from the manifest. The user grants the permissions that the manifest asks for, the modules are
 * created, and the main looper's clock follows real time.
 */
class AppHost(out: PrintStream) {
  val application: Application = RuntimeEnvironment.getApplication()
  val console: JsConsole
  private var last = System.nanoTime()

  init {
    // Robolectric reads no permissions from a manifest without a resource APK: take them from the file.
    val requested = Regex("uses-permission android:name=\"([^\"]+)\"").findAll(File(MANIFEST).readText()).map { it.groupValues[1] }
    shadowOf(application).grantPermissions(*requested.toList().toTypedArray())
    mirrorNetworks()
    lateinit var sink: JsConsole
    val modules: List<Module> = MainApplication.modules.map { create ->
      create().apply { appContext = AppContext(application) { module, name, body -> sink.event(module, name, body) } }
    }
    sink = JsConsole(modules, out)
    console = sink
    modules.forEach { it.definition.created() }
  }

  /**
   * The phone's only network is the interface that the setting vdb.network.interface names (the meter
   * namespace's link, stubs/p1meter/netns.sh), as an Ethernet network; no other network of this machine is.
   */
  private fun mirrorNetworks() {
    val connectivity = shadowOf(application.getSystemService(ConnectivityManager::class.java))
    connectivity.clearAllNetworks()
    val face = NetworkInterface.getByName(System.getProperty("vdb.network.interface", "vdbmeter0"))
    if (face != null && face.isUp) {
      val private = face.interfaceAddresses.filter { it.address is Inet4Address && it.address.isSiteLocalAddress }
      val network = ShadowNetwork.newInstance(100)
      shadowOf(network).setSocketFactory(SocketFactory.getDefault())
      connectivity.addNetwork(network, ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED))
      connectivity.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
      })
      connectivity.setLinkProperties(network, LinkProperties().apply {
        interfaceName = face.name
        private.forEach { addLinkAddress(LinkAddress(it.address, it.networkPrefixLength.toInt())) }
      })
    }
  }

  /** Runs what the main looper has due, advancing its clock by the real time since the last pump. */
  fun pump() {
    val now = System.nanoTime()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
    last = now
  }

  /** Pumps until every call has settled, or [millis] have passed. */
  fun settle(millis: Long = 20_000) {
    val end = System.currentTimeMillis() + millis
    do { pump(); Thread.sleep(5) } while (console.pending.get() > 0 && System.currentTimeMillis() < end)
  }

  private companion object {
    const val MANIFEST = "src/main/AndroidManifest.xml"
  }
}

/** The app booted with the console's output kept, for tests that make calls the way the console does. */
class ConsoleProbe {
  private val out = java.io.ByteArrayOutputStream()
  val host = AppHost(PrintStream(out, true))
  val lines: List<String> get() = out.toString().trim().lines()

  /** Runs one console line until it settles, and returns what was printed last. */
  fun call(line: String): String {
    host.console.line(line)
    host.settle()
    return lines.last()
  }

  /** Waits for the first line that starts with [prefix], pumping the main looper. */
  fun awaitLine(prefix: String): String {
    repeat(400) {
      lines.firstOrNull { it.startsWith(prefix) }?.let { return it }
      host.pump()
      Thread.sleep(5)
    }
    throw AssertionError("no line $prefix in $lines")
  }
}
