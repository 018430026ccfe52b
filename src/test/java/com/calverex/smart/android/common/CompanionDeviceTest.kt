/*
 * Exercises the companion-device layer under Robolectric: MAC normalisation, the Bluetooth request
 * and error models, a persisted store of associated Bluetooth devices, Wi-Fi association through
 * the shadowed CompanionDeviceManager, presence broadcasts from the companion service, and
 * Bluetooth readiness checks. Each test builds its own objects against the shared application. The
 * Wi-Fi and presence tests fire the platform callbacks by hand through shadows, and the Wi-Fi test
 * idles the main looper before it checks what its recorders heard.
 */
package com.calverex.smart.android.common

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import com.calverex.smart.android.common.cdmbluetooth.CdmBleCompanionService
import com.calverex.smart.android.common.cdmbluetooth.CdmBlePermissionHelper
import com.calverex.smart.android.common.cdmbluetooth.callback.AbstractCdmPresenceReceiver
import org.robolectric.Robolectric
import android.companion.CompanionDeviceManager
import android.net.wifi.WifiManager
import android.os.Looper
import com.calverex.smart.android.base.ThingSmartSdk
import com.calverex.smart.android.common.cdmbluetooth.CdmBleDeviceStorage
import com.calverex.smart.android.common.cdmbluetooth.MacAddressUtil
import com.calverex.smart.android.common.cdmbluetooth.model.CdmBleDeviceType
import com.calverex.smart.android.common.cdmbluetooth.model.CdmBleError
import com.calverex.smart.android.common.cdmbluetooth.request.CdmBleAssociationRequest
import com.calverex.smart.android.common.cdmwifi.CdmWifiAssociator
import com.calverex.smart.android.common.cdmwifi.callback.ICdmAssociationCallback
import com.calverex.smart.android.common.cdmwifi.model.CdmWifiError
import com.calverex.smart.android.common.cdmwifi.request.CdmWifiAssociationRequest
import android.content.IntentSender
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The SDK's companion-device parts: Bluetooth models and store, Wi-Fi association through the platform's manager. */
@RunWith(RobolectricTestRunner::class)
class CompanionDeviceTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun macAddressesAreNormalisedFromAnySeparator() {
    // Dashes, dotted groups of four and no separators all come out as upper-case pairs joined by
    // colons, e.g. "aabb.ccdd.ee0f" becomes "AA:BB:CC:DD:EE:0F".
    assertEquals("AA:BB:CC:DD:EE:0F", MacAddressUtil.normalize("aa-bb-cc-dd-ee-0f"))
    assertEquals("AA:BB:CC:DD:EE:0F", MacAddressUtil.normalize("aabb.ccdd.ee0f"))
    assertEquals("AA:BB:CC:DD:EE:0F", MacAddressUtil.normalize("AABBCCDDEE0F"))
    // Five octets are too few, so normalize gives null rather than a shorter address.
    assertNull(MacAddressUtil.normalize("AA:BB:CC:DD:EE"))
    // "GG" is not hexadecimal, so the address is invalid even though its shape of six colon-joined
    // pairs is right.
    assertFalse(MacAddressUtil.isValid("GG:BB:CC:DD:EE:FF"))
  }

  @Test
  fun associationRequestsAndErrorsSayWhatTheyAreFor() {
    val byAddress = CdmBleAssociationRequest.withBleAddress("AA:BB:CC:DD:EE:FF")
    assertEquals(listOf(CdmBleDeviceType.BLE, true), listOf(byAddress.deviceType, byAddress.isSingleDevice))
    // A name prefix can match several devices, so this request is classic and not single-device,
    // unlike the exact-address request above.
    val byName = CdmBleAssociationRequest.withClassicNamePrefix("Lamp")
    assertEquals(listOf(CdmBleDeviceType.CLASSIC, "Lamp", false), listOf(byName.deviceType, byName.namePrefix, byName.isSingleDevice))
    assertEquals(CdmBleError.SCAN_TIMEOUT, CdmBleError.fromCode(2201))
    // Any number that matches no constant, such as 9999, falls back to UNKNOWN.
    assertEquals(CdmBleError.UNKNOWN, CdmBleError.fromCode(9999))
    // This message contains both "cancel" and "timeout" but resolves to ASSOCIATION_CANCELLED, so
    // the cancellation match must take precedence over the timeout match.
    assertEquals(CdmBleError.ASSOCIATION_CANCELLED, CdmBleError.fromMessage("User cancel timeout"))
    assertEquals(CdmBleError.SCAN_TIMEOUT, CdmBleError.fromMessage("discovery timed out"))
    assertEquals(CdmBleError.BLUETOOTH_DISABLED, CdmBleError.fromMessage("Bluetooth is off"))
    // A connect timeout is retryable; a denied permission is not.
    assertTrue(CdmBleError.CONNECT_TIMEOUT.isRetryable)
    assertFalse(CdmBleError.PERMISSION_DENIED.isRetryable)
  }

  @Test
  fun theStoreKeepsAssociatedDevicesAcrossInstances() {
    ThingSmartSdk.init(app)
    val store = CdmBleDeviceStorage()
    // The two addresses are saved in different notations, and later lookups in yet other notations
    // still find them.
    store.saveDevice(CdmBleDeviceType.DUAL, "Speaker", "aa-bb-cc-dd-ee-01", -60)
    store.saveDevice(CdmBleDeviceType.BLE, "Tag", "AA:BB:CC:DD:EE:02", -70)
    // The separator-free form reaches the device saved with dashes, so keys are compared after
    // normalisation; true means the device was found and renamed.
    assertTrue(store.updateName("aabbccddee01", "Kitchen speaker"))
    // The flush comes before the second instance is created, and that instance sees both devices
    // and the new name.
    store.flush()
    val again = CdmBleDeviceStorage()
    assertEquals(2, again.deviceCount)
    assertEquals("Kitchen speaker", again.getName("AA:BB:CC:DD:EE:01"))
    assertEquals(CdmBleDeviceType.DUAL, again.getDeviceType("AA:BB:CC:DD:EE:01"))
    assertTrue(again.removeDevice("AA:BB:CC:DD:EE:02"))
    assertFalse(again.hasDevice("AA:BB:CC:DD:EE:02"))
  }

  /**
   * Records each callback as a short string in arrival order, so one list comparison checks both
   * the sequence and the values.
   */
  private class Recorder : ICdmAssociationCallback {
    val events = mutableListOf<String>()
    override fun onAssociationPending(chooserLauncher: IntentSender) { events += "pending" }
    override fun onAssociationCreated(bssid: String, ssid: String?) { events += "created $bssid $ssid" }
    override fun onFailure(error: CdmWifiError, message: String?) { events += "failure $error" }
  }

  @Test
  fun wifiDevicesAreAssociatedListedAndDisassociated() {
    val wifi = app.getSystemService(WifiManager::class.java)!!
    val cdm = shadowOf(app.getSystemService(CompanionDeviceManager::class.java))
    val request = CdmWifiAssociationRequest.Builder().setSsidPattern("Lamp-.*").setSingleDevice(true).build()
    val refused = Recorder()
    // This first request comes before any Wi-Fi permission is granted and fails with
    // PERMISSION_DENIED.
    CdmWifiAssociator(app).requestAssociation(request, refused)
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.NEARBY_WIFI_DEVICES)
    // With permissions granted but Wi-Fi off, the second request on the same recorder fails with
    // WIFI_DISABLED.
    @Suppress("DEPRECATION") wifi.setWifiEnabled(false)
    CdmWifiAssociator(app).requestAssociation(request, refused)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf("failure PERMISSION_DENIED", "failure WIFI_DISABLED"), refused.events)
    @Suppress("DEPRECATION") wifi.setWifiEnabled(true)
    val associator = CdmWifiAssociator(app)
    val chosen = Recorder()
    // With permissions and Wi-Fi in place, nothing reaches this recorder until the association
    // callback below fires.
    associator.requestAssociation(request, chosen)
    // The user picks the lamp in the system's chooser.
    cdm.addAssociation("11:22:33:44:55:66")
    // The callback the associator handed to the manager is invoked by hand with the one
    // association just added; it carries no SSID, which the recorder prints as null.
    cdm.lastAssociationCallback.onAssociationCreated(app.getSystemService(CompanionDeviceManager::class.java)!!.myAssociations.single())
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf("created 11:22:33:44:55:66 null"), chosen.events)
    assertEquals(listOf("11:22:33:44:55:66"), associator.associatedDevices.map { it.bssid })
    assertTrue(associator.isDeviceAssociated("11:22:33:44:55:66"))
    // Disassociating a known BSSID returns true and leaves the list empty.
    assertTrue(associator.disassociate("11:22:33:44:55:66"))
    assertTrue(associator.associatedDevices.isEmpty())
  }

  /** The host app's receiver of presence events, as a caller of the SDK declares one. */
  class HostReceiver : AbstractCdmPresenceReceiver() {
    val heard = mutableListOf<String>()
    override fun onDeviceAppeared(context: Context, address: String, name: String?) { heard += "appeared $address" }
    override fun onServiceWakeHint(context: Context, addressList: List<String>) { heard += "wake $addressList" }
  }

  @Test
  fun presenceEventsAndTheWakeHintReachTheHostsReceiver() {
    val cdm = app.getSystemService(CompanionDeviceManager::class.java)!!
    shadowOf(cdm).addAssociation("aa:bb:cc:dd:ee:01")
    // Registers HostReceiver from this package in the package manager as the match for the
    // presence action, limited to the app's own package.
    val declared = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = app.packageName; name = HostReceiver::class.java.name } }
    shadowOf(app.packageManager).addResolveInfoForIntent(
      Intent(AbstractCdmPresenceReceiver.ACTION_CDM_PRESENCE_EVENT).setPackage(app.packageName), declared)
    val service = Robolectric.buildService(CdmBleCompanionService::class.java).create().get()
    // The association was added with a lower-case address.
    service.onDeviceAppeared(cdm.myAssociations.single())
    val host = HostReceiver()
    // Each broadcast the service sent is replayed into a fresh HostReceiver so that its callbacks
    // record what arrived.
    shadowOf(app).broadcastIntents.forEach { host.onReceive(app, it) }
    // The wake hint comes before the appearance, and both carry the address upper-cased.
    assertEquals(listOf("wake [AA:BB:CC:DD:EE:01]", "appeared AA:BB:CC:DD:EE:01"), host.heard)
    // Every broadcast is addressed explicitly to the receiver class found through the package
    // manager.
    assertTrue(shadowOf(app).broadcastIntents.all { it.component?.className == HostReceiver::class.java.name })
  }

  @Test
  fun bluetoothReadinessNamesWhatIsMissing() {
    val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    // With the adapter off, Bluetooth counts as available but not enabled, so readiness is false.
    shadowOf(adapter).setEnabled(false)
    assertEquals(listOf(false, true, false), CdmBlePermissionHelper.checkPermissions(app).let { listOf(it.isReady, it.isBluetoothAvailable, it.isBluetoothEnabled) })
    shadowOf(adapter).setEnabled(true)
    val missing = CdmBlePermissionHelper.checkPermissions(app)
    // With the adapter on, readiness still fails, and the missing runtime permissions are listed
    // with scan first, then connect.
    assertEquals(listOf(false, listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)), listOf(missing.isReady, missing.missingPermissions))
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    assertTrue(CdmBlePermissionHelper.checkPermissions(app).isReady)
  }
}
