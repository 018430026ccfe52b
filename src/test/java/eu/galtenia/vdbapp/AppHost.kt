package eu.galtenia.vdbapp

import android.app.Application
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.nsd.NsdManager
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import com.alibaba.fastjson.JSON
import cloud.Cloud
import com.alibaba.fastjson.JSONObject
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.JsConsole
import expo.modules.kotlin.modules.Module
import java.io.File
import java.io.PrintStream
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.time.Duration
import java.util.Base64
import java.util.concurrent.ConcurrentLinkedQueue
import javax.net.SocketFactory
import p1meter.P1GattMeter
import vendordevice.PairingDevice
import matternode.MatterGattNode
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.PTRRecord
import org.xbill.DNS.Record
import org.xbill.DNS.SRVRecord
import org.xbill.DNS.Section
import org.xbill.DNS.Type

/**
 * The host half of the start: what React Native does once Robolectric has created the application
 * from the manifest. The user grants the permissions that the manifest asks for, the modules are
 * created, and the main looper's clock follows real time.
 */
class AppHost(out: PrintStream) {
  val application: Application = RuntimeEnvironment.getApplication()
  val console: JsConsole
  private var last = System.nanoTime()
  /** The setting vdb.network.interface: the phone's one network, and where its NSD service asks. */
  private val link: NetworkInterface? = NetworkInterface.getByName(System.getProperty("vdb.network.interface", "vdbmeter0"))
  /** The setting vdb.wifi.ssid: that network is a Wi-Fi network of this SSID (unset: Ethernet). */
  private val ssid: String? = System.getProperty("vdb.wifi.ssid")
  private val bluetoothAdapter = application.getSystemService(BluetoothManager::class.java)!!.adapter
  private val advertisers = mutableListOf<ScanResult>()
  private val scansServed = mutableSetOf<ScanCallback>()
  private val nsd = shadowOf(application.getSystemService(NsdManager::class.java))
  private val browsed = mutableSetOf<NsdManager.DiscoveryListener>()
  private val found = ConcurrentLinkedQueue<Pair<NsdManager.DiscoveryListener, NsdServiceInfo>>()
  private val services = mutableMapOf<NsdServiceInfo, NsdServiceInfo>()
  private val resolved = mutableSetOf<NsdManager.ResolveListener>()

