package com.calverex.sdk.device

import android.content.Intent
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Handler
import android.os.Looper
import com.alibaba.fastjson.JSON
import com.calverex.smart.android.base.ThingSmartSdk
import com.calverex.smart.android.base.mmkv.manager.MMKVManager
import com.calverex.smart.sdk.internal.bean.PersistedCardDetails
import com.calverex.smart.sdk.internal.exception.NfcException
import com.calverex.smart.sdk.nfclib_api.bean.CardActionData
import com.calverex.smart.sdk.nfclib_api.bean.DeviceKeys
import com.calverex.smart.sdk.nfclib_api.bean.NfcActionState
import com.calverex.smart.sdk.nfclib_api.bean.NfcCardAction
import com.calverex.smart.sdk.nfclib_api.bean.ParsedNfcData
import com.calverex.smart.sdk.nfclib_api.bean.ProvisioningInfo
import com.calverex.smart.sdk.nfclib_api.bean.ProvisioningState
import com.calverex.smart.sdk.nfclib_api.callback.Cancellable
import com.calverex.smart.sdk.nfclib_api.callback.StateCallback
import com.calverex.smart.sdk.nfclib_api.exception.NfcParseException
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The NFC device plugin's work. Card actions and device keys are kept on the phone. An NFC device is
 * reached over ISO-DEP: SELECT of the application F0 01 02 03 04 05 06, then
 * - PROVISION (80 10): member id (2 bytes), admin flag, a new 16-byte phone key; the device answers
 *   its 4-byte hardware id, and the phone keeps the key;
 * - ACTION (80 20): member id, a counter that only grows (4 bytes), the action byte and the first 8
 *   bytes of HMAC-SHA256 over those under the phone key; the device answers 90 00 when the tag is its
 *   member's.
 * Each answer ends with its status word; anything but 90 00 is a refusal (1004).
 */
class NfcManager {
    private val store by lazy { MMKVManager(ThingSmartSdk.getApplication(), "thing_nfc", false) }
    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor()

    fun findNfcCardAction(uid: String, devId: String): NfcCardAction? =
        store.getString("action.$devId.$uid", null)?.let { NfcCardAction(uid, devId, it) }

    fun storeNfcCardAction(info: NfcCardAction): Boolean =
        info.uid.isNotEmpty() && info.devId.isNotEmpty() && store.putString("action.${info.devId}.${info.uid}", info.action)

    fun findDeviceKeys(uid: String, devId: String): DeviceKeys? {
        val details = store.getString("keys.$devId.$uid", null)?.let { JSON.parseObject(it, PersistedCardDetails::class.java) } ?: return null
        val key = details.phoneKey ?: return null
        return DeviceKeys(uid, devId, details.memberId, details.isAdmin, details.hardwareId, key)
    }

    /** The PROVISION command's data for this member, with a new phone key. */
    suspend fun buildProvisioningData(info: ProvisioningInfo): ByteArray = withContext(Dispatchers.Default) { provisioningData(info) }

    private fun provisioningData(info: ProvisioningInfo): ByteArray {
        if (info.memberId !in 0..0xFFFF) throw NfcException(1006, "member id out of range")
        return ByteBuffer.allocate(19).putShort(info.memberId.toShort()).put(if (info.isAdmin) 1 else 0)
            .put(SecureBytesGenerator.randomBytes(16)).array()
    }

    fun provisionDevice(info: ProvisioningInfo, callback: StateCallback<ProvisioningState>): Cancellable =
        session(info.tag, callback, ProvisioningState.Connecting, { code, message -> ProvisioningState.Failure(code, message) }) { device ->
            val data = provisioningData(info)
            val answer = command(device, 0x10, data)
            if (answer.size != 4) throw NfcException(1004, "no hardware id")
            val details = PersistedCardDetails(info.isAdmin, info.memberId, data.copyOfRange(3, 19),
                ByteBuffer.wrap(answer).int, System.currentTimeMillis())
            store.putString("keys.${info.devId}.${info.uid}", JSON.toJSONString(details))
            store.remove("counter.${info.devId}.${info.uid}")
            ProvisioningState.Completed(findDeviceKeys(info.uid, info.devId)!!)
        }

