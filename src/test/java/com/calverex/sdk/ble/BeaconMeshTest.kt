/*
 * Tests BeaconMeshRequest activating a node over Bluetooth LE adverts against a BeaconMeshNode
 * under Robolectric. Each request first puts a device bean and its credential into
 * BeaconMeshScanCache, then start() begins advertising. air() advances time in 100 ms steps. On
 * each step it passes the phone's latest advert to the node and delivers any reply to every active
 * scan as a ScanResult. Outcomes are recorded as "ok <uuid> <mac> <publish>" or "error <code>".
 */
package com.calverex.sdk.ble

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Looper
import beaconmesh.BeaconMeshNode
import com.calverex.sdk.beacon.core.transfer.BeaconMeshRequest
import com.calverex.sdk.beacon.core.transfer.BeaconMeshScanCache
import com.calverex.sdk.bluetooth.BaseBeaconRequest
import com.calverex.sdk.bluetooth.BeaconActInfo
import com.calverex.smart.android.base.ThingSmartSdk
import com.calverex.smart.android.blemesh.bean.SearchDeviceBean
import com.calverex.smart.sdk.api.IThingDataCallback
import com.calverex.smart.sdk.bean.SigMeshBean
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Activating a beacon-mesh node over adverts, with the node stand-in answering what it hears. */
@RunWith(RobolectricTestRunner::class)
class BeaconMeshTest {
  private val app = RuntimeEnvironment.getApplication()
  private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
  private val mac = "AA:BB:CC:DD:EE:30"
  private val pairKey = "00112233445566778899AABBCCDDEEFF"
  private val rand = "0A0B0C0D"
  private val mesh = SigMeshBean("11".repeat(16), "22".repeat(16), 3)

  /**
   * JUnit makes a new instance per test, so this runs before each test. Clearing the cache keeps
   * beans from earlier tests out.
   */
  init {
    ThingSmartSdk.init(app)
    shadowOf(adapter).setEnabled(true)
    BeaconMeshScanCache.INSTANCE.clearCache()
  }

  /**
   * Turns a hex string into bytes, two characters per byte.
   */
  private fun hex(text: String) = text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

  /** The node in the scan cache with its credential, and a request for it. */
  private fun request(category: Int, node: BeaconMeshNode, outcome: MutableList<String>, cancel: AtomicBoolean = AtomicBoolean()): BeaconMeshRequest {
    val bean = SearchDeviceBean(mac, category.toByte(), rand, "A1")
    BeaconMeshScanCache.INSTANCE.addSearchDeviceBean(bean)
    BeaconMeshScanCache.INSTANCE.commitCredential(mac, BeaconMeshScanCache.generationOf(bean), pairKey, 5)
    return BeaconMeshRequest(mesh, bean, "C001", object : IThingDataCallback<BeaconActInfo> {
      override fun onSuccess(result: BeaconActInfo) { outcome += "ok ${result.uuid} ${result.mac} ${result.publishAddress}" }
      override fun onError(errorCode: String?, errorMessage: String?) { outcome += "error $errorCode" }
    }).also { it.setCancelFlag(cancel) }
  }

  /** Lets time pass in steps; the node hears each advert, and its replies reach the phone's scans. */
  private fun air(node: BeaconMeshNode, outcome: List<String>, seconds: Int) {
    val scanner = shadowOf(adapter.bluetoothLeScanner)
    repeat(seconds * 10) {
      // Stops once a result is recorded, so no further replies are delivered.
      if (outcome.isNotEmpty()) return
      // Only the manufacturer data under BaseBeaconRequest.COMPANY_ID of the last advert is heard.
      // It is null when nothing is advertising, and the node may return no reply.
      val heard = shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData?.manufacturerSpecificData?.get(BaseBeaconRequest.COMPANY_ID)
      node.hear(heard)?.let { reply ->
        val record = ScanRecord.parseFromBytes(byteArrayOf((reply.size + 3).toByte(), 0xFF.toByte(), 0xD0.toByte(), 0x07) + reply)
        val result = ScanResult(adapter.getRemoteDevice(mac), record, -50, System.nanoTime())
        scanner.activeScans.forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
      }
      // idleFor moves the looper clock 100 ms, so eight seconds is 80 steps.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
  }

  @Test
  fun aNodeIsActivatedWithTwoAdvertsOrOneExtendedAdvert() {
    val node = BeaconMeshNode(mac, hex(pairKey), hex(rand))
    val outcome = mutableListOf<String>()
    request(0x01, node, outcome).start()
    air(node, outcome, 8)
    // The uuid equals the unicast the node was given, the mac appears without colons, and C001 is
    // the publish address passed to the request.
    assertEquals(listOf("ok 0005 AABBCCDDEE30 C001"), outcome)
    assertEquals(mapOf("netKey" to "11".repeat(16), "appKey" to "22".repeat(16), "ivIndex" to 3, "unicast" to "0005", "publish" to "C001"), node.activation)
    // The second activation runs with extended advertising turned on and a different category
    // byte, and must give the same result.
    shadowOf(adapter).setIsLeExtendedAdvertisingSupported(true)
    val extended = BeaconMeshNode(mac, hex(pairKey), hex(rand))
    val again = mutableListOf<String>()
    request(0x05, extended, again).start()
    air(extended, again, 8)
    assertEquals(listOf("ok 0005 AABBCCDDEE30 C001"), again)
  }

  @Test
  fun anUnansweredCancelledOrOutdatedRequestFails() {
    // This node's key differs from pairKey, so it never answers and the request times out within
    // ten seconds.
    val stranger = BeaconMeshNode(mac, ByteArray(16), hex(rand))
    val unanswered = mutableListOf<String>()
    request(0x01, stranger, unanswered).start()
    air(stranger, unanswered, 10)
    assertEquals(listOf("error TIMEOUT"), unanswered)
    val cancelled = mutableListOf<String>()
    request(0x01, stranger, cancelled, AtomicBoolean(true)).start()
    air(stranger, cancelled, 1)
    // With the cancel flag already set, one second is enough for the request to fail.
    assertEquals(listOf("error ACTIVATOR_CANCELED"), cancelled)
    val outdated = mutableListOf<String>()
    val old = request(0x01, stranger, outdated)
    // The node advertises a new random before the request goes out.
    BeaconMeshScanCache.INSTANCE.addSearchDeviceBean(SearchDeviceBean(mac, 1, "0E0F1011", "A1"))
    old.start()
    air(stranger, outdated, 1)
    // The credential was committed for the older bean, so the newer random fails the request
    // before any reply.
    assertEquals(listOf("error DEVICE_RAND_CHANGED"), outdated)
  }
}
