/*
 * Drives the beacon-Wi-Fi advert processor under Robolectric in two tests. The first writes a
 * temporary world file that gives twelve devices a secret, key and uuid, then feeds eleven
 * correctly signed adverts and one wrongly signed one. It runs the main looper and checks the
 * cached flash data, the batch sizes of the flash-data reports and the rcs delivered through a
 * callback. The second enables the shadow adapter and sends two wake requests for one address that
 * differ only in letter case. It expects exactly one advertisement, stopped after five seconds of
 * looper time.
 */
package com.calverex.sdk.ble

import android.bluetooth.BluetoothManager
import android.os.Looper
import cloud.Cloud
import com.alibaba.fastjson.JSONObject
import com.calverex.sdk.ble.core.bw.BWAdvProcessor
import com.calverex.sdk.ble.core.prectrl.ThingBleBeaconPreCtrl
import com.calverex.smart.android.base.ThingSmartSdk
import com.calverex.smart.sdk.api.IThingDataCallback
import com.calverex.smart.sdk.bean.BWAdvData
import java.io.File
import java.time.Duration
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Beacon-Wi-Fi adverts checked in batches by the cloud stand-in, its rcs, and the wake advert. */
@RunWith(RobolectricTestRunner::class)
class BeaconWifiTest {
  /**
   * Only the wake test uses this, to initialise the SDK and reach the BluetoothManager.
   */
  private val app = RuntimeEnvironment.getApplication()

  /**
   * The signature is HMAC-SHA256 keyed with the secret's bytes over "mac|random", written as two
   * lowercase hex digits per byte, so the 32-byte digest becomes 64 characters.
   */
  private fun sign(secret: String, mac: String, random: String) =
    Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
      .doFinal("$mac|$random".toByteArray()).joinToString("") { "%02x".format(it) }

  /**
   * Index 11 gives address AA:BB:CC:00:00:0B, mac "bw11" and random "r11", signed with
   * "secret-11", which matches the "bw11" entry in the world file.
   */
  private fun advert(index: Int, signed: Boolean) = BWAdvData().apply {
    address = "AA:BB:CC:00:00:%02X".format(index)
    mac = "bw%02d".format(index)
    random = "r$index"
    // The word "forged" cannot equal a 64-digit hex digest, so advert 12 never carries a valid
    // signature.
    sign = if (signed) sign("secret-$index", mac, random) else "forged"
  }

  /** Lets the cloud answer and the main thread deliver. */
  private fun settle() = repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

  @Test
  fun advertsAreCheckedInBatchesAndTheRcsFetched() {
    // The raw string opens with three quotes, and the fourth begins the key, so each entry reads
    // "bwNN":{...}. format fills %02d with the same index that $it placed into the secret, key and
    // uuid.
    val devices = (1..12).joinToString(",") { """"bw%02d":{"secret":"secret-$it","key":"key-$it","uuid":"uuid-$it"}""".format(it) }
    val world = File.createTempFile("world", ".json").apply { deleteOnExit(); writeText("""{"beaconWifi":{"devices":{$devices},"rcs":{"interval":30}}}""") }
    Cloud.load(world)
    (1..11).forEach { BWAdvProcessor.INSTANCE.process(advert(it, true)) }
    BWAdvProcessor.INSTANCE.process(advert(12, false))
    settle()
    // The lowercase address finds the entry stored under AA:BB:CC:00:00:0B (0x0B is 11), so the
    // cache lookup is expected to ignore case.
    assertEquals("key-11", BWAdvProcessor.INSTANCE.getBWDataCache("aa:bb:cc:00:00:0b").bwFlashData.key)
    assertEquals("uuid-1", BWAdvProcessor.INSTANCE.getBWDataCache("AA:BB:CC:00:00:01").bwFlashData.uuid)
    // The wrongly signed advert is expected to keep no flash data.
    assertNull(BWAdvProcessor.INSTANCE.getBWDataCache("AA:BB:CC:00:00:0C").bwFlashData)
    // Ten, then the last two, then the forged one once more before it is given up.
    assertEquals(listOf(10, 2, 1), Cloud.reports().filter { it.getString("api") == "beacon.wifi.flash.data" }.map { it.getIntValue("count") })
    var rcs: JSONObject? = null
    // getRcs answers asynchronously, so settle runs before the read, and rcs!! throws if onError
    // fired or nothing arrived.
    BWAdvProcessor.INSTANCE.getRcs(object : IThingDataCallback<JSONObject> {
      override fun onSuccess(result: JSONObject?) { rcs = result }
      override fun onError(errorCode: String?, errorMessage: String?) {}
    })
    settle()
    assertEquals(30, rcs!!.getIntValue("interval"))
  }

  @Test
  fun aNewDeviceGetsOneWakeAdvertForFiveSeconds() {
    ThingSmartSdk.init(app)
    val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    shadowOf(adapter).setEnabled(true)
    shadowOf(adapter).setIsMultipleAdvertisementSupported(true)
    val advertiser = shadowOf(adapter.bluetoothLeAdvertiser)
    // The wake record is cleared on the shared processor instance so that an earlier send cannot
    // suppress this one.
    BWAdvProcessor.INSTANCE.resetWakeBeaconRecord()
    BWAdvProcessor.INSTANCE.sendWakeBeacon("AA:BB:CC:00:00:01")
    // The same address in lowercase must not start a second advertisement, as the count of 1
    // shows.
    BWAdvProcessor.INSTANCE.sendWakeBeacon("aa:bb:cc:00:00:01")
    assertEquals(1, advertiser.advertisementRequestCount)
    val wake = advertiser.lastAdvertisingData.manufacturerSpecificData[ThingBleBeaconPreCtrl.COMPANY_ID]
    // The payload under the company id is expected to be exactly these seven signed byte values.
    assertEquals(listOf(1, -1, -1, -1, -1, -1, -1), wake.toList().map { it.toInt() })
    // Advancing the looper clock five seconds lets the stop run, after which no advertisement is
    // active.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    assertEquals(0, advertiser.advertisementRequestCount)
  }
}