  init {
    // Robolectric reads no permissions from a manifest without a resource APK: take them from the file.
    val requested = Regex("uses-permission android:name=\"([^\"]+)\"").findAll(File(MANIFEST).readText()).map { it.groupValues[1] }
    shadowOf(application).grantPermissions(*requested.toList().toTypedArray())
    mirrorNetworks()
    bluetooth()
    // The device cloud's world: the JSON file that the setting vdb.cloud.world names (stubs/cloud/Cloud.kt).
    Cloud.load(System.getProperty("vdb.cloud.world")?.let(::File))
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
   * namespace's link, stubs/p1meter/netns.sh), as an Ethernet network, or as the Wi-Fi network that the
   * setting vdb.wifi.ssid names (Wi-Fi on and connected to it); no other network of this machine is.
   */
  private fun mirrorNetworks() {
    val connectivity = shadowOf(application.getSystemService(ConnectivityManager::class.java))
    connectivity.clearAllNetworks()
    val face = link
    if (face != null && face.isUp) {
      val private = face.interfaceAddresses.filter { it.address is Inet4Address && it.address.isSiteLocalAddress }
      val network = ShadowNetwork.newInstance(100)
      shadowOf(network).setSocketFactory(SocketFactory.getDefault())
      val wifi = ssid != null
      connectivity.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        if (wifi) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED))
      connectivity.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_ETHERNET)
      })
      if (wifi) application.getSystemService(WifiManager::class.java)!!.apply {
        @Suppress("DEPRECATION") isWifiEnabled = true
        shadowOf(this).setConnectionInfo(ShadowWifiInfo.newInstance().also {
          shadowOf(it).setSSID(ssid)
          shadowOf(it).setSupplicantState(SupplicantState.COMPLETED)
        })
      }
      connectivity.setLinkProperties(network, LinkProperties().apply {
        interfaceName = face.name
        private.forEach { addLinkAddress(LinkAddress(it.address, it.networkPrefixLength.toInt())) }
      })
    }
  }

  /**
   * The user's Bluetooth is on, and the BLE advertisers in range are those of the JSON file that the
   * setting vdb.ble.advertisers names: [{"address": "AA:BB:CC:DD:EE:FF", "name": "…", "rssi": -60,
   * "serviceData": {"fd50": "<base64>"}}], the services' 16-bit UUIDs listed in the advert with their data.
   * One with a "gatt" object is a P1 meter that takes GATT connections (stubs/p1meter/P1GattMeter.kt), one with a
   * "pairing" object a vendor device that pairs (stubs/vendordevice/PairingDevice.kt), one with a "matter" object a
   * Matter node whose GATT side gives its identity (stubs/matternode/MatterGattNode.kt).
   */
  private fun bluetooth() {
    shadowOf(bluetoothAdapter).setEnabled(true)
    val file = System.getProperty("vdb.ble.advertisers")?.let(::File)?.takeIf { it.exists() } ?: return
    for (advertiser in JSON.parseArray(file.readText()).filterIsInstance<JSONObject>()) {
      val name = advertiser.getString("name").toByteArray()
      val data = advertiser.getJSONObject("serviceData").orEmpty().mapKeys { (uuid) -> uuid.toInt(16).let { byteArrayOf(it.toByte(), (it shr 8).toByte()) } }
        .mapValues { (_, value) -> Base64.getDecoder().decode(value.toString()) }
      var advert = byteArrayOf((name.size + 1).toByte(), 0x09) + name
      if (data.isNotEmpty()) advert += byteArrayOf((2 * data.size + 1).toByte(), 0x03) + data.keys.reduce(ByteArray::plus)
      for ((uuid, bytes) in data) advert += byteArrayOf((bytes.size + 3).toByte(), 0x16) + uuid + bytes
      val record = ScanRecord.parseFromBytes(advert)
      val device = bluetoothAdapter.getRemoteDevice(advertiser.getString("address"))
      advertiser.getJSONObject("gatt")?.let { gatt ->
        shadowOf(device).setGattConnectionInterceptor { val meter = P1GattMeter(gatt, shadowOf(it).gattCallback); connect(it, meter.service, meter.status, meter) }
      }
      advertiser.getJSONObject("matter")?.let { node ->
        shadowOf(device).setGattConnectionInterceptor { val peer = MatterGattNode(node, shadowOf(it).gattCallback); connect(it, peer.service, peer.identity, peer) }
      }
      advertiser.getJSONObject("pairing")?.let { pairing ->
        shadowOf(device).setGattConnectionInterceptor {
          val paired = PairingDevice(pairing, device.address, advertiser.getString("name"), shadowOf(it).gattCallback)
          connect(it, paired.service, paired.result, paired)
        }
      }
      advertisers += ScanResult(device, record, advertiser.getIntValue("rssi"), System.nanoTime())
    }
  }

  /** A connection to a device reaches its stand-in a moment after the phone asks, as over the air. */
  private fun connect(connection: BluetoothGatt, service: BluetoothGattService, notifying: BluetoothGattCharacteristic, device: BluetoothGattCallback) {
    val gatt = shadowOf(connection)
    gatt.addDiscoverableService(service)
    gatt.allowCharacteristicNotification(notifying)
    gatt.setGattCallback(device)
    Handler(Looper.getMainLooper()).post { gatt.notifyConnection(connection.device.address) }
  }

  /** Each new scan hears the advertisers that its filters let through (no filter: all, as on a phone). */
  private fun serveScans() {
    val scanner = bluetoothAdapter.bluetoothLeScanner ?: return
    for (scan in shadowOf(scanner).activeScans) {
      val callback = scan.scanCallback() ?: continue
      if (!scansServed.add(callback)) continue
      val filters = scan.scanFilters().orEmpty()
      advertisers.filter { ad -> filters.isEmpty() || filters.any { it.matches(ad) } }.forEach { callback.onScanResult(1, it) }
    }
  }

  /**
   * The phone's NSD service, which Robolectric only records: each discovery of a type that the modules
   * browse asks the network's link by mDNS, and what answers is found and resolved.
   */
  private fun serveNsd() {
    for (type in listOf("_http._tcp.", "_vdbagent._udp.")) for (listener in nsd.getDiscoveryListeners(type).orEmpty()) {
      if (browsed.add(listener)) Thread { browse(listener, type) }.apply { isDaemon = true }.start()
    }
    while (true) {
      val (listener, info) = found.poll() ?: break
      val key = NsdServiceInfo().apply { serviceName = info.serviceName; serviceType = info.serviceType }
      services[key] = info
      listener.onServiceFound(key)
    }
    for ((key, info) in services) {
      for (listener in nsd.getResolveListeners(key).orEmpty()) if (resolved.add(listener)) listener.onServiceResolved(info)
    }
  }

  private fun browse(listener: NsdManager.DiscoveryListener, type: String) {
    val face = link ?: return
    MulticastSocket().use { socket ->
      socket.networkInterface = face
      socket.soTimeout = 300
      val query = Message.newQuery(Record.newRecord(Name.fromString("${type}local."), Type.PTR, DClass.IN)).toWire()
      socket.send(DatagramPacket(query, query.size, InetAddress.getByName("224.0.0.251"), 5353))
      val buffer = ByteArray(9000)
      val end = System.currentTimeMillis() + 1_500
      while (System.currentTimeMillis() < end) {
        val packet = DatagramPacket(buffer, buffer.size)
        try { socket.receive(packet) } catch (_: java.net.SocketTimeoutException) { continue }
        val reply = runCatching { Message(packet.data.copyOf(packet.length)) }.getOrNull() ?: continue
        val records = reply.getSectionArray(Section.ANSWER).toList() + reply.getSectionArray(Section.ADDITIONAL).toList()
        for (ptr in records.filterIsInstance<PTRRecord>()) {
          val srv = records.filterIsInstance<SRVRecord>().firstOrNull { it.name == ptr.target } ?: continue
          val a = records.filterIsInstance<ARecord>().firstOrNull { it.name == srv.target } ?: continue
          found += listener to NsdServiceInfo().apply {
            serviceName = ptr.target.getLabelString(0)
            serviceType = type
            port = srv.port
            hostAddresses = listOf(a.address)
          }
        }
      }
    }
  }

  /** Runs what the main looper has due, advancing its clock by the real time since the last pump. */
  fun pump() {
    serveNsd()
    serveScans()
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

/** A console whose phone has these BLE advertisers in range (the JSON that vdb.ble.advertisers names). */
fun inRangeOf(advertisers: String): ConsoleProbe {
  val file = File.createTempFile("advertisers", ".json").apply { deleteOnExit() }
  file.writeText(advertisers)
  System.setProperty("vdb.ble.advertisers", file.path)
  try { return ConsoleProbe() } finally { System.clearProperty("vdb.ble.advertisers") }
}
