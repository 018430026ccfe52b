/*
 * Drives the SDK's NFC plugins, looked up through PluginManager, against Robolectric's NFC
 * adapter. The card reader reports a sequence of states for each tapped mock tag, and the NFC
 * plugin provisions and operates a lock reached over ISO-DEP. Tags are built from hex ids and
 * technology extras. Transceive on any tag whose id is listed in NfcDeviceIsoDep.devices goes to
 * its NfcLockDevice. Results come back through callbacks, so each test runs the main looper, and
 * settle also sleeps so work on other threads can finish; the shared device map is emptied after
 * each test.
 */
package com.calverex.smart.sdk

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Looper
import com.calverex.sdk.core.PluginManager
import com.calverex.smart.android.base.ThingSmartSdk
import com.calverex.smart.sdk.nfclib_api.IThingNfcPlugin
import com.calverex.smart.sdk.nfclib_api.IThingPhysicalNfcCardReaderPlugin
import com.calverex.smart.sdk.nfclib_api.api.performCardActionFlow
import com.calverex.smart.sdk.nfclib_api.api.provisionDeviceFlow
import com.calverex.smart.sdk.nfclib_api.bean.CardActionData
import com.calverex.smart.sdk.nfclib_api.bean.NfcActionState
import com.calverex.smart.sdk.nfclib_api.bean.NfcCardAction
import com.calverex.smart.sdk.nfclib_api.bean.PhysicalNfcCardIdByteOrder
import com.calverex.smart.sdk.nfclib_api.bean.PhysicalNfcCardType
import com.calverex.smart.sdk.nfclib_api.bean.PhysicalNfcReadOptions
import com.calverex.smart.sdk.nfclib_api.bean.PhysicalNfcReadState
import com.calverex.smart.sdk.nfclib_api.bean.ProvisioningInfo
import com.calverex.smart.sdk.nfclib_api.bean.ProvisioningState
import com.calverex.smart.sdk.nfclib_api.callback.NfcDataCallback
import com.calverex.smart.sdk.nfclib_api.utils.NfcStatus
import java.time.Duration
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import nfcdevice.NfcLockDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNfcAdapter

