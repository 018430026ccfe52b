/*
 * Tests the SDK's BLE scanner and its scan-reliability layer against a simulated host with three
 * advertisers. Two carry vendor service data under fd50, and one carries heart-rate service data.
 * advance() moves the main looper in 100 ms ticks, optionally pumping adverts into the active
 * scans or failing each active scan with an error code. A health-dispatch listener stores the
 * elapsed time of every scan start attempt in starts, and the retry, gate and circuit tests
 * measure that list. After each test the listener is removed, the reliability config is reset and
 * ten idle minutes run so that pending timers finish before the next test.
 */
package com.calverex.sdk.blescan

import android.bluetooth.BluetoothManager
import android.os.Looper
import com.calverex.sdk.blelib.search.reliability.ScanEventType
import com.calverex.sdk.blelib.search.reliability.ScanHealthDispatcher
import com.calverex.sdk.blescan.reliability.ScanReliabilityConfig
import com.calverex.sdk.blescan.reliability.ScanReliabilityConfigProvider
import com.calverex.sdk.core.PluginManager
import com.calverex.smart.android.ble.api.BleScanResponse
import com.calverex.smart.android.ble.api.LeScanSetting
import com.calverex.smart.android.ble.api.ScanDeviceBean
import com.calverex.smart.android.ble.api.ScanType
import com.calverex.smart.bluet.api.scanhealth.IThingBleScanHealthService
import com.calverex.smart.bluet.api.scanhealth.ThingBleScanAvailability
import com.calverex.smart.bluet.api.scanhealth.ThingBleScanChannel
import com.calverex.smart.bluet.api.scanhealth.ThingBleScanHealthListener
import com.calverex.smart.home.sdk.ThingHomeSdk
import eu.galtenia.vdbapp.inRangeOf
import java.time.Duration
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The SDK's scanner on the phone's BluetoothLeScanner, with the host's BLE advertisers in range. */
@RunWith(RobolectricTestRunner::class)
class ThingBleScannerTest {
  /**
   * The bytes are flags, 5, the product length, the product, the uuid length and the uuid, all
   * Base64-encoded. vendor(2, "keyabc12", "uuid0001") comes to 1+1+1+8+1+8 = 20 bytes.
   */
  private fun vendor(flags: Int, product: String, uuid: String) = Base64.getEncoder().encodeToString(
    byteArrayOf(flags.toByte(), 5, product.length.toByte()) + product.toByteArray() + uuid.length.toByte() + uuid.toByteArray())
  /**
   * Names and rssi values given here reappear verbatim in the found events below.
   */
  private val host = inRangeOf("""[
    {"address":"AA:BB:CC:DD:EE:01","name":"Plug","rssi":-50,"serviceData":{"fd50":"${vendor(2, "keyabc12", "uuid0001")}"}},
    {"address":"AA:BB:CC:DD:EE:02","name":"Lamp","rssi":-60,"serviceData":{"fd50":"${vendor(3, "keyabc34", "uuid0002")}"}},
    {"address":"AA:BB:CC:DD:EE:03","name":"Heart rate","rssi":-70,"serviceData":{"180d":"AQIDBA=="}}]""").host
  private val app = host.application
  private val le = app.getSystemService(BluetoothManager::class.java)!!.adapter.bluetoothLeScanner
  private val scanner = ThingBleScanner.newInstance(app)
  private val starts = mutableListOf<Long>()
  /**
   * Only ATTEMPT_STARTING events are kept, each stored as its elapsed milliseconds.
   */
  private val attempts = ScanHealthDispatcher.Listener { if (it.eventType == ScanEventType.ATTEMPT_STARTING) starts += it.eventElapsedMs }

  init { ScanHealthDispatcher.getInstance().registerListener(attempts) }

  @After
  fun idle() {
    ScanHealthDispatcher.getInstance().unregisterListener(attempts)
    ScanReliabilityConfigProvider.resetToDefaults()
    // Ten minutes with no one answering let pending retries, gates and probes run out before the
    // next test.
    advance(600_000)
  }

