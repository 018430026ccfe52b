/*
 * Drives the Matter BLE path against three advertised peripherals declared in JSON. One test scans
 * and checks which adverts are reported and what is parsed from them. The other connects to a
 * chosen peripheral over GATT and checks the identity and passcode it yields. Both tests step time
 * with advance, which moves the peripheral host and the Robolectric main looper forward together.
 * Both use the shared singleton managers, so each test stops or releases what it started.
 */
package com.calverex.sdk.matter

import android.bluetooth.BluetoothManager
import android.os.Looper
import cloud.Cloud
import com.alibaba.fastjson.JSON
import com.calverex.sdk.blescan.ScanLeBean
import com.calverex.sdk.matter.activator.SetupPayload
import com.calverex.sdk.matter.discover.ble.BleServiceConnectManager
import com.calverex.sdk.matter.discover.ble.ThingMatterBleScanManager
import com.calverex.sdk.matter.discover.ble.bean.ThingMatterLeBean
import com.calverex.sdk.matterlib.ScanCallback
import com.calverex.smart.android.user.api.IUidLoginCallback
import com.calverex.smart.android.user.bean.User
import com.calverex.smart.home.sdk.ThingHomeSdk
import com.calverex.smart.sdk.api.IDiscoveryServiceListener
import com.calverex.smart.sdk.bean.DiscoveryResult
import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum
import eu.galtenia.vdbapp.inRangeOf
import java.io.File
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Matter nodes in BLE range (a Wi-Fi node advertising 3840 and the vendor part, and a device that is not Matter). */
@RunWith(RobolectricTestRunner::class)
class MatterBleTest {
  /**
   * Turns Int literals into a standard Base64 string; toByte keeps only the low eight bits, so
   * values above 127 become negative bytes with the same bit pattern.
   */
  private fun b64(vararg bytes: Int) = Base64.getEncoder().encodeToString(ByteArray(bytes.size) { bytes[it].toByte() })
  /**
   * Of the three peripherals, only Light has both service data and a matter entry with a non-empty
   * uuid. Band has only unrelated service data, and Plug has an empty uuid, which the connect test
   * expects to fail on. The host supplies pump() and the application whose Bluetooth adapter the
   * tests use.
   */
  private val host = inRangeOf("""[
    {"address":"AA:BB:CC:00:00:01","name":"Light","rssi":-50,
     "serviceData":{"fff6":"${b64(0, 0x00, 0x0F, 0x5D, 0x12, 0x01, 0x80)}","fd50":"${b64(0x0A, 2, 5)}"},
     "matter":{"uuid":"uuid-c3","counter":7,"encrypted":"abcd"}},
    {"address":"AA:BB:CC:00:00:02","name":"Band","rssi":-60,"serviceData":{"180d":"AQ=="}},
    {"address":"AA:BB:CC:00:00:03","name":"Plug","rssi":-70,"serviceData":{},"matter":{"uuid":"","counter":0}}]""").host

  /**
   * Steps in 100 ms slices, millis / 100 of them by integer division, so advance(4_000) runs 40
   * slices and advance(50) runs none. Each slice pumps the host, then runs main-looper tasks due
   * within that 100 ms, and the short real sleep leaves time for work on other threads.
   */
  private fun advance(millis: Long) = repeat((millis / 100).toInt()) {
    host.pump()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    Thread.sleep(2)
  }

  @Test
  fun aScanFindsMatterAdvertsWithTheirDiscriminatorAndVendorFeatures() {
    // Thread-safe lists, because the scan callbacks may be invoked off the test thread.
    val found = CopyOnWriteArrayList<Pair<ScanLeBean, Int>>()
    val finished = CopyOnWriteArrayList<Int>()
    ThingMatterBleScanManager.INSTANCE.startScan(3_000, object : ScanCallback {
      override fun deliverResult(result: ScanLeBean, discriminator: Int) { found += result to discriminator }
      override fun onScanFinished(code: Int) { finished += code }
    })
    // 4 s of looper time outlasts the 3 s scan window, so onScanFinished must have fired by now.
    advance(4_000)
    // Only Light is delivered; from its advert the test expects discriminator 3840, device type
    // WIFI, and the fd50 values msv 2 and capability 5.
    assertEquals(1, found.size)
    val (bean, discriminator) = found[0]
    assertEquals(3840, discriminator)
    assertEquals("AA:BB:CC:00:00:01", bean.address)
    val le = bean.parseObject as ThingMatterLeBean
    assertTrue(le.isThingMatter)
    assertEquals(MatterDeviceTypeEnum.WIFI, le.deviceType)
    assertEquals(2, le.featureInfo.msv)
    assertEquals(5, le.featureInfo.capability)
    // Exactly one finish callback, carrying the code 10001.
    assertEquals(listOf(10001), finished)
    ThingMatterBleScanManager.INSTANCE.stopScan()
  }