    fun performCardAction(data: CardActionData, callback: StateCallback<NfcActionState>): Cancellable =
        session(data.tag, callback, NfcActionState.Connecting, { code, message -> NfcActionState.Failure(code, message) }) { device ->
            val keys = findDeviceKeys(data.uid, data.devId) ?: throw NfcException(1005, "the device is not provisioned")
            val counterKey = "counter.${data.devId}.${data.uid}"
            val counter = (store.getString(counterKey, "0")!!.toInt()) + 1
            store.putString(counterKey, counter.toString())
            val signed = ByteBuffer.allocate(7).putShort(keys.memberId.toShort()).putInt(counter).put(data.action.toByte()).array()
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(keys.phoneKey, "HmacSHA256")) }.doFinal(signed)
            command(device, 0x20, signed + mac.copyOf(8))
            NfcActionState.Success
        }

    @Throws(NfcParseException::class)
    fun parseNfcIntent(intent: Intent): ParsedNfcData {
        @Suppress("DEPRECATION")
        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG) ?: throw NfcParseException("the intent carries no tag")
        @Suppress("DEPRECATION")
        val messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES).orEmpty()
        val records = messages.filterIsInstance<android.nfc.NdefMessage>().flatMap { it.records.toList() }.map(::text)
        return ParsedNfcData(tag, tag.id.joinToString("") { "%02X".format(it) }, tag.techList.map { it.substringAfterLast('.') }, records)
    }

    /** A text record's text (past its status byte and language code); any other record's payload as text. */
    private fun text(record: NdefRecord): String {
        val payload = record.payload
        if (record.tnf == NdefRecord.TNF_WELL_KNOWN && record.type.contentEquals(NdefRecord.RTD_TEXT) && payload.isNotEmpty()) {
            return String(payload, 1 + (payload[0].toInt() and 0x3F), payload.size - 1 - (payload[0].toInt() and 0x3F))
        }
        return String(payload)
    }

    /** Runs [work] against the tag's device on the NFC thread; each state reaches [callback] on the main thread. */
    private fun <S> session(tag: Tag?, callback: StateCallback<S>, connecting: S, failure: (Int, String?) -> S, work: (IsoDep) -> S): Cancellable {
        val cancelled = AtomicBoolean()
        fun post(state: S) = main.post { if (!cancelled.get()) callback.onStateChanged(state) }
        post(connecting)
        val job = io.submit {
            val state = try {
                val device = tag?.let { IsoDep.get(it) } ?: throw NfcException(1001, "not an ISO-DEP tag")
                device.use {
                    it.connect()
                    val selected = it.transceive(SELECT)
                    if (!ok(selected)) throw NfcException(1004, "no provisioning application")
                    work(it)
                }
            } catch (error: NfcException) {
                failure(error.code, error.message)
            } catch (error: IOException) {
                failure(1002, error.message)
            } catch (error: RuntimeException) {
                failure(1002, error.message)
            }
            post(state)
        }
        return object : Cancellable {
            override fun cancel() {
                cancelled.set(true)
                job.cancel(true)
            }
        }
    }

    /** Sends one command; returns its answer without the status word, or fails when it is not 90 00. */
    private fun command(device: IsoDep, instruction: Int, data: ByteArray): ByteArray {
        val answer = device.transceive(byteArrayOf(0x80.toByte(), instruction.toByte(), 0, 0, data.size.toByte()) + data)
        if (!ok(answer)) throw NfcException(1004, "the device refused")
        return answer.copyOf(answer.size - 2)
    }

    private fun ok(answer: ByteArray) =
        answer.size >= 2 && answer[answer.size - 2] == 0x90.toByte() && answer[answer.size - 1] == 0.toByte()

    private companion object {
        val SELECT = byteArrayOf(0, 0xA4.toByte(), 4, 0, 7, 0xF0.toByte(), 1, 2, 3, 4, 5, 6)
    }
}