  /** Moves the phone's clock on; with [serve] the advertisers are heard by each new scan, else no one answers. */
  private fun advance(millis: Long, serve: Boolean = false, fail: Int = 0) {
    // The tick count is millis/100 with any remainder dropped, so 4_000 gives 40 ticks and 150
    // gives just one.
    repeat((millis / 100).toInt()) {
      // Pumping happens before idling so adverts heard in a tick are delivered within it.
      if (serve) host.pump()
      // Every active scan's callback receives onScanFailed(fail) on each tick; a null callback is
      // skipped.
      if (fail != 0) shadowOf(le).activeScans.forEach { it.scanCallback()?.onScanFailed(fail) }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
  }

  private class Recorder : LeScanResponse {
    val events = mutableListOf<String>()
    override fun onDeviceFounded(bean: ScanLeBean) {
      // The raw scan record is parsed back with Android's ScanRecord, and the expected events show
      // its name matching the bean's.
      events += "found ${bean.address} ${bean.name} ${bean.rssi} ${android.bluetooth.le.ScanRecord.parseFromBytes(bean.scanRecord).deviceName}"
    }
    override fun onScanStart() { events += "start" }
    override fun onScanStop() { events += "stop" }
    override fun onScanCancel() { events += "cancel" }
  }

  /**
   * With the default duration of 0, the request ends only when it is removed.
   */
  private fun request(response: LeScanResponse, duration: Long = 0) =
    ScanRequest.Builder().setType(FilterTypeEnum.ADD).setTag("test").setDuration(duration).setResponse(response).build()

  @Test
  fun aRequestHearsEachDeviceAndEndsAfterItsDurationOrWhenRemoved() {
    val timed = Recorder()
    scanner.addScanRequest(request(timed, 3_000))
    // A 3 s request served for 4 s must report start, the three devices in address order, then
    // stop, leaving no platform scan running.
    advance(4_000, serve = true)
    assertEquals(listOf("start", "found AA:BB:CC:DD:EE:01 Plug -50 Plug", "found AA:BB:CC:DD:EE:02 Lamp -60 Lamp",
      "found AA:BB:CC:DD:EE:03 Heart rate -70 Heart rate", "stop"), timed.events)
    assertTrue(shadowOf(le).activeScans.isEmpty())
    val removed = Recorder()
    val open = request(removed)
    scanner.addScanRequest(open)
    advance(2_000)
    scanner.removeScanRequest(open)
    advance(2_000)
    // Removing an open request reports cancel instead of stop.
    assertEquals(listOf("start", "cancel"), removed.events)
    assertTrue(shadowOf(le).activeScans.isEmpty())
  }

  @Test
  fun theBleOperatorReportsTheVendorDevicesItIsAskedFor() {
    ThingHomeSdk.init(app)
    val found = mutableListOf<ScanDeviceBean>()
    val response = BleScanResponse { found += it }
    // With bound results turned off, only the first vendor device is reported. The second, whose
    // first byte is 3 instead of 2, appears only in the later scan that uses the default setting.
    ThingHomeSdk.getBleOperator().startLeScan(LeScanSetting.Builder().setTimeout(15_000).addScanType(ScanType.SINGLE).setNeedBoundResult(false).build(), response)
    advance(2_000, serve = true)
    assertEquals(listOf("AA:BB:CC:DD:EE:01 Plug keyabc12 uuid0001 config_type_wifi 5 false"),
      found.map { "${it.address} ${it.name} ${it.productId} ${it.uuid} ${it.configType} ${it.deviceType} ${it.isbind}" })
    ThingHomeSdk.getBleOperator().stopLeScan()
    advance(2_000)
    assertTrue(shadowOf(le).activeScans.isEmpty())
    found.clear()
    ThingHomeSdk.getBleOperator().startLeScan(LeScanSetting.Builder().setTimeout(1_000).addScanType(ScanType.SINGLE).build(), response)
    // The 1 s timeout ends this scan by itself within the 3 s, so no platform scan remains.
    advance(3_000, serve = true)
    assertEquals(listOf("uuid0001", "uuid0002"), found.map { it.uuid })
    assertTrue(shadowOf(le).activeScans.isEmpty())
  }

  /** The starts of a scan that Android fails with [code] each time, over ten minutes. */
  private fun startsWhenEveryStartFails(code: Int): List<Long> {
    starts.clear()
    val demand = request(Recorder())
    scanner.addScanRequest(demand)
    advance(600_000, fail = code)
    scanner.removeScanRequest(demand)
    advance(5_000)
    // Offsets are taken from the first start, so the first is always 0, and first() throws if no
    // start happened at all.
    return starts.map { it - starts.first() }
  }

  @Test
  fun failedScansAreRetriedAsTheirErrorCodeSays() {
    // 1 already started: once, after the stop retry delay; 2 registration failed: one confirmation;
    // 3 internal error: twice; 4 unsupported: never; 6 too frequent: once, after the gate window;
    // 5 out of resources: a confirmation, then the circuit opens.
    assertEquals(2, startsWhenEveryStartFails(1).size)
    assertEquals(2, startsWhenEveryStartFails(2).size)
    assertEquals(3, startsWhenEveryStartFails(3).size)
    assertEquals(1, startsWhenEveryStartFails(4).size)
    val tooFrequent = startsWhenEveryStartFails(6)
    assertEquals(2, tooFrequent.size)
    // The second start after code 6 must come at least 30 s after the first.
    assertTrue(tooFrequent.toString(), tooFrequent[1] >= 30_000)
    assertEquals(2, startsWhenEveryStartFails(5).size)
    // A scan that works closes the circuit again.
    val demand = request(Recorder())
    scanner.addScanRequest(demand)
    advance(3_000, serve = true)
    scanner.removeScanRequest(demand)
  }

  @Test
  fun healthListenersHearErrorsUnavailabilityAndRecovery() {
    ThingHomeSdk.init(app)
    val health = PluginManager.service(IThingBleScanHealthService::class.java)
    val heard = mutableListOf<String>()
    val listener = ThingBleScanHealthListener { heard += "${it.type} ${it.reason}" }
    health.registerListener(listener)
    val demand = request(Recorder())
    scanner.addScanRequest(demand)
    // A minute of code 5 failures produces two attempt errors and then unavailability, matching
    // the two starts counted for code 5 above.
    advance(60_000, fail = 5)
    assertEquals(listOf("ATTEMPT_ERROR RESOURCE_EXHAUSTED", "ATTEMPT_ERROR RESOURCE_EXHAUSTED", "UNAVAILABLE RESOURCE_EXHAUSTED"), heard)
    assertEquals(ThingBleScanAvailability.TEMPORARILY_UNAVAILABLE, health.getCurrentState(ThingBleScanChannel.CALLBACK_MAIN).availability)
    scanner.removeScanRequest(demand)
    advance(3_000)
    scanner.addScanRequest(demand)
    // A served scan after removal and re-adding is expected to report recovery and bring the main
    // callback channel back to available.
    advance(3_000, serve = true)
    assertEquals("RECOVERED NONE", heard.last())
    assertEquals(ThingBleScanAvailability.AVAILABLE, health.getCurrentState(ThingBleScanChannel.CALLBACK_MAIN).availability)
    health.unregisterListener(listener)
    scanner.removeScanRequest(demand)
  }

  @Test
  fun theRateGateAndTheCircuitHoldStartsBackWhenEnforced() {
    // With the gate enforced at callbackGate(2, 30_000), the four requests in the cycles below
    // yield three starts. The third comes at least 30 s after the first.
    ScanReliabilityConfigProvider.update(ScanReliabilityConfig.builder().gateEnforced(true).callbackGate(2, 30_000).build())
    starts.clear()
    val demand = request(Recorder())
    // Each cycle scans for 2 s, then stays removed for 2 s.
    repeat(3) {
      scanner.addScanRequest(demand)
      advance(2_000)
      scanner.removeScanRequest(demand)
      advance(2_000)
    }
    scanner.addScanRequest(demand)
    advance(40_000)
    scanner.removeScanRequest(demand)
    assertTrue(starts.toString(), starts.size == 3 && starts[2] - starts[0] >= 30_000)
    // With the circuit enforced, a scan that failed into an open circuit waits for the first probe (1 min).
    ScanReliabilityConfigProvider.update(ScanReliabilityConfig.builder().circuitEnforced(true).build())
    advance(5_000)
    starts.clear()
    scanner.addScanRequest(demand)
    advance(10_000, fail = 5)
    assertEquals(2, starts.size)
    // The second start, the confirmation after code 5, marks when the circuit opened.
    val opened = starts[1]
    scanner.removeScanRequest(demand)
    advance(2_000)
    starts.clear()
    scanner.addScanRequest(demand)
    advance(30_000)
    // For 30 s after re-adding, the open circuit lets no start happen.
    assertTrue(starts.toString(), starts.isEmpty())
    advance(60_000, serve = true)
    // Exactly one start, the probe, follows, at least 60 s after the circuit opened.
    assertTrue(starts.toString(), starts.size == 1 && starts[0] - opened >= 60_000)
    scanner.removeScanRequest(demand)
  }
}