/** The SDK's NFC plugins, found through PluginManager, with tags and an NFC device handed to the phone's adapter. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NfcDeviceIsoDep::class])
class NfcTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * A started activity is built because startReading takes an activity.
   */
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

  /**
   * SDK and plugin manager come first, then permission, feature, hardware and an enabled adapter,
   * so the reader reports ENABLED.
   */
  init {
    ThingSmartSdk.init(app)
    PluginManager.init(app)
    shadowOf(app).grantPermissions("android.permission.NFC")
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    ShadowNfcAdapter.setNfcHardwareExists(true)
    shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
  }

  @After
  fun forget() = NfcDeviceIsoDep.devices.clear()

  /**
   * Two hex digits per byte, e.g. "04A1" gives 0x04 and 0xA1, which is -95 as a signed byte.
   */
  private fun hex(text: String) = text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

  /** A tag with these technologies (TagTechnology's numbers) and their extras. */
  private fun tag(id: String, vararg techs: Pair<Int, Bundle>): Tag =
    Tag.createMockTag(hex(id), techs.map { it.first }.toIntArray(), techs.map { it.second }.toTypedArray(), 0L)

  /**
   * Technology 1 is NfcA; this sak of 0x08 is what the reader later reports as sak 8.
   */
  private val nfcA = 1 to Bundle().apply { putShort("sak", 0x08); putByteArray("atqa", byteArrayOf(4, 0)) }
  private val isoDep = 3 to Bundle()
  private val nfcF = 4 to Bundle().apply { putByteArray("systemcode", byteArrayOf(0x12, 0xFC.toByte())); putByteArray("pmm", ByteArray(8)) }
  private val nfcV = 5 to Bundle().apply { putByte("respflags", 0); putByte("dsfid", 0) }

  /**
   * Looked up on every use; the !! fails the test if no such plugin is registered.
   */
  private val reader get() = PluginManager.service(IThingPhysicalNfcCardReaderPlugin::class.java)!!

  /** Starts a read, taps [tag] (when given), and returns the states that reached the caller. */
  private fun read(tag: Tag?, options: PhysicalNfcReadOptions = PhysicalNfcReadOptions.DEFAULT, wait: Duration = Duration.ZERO): List<PhysicalNfcReadState> {
    val states = mutableListOf<PhysicalNfcReadState>()
    // Every state the reader reports is collected in order.
    reader.startReading(activity, options) { states += it }
    // Running the looper first lets the read start before any tag arrives.
    shadowOf(Looper.getMainLooper()).idle()
    tag?.let { shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(it) }
    // idleFor moves the main looper's clock on, so a timed-out read can end within the test.
    shadowOf(Looper.getMainLooper()).idleFor(wait)
    return states
  }

  @Test
  fun aCardsIdIsReadAsItsTypeSays() {
    assertEquals(NfcStatus.ENABLED, reader.getReaderCapability(app).status)
    val a = read(tag("04A1B2C3D4E5F6", nfcA)).last() as PhysicalNfcReadState.Success
    assertEquals(listOf("04A1B2C3D4E5F6", PhysicalNfcCardType.ISO14443_A, 8, true), listOf(a.card.cardId, a.card.cardType, a.card.sak, a.card.idStable))
    // The NfcV id comes back byte-reversed: 01 02 03 04 05 06 0E E0 becomes E0 0E 06 05 04 03 02
    // 01, and the order is marked REVERSED.
    val v = read(tag("0102030405060EE0", nfcV)).last() as PhysicalNfcReadState.Success
    assertEquals(listOf("E00E060504030201", PhysicalNfcCardIdByteOrder.REVERSED), listOf(v.card.cardId, v.card.byteOrder))
    val f = read(tag("0123456789ABCDEF", nfcF)).last() as PhysicalNfcReadState.Success
    assertEquals(PhysicalNfcCardType.FELICA, f.card.cardType)
  }

  @Test
  fun randomIdsTimeoutsAndCancelledReadsFail() {
    // Under the default options this four-byte id gets through WaitingForCard and Reading, then
    // fails with 30006.
    val states = read(tag("08112233", nfcA))
    assertEquals(listOf(PhysicalNfcReadState.WaitingForCard, PhysicalNfcReadState.Reading), states.take(2))
    assertEquals(30006, (states.last() as PhysicalNfcReadState.Failure).code)
    // With rejectKnownRandomIds off, the same id is accepted but marked as not stable.
    val accepted = read(tag("08112233", nfcA), PhysicalNfcReadOptions(rejectKnownRandomIds = false)).last() as PhysicalNfcReadState.Success
    assertEquals(false, accepted.card.idStable)
    // With no tag and the clock moved on 61 seconds, the read ends with 30008.
    assertEquals(30008, (read(null, wait = Duration.ofSeconds(61)).last() as PhysicalNfcReadState.Failure).code)
    val cancelled = mutableListOf<PhysicalNfcReadState>()
    // Cancelling the returned handle before any tag arrives ends the read with 30009 once the
    // looper runs.
    reader.startReading(activity, PhysicalNfcReadOptions.DEFAULT) { cancelled += it }.cancel()
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(30009, (cancelled.last() as PhysicalNfcReadState.Failure).code)
    shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false)
    // Once the adapter is disabled, a read fails with 30002.
    assertEquals(30002, (read(null).last() as PhysicalNfcReadState.Failure).code)
  }

  private val nfc get() = PluginManager.service(IThingNfcPlugin::class.java)!!

  /** Lets the NFC thread answer and the main thread deliver. */
  private fun settle() = repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

  @Test
  fun aDeviceIsProvisionedThenOpensForItsMemberOnly() {
    val lock = NfcLockDevice(0x0A0B0C0D)
    val lockTag = tag("04AABBCCDDEEFF", nfcA, isoDep)
    // The id is keyed as a list because arrays compare by identity in a map, and a copy of the id
    // would never match.
    NfcDeviceIsoDep.devices[lockTag.id.toList()] = lock
    val provisioned = mutableListOf<ProvisioningState>()
    nfc.provisionDevice(ProvisioningInfo(lockTag, "user-1", "lock-1", 7, true)) { provisioned += it }
    // settle gives the NFC thread about 400 ms in 20 ms steps, running the main looper between
    // them.
    settle()
    val keys = (provisioned.last() as ProvisioningState.Completed).keys
    // The member id comes from the request and the hardware id from the lock; the phone key is 16
    // bytes.
    assertEquals(listOf(7, 0x0A0B0C0D, 16), listOf(keys.memberId, keys.hardwareId, keys.phoneKey.size))
    assertEquals(0x0A0B0C0D, nfc.findDeviceKeys("user-1", "lock-1")!!.hardwareId)
    val actions = mutableListOf<NfcActionState>()
    // Both actions are queued before settling; user-2 was never provisioned on lock-1.
    nfc.performCardAction(CardActionData(lockTag, "user-1", "lock-1", 1)) { actions += it }
    nfc.performCardAction(CardActionData(lockTag, "user-2", "lock-1", 1)) { actions += it }
    settle()
    // Both actions reach Connecting; the first succeeds.
    assertEquals(listOf(NfcActionState.Connecting, NfcActionState.Connecting, NfcActionState.Success), actions.take(3))
    // The second ends with 1005.
    assertEquals(1005, (actions.last() as NfcActionState.Failure).code)
    // Only one action reaches the lock.
    assertEquals(listOf(1), lock.actions)
    // The same member id can't be taken twice.
    val again = mutableListOf<ProvisioningState>()
    // Member id 7 is already taken on this lock, so provisioning another user under it fails with
    // 1004.
    nfc.provisionDevice(ProvisioningInfo(lockTag, "user-2", "lock-1", 7, false)) { again += it }
    settle()
    assertEquals(1004, (again.last() as ProvisioningState.Failure).code)
  }

  @Test
  fun theFlowWrappersEndWithTheOperation() {
    val lockTag = tag("04010203040506", nfcA, isoDep)
    NfcDeviceIsoDep.devices[lockTag.id.toList()] = NfcLockDevice(42)
    var provisioned = emptyList<ProvisioningState>()
    var acted = emptyList<NfcActionState>()
    // Provisioning and the card action run one after the other in a single coroutine, each
    // collected to a list.
    val flows = CoroutineScope(Dispatchers.Unconfined).launch {
      provisioned = nfc.provisionDeviceFlow(ProvisioningInfo(lockTag, "user-3", "lock-3", 1, false)).toList()
      acted = nfc.performCardActionFlow(CardActionData(lockTag, "user-3", "lock-3", 2)).toList()
    }
    // Up to 100 settle rounds, stopping once the coroutine has finished.
    repeat(100) { if (!flows.isCompleted) settle() }
    // The states are the failure message, so a wrong sequence is printed.
    assertTrue(provisioned.toString(), provisioned.first() == ProvisioningState.Connecting && provisioned.last() is ProvisioningState.Completed)
    assertEquals(listOf(NfcActionState.Connecting, NfcActionState.Success), acted)
  }

  @Test
  fun cardActionsIntentsAndProvisioningDataAreTheSdks() {
    assertTrue(nfc.storeNfcCardAction(NfcCardAction("04A1B2C3D4E5F6", "lock-1", "unlock")))
    assertEquals("unlock", nfc.findNfcCardAction("04A1B2C3D4E5F6", "lock-1")!!.action)
    // Stored actions are looked up per card and lock, so the same card on another lock finds
    // nothing.
    assertEquals(null, nfc.findNfcCardAction("04A1B2C3D4E5F6", "lock-2"))
    assertEquals(24, nfc.generateSecureRandomBytes(24).size)
    val tag = tag("04A1B2C3D4E5F6", nfcA)
    val intent = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
      .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(NdefMessage(NdefRecord.createTextRecord("en", "lock-1"))))
    val parsed = nfc.parseNfcIntent(intent)
    // The id comes back as hex, the technologies by class name, and the text record as its plain
    // text.
    assertEquals(listOf("04A1B2C3D4E5F6", listOf("NfcA"), listOf("lock-1")), listOf(parsed.id, parsed.technologies, parsed.records))
    var data: ByteArray? = null
    var failure = 0
    val callback = object : NfcDataCallback {
      override fun onSuccess(bytes: ByteArray) { data = bytes }
      override fun onFailure(code: Int, message: String?) { failure = code }
    }
    // 258 is 0x0102; the data begins with its two bytes, 1 and 2, followed by 1.
    nfc.generateProvisioningData(ProvisioningInfo(null, "user-1", "lock-1", 258, true), callback)
    settle()
    assertEquals(listOf(1, 2, 1), data!!.take(3).map { it.toInt() })
    // 70,000 is above 65,535, the largest two-byte value, and the expected result is failure code
    // 1006.
    nfc.generateProvisioningData(ProvisioningInfo(null, "user-1", "lock-1", 70_000, true), callback)
    settle()
    assertEquals(1006, failure)
  }
}