  @Test
  fun aFoundDeviceIsConnectedOverGattWithItsPasscodeFromTheCloud() {
    // The unique temp file name is reused as a directory: the file is deleted and a directory made
    // in its place.
    val dir = File.createTempFile("matterble", "").apply { delete(); mkdirs(); deleteOnExit() }
    // The passcode is keyed by uuid-c3, the uuid in Light's matter entry, so the connect can only
    // find it after reading that identity from the peripheral.
    Cloud.load(File(dir, "world.json").apply {
      writeText("""{"accounts":[{"uid":"alice","password":"pw","homes":[{"homeId":1,"name":"Home","rooms":[],"devices":[]}]}],
        "matter":{"devices":{"uuid-c3":{"passcode":"20202021"}}}}""")
    })
    var loggedIn = false
    ThingHomeSdk.getUserInstance().loginOrRegisterWithUid("49", "alice", "pw", false, object : IUidLoginCallback {
      override fun onSuccess(user: User, homeId: Long) { loggedIn = true }
      override fun onError(code: String, error: String) {}
    })
    // Polls up to 200 rounds of 100 ms looper time plus 10 ms real sleep, doing nothing more once
    // the login callback has set loggedIn.
    repeat(200) { if (!loggedIn) { advance(100); Thread.sleep(10) } }
    assertTrue(loggedIn)
    val adapter = host.application.getSystemService(BluetoothManager::class.java)!!.adapter
    // A scan result built by hand rather than taken from a scan: Light's address, device type
    // WIFI.
    val bean = ScanLeBean().apply {
      device = adapter.getRemoteDevice("AA:BB:CC:00:00:01")
      parseObject = ThingMatterLeBean().apply { setDeviceType(MatterDeviceTypeEnum.WIFI) }
    }
    val payload = SetupPayload()
    val heard = CopyOnWriteArrayList<Any>()
    val listener = object : IDiscoveryServiceListener {
      override fun onServiceConnected(result: DiscoveryResult) { heard += result }
      override fun onError(code: String, message: String) { heard += "error $code" }
    }
    BleServiceConnectManager.INSTANCE.registerConnectServiceListener(listener)
    // The outcome arrives asynchronously through the registered listener; the loop below waits
    // until something is heard.
    BleServiceConnectManager.INSTANCE.dealWithAutoScanResult(bean, payload)
    repeat(300) { if (heard.isEmpty()) { advance(100); Thread.sleep(10) } }
    // single() also fails the test if more than one callback arrived.
    val result = heard.single() as DiscoveryResult.BleDiscoveryResult
    // uuid and counter match Light's matter entry, and the pin written into payload equals the
    // cloud passcode 20202021 stored for that uuid.
    assertEquals("uuid-c3", result.uuidInfo.uuid)
    assertEquals(7, result.uuidInfo.counter)
    assertEquals(20202021L, payload.setupPinCode)
    assertTrue(result.connectionId > 0)
    // Releases the first connection's resources before the second attempt.
    BleServiceConnectManager.INSTANCE.releaseConnectResource()

    // A node whose identity characteristic holds no uuid can't be looked up, and the listener hears so.
    heard.clear()
    // The listener is registered again for the second attempt, after the release.
    BleServiceConnectManager.INSTANCE.registerConnectServiceListener(listener)
    // The same bean is mutated to Plug's address; payload still holds the pin from the first
    // attempt.
    BleServiceConnectManager.INSTANCE.dealWithAutoScanResult(bean.apply { device = adapter.getRemoteDevice("AA:BB:CC:00:00:03") }, payload)
    repeat(300) { if (heard.isEmpty()) { advance(100); Thread.sleep(10) } }
    // Only the error is heard, with no discovery result.
    assertEquals(listOf("error 3014"), heard)
    BleServiceConnectManager.INSTANCE.releaseConnectResource()
  }
}
