/*
 * Exposes NFC card, key and provisioning operations as a component service for IThingNfcPlugin.
 * Most calls are forwarded directly and synchronously to one lazily created NfcManager, while
 * generateSecureRandomBytes goes to SecureBytesGenerator instead. Only generateProvisioningData
 * runs inside the class's own coroutine scope, reporting either the built data or an error code to
 * its callback.
 */
package com.calverex.smart.sdk

import android.app.Application
import android.content.Intent
import com.calverex.sdk.core.AbstractComponentService
import com.calverex.sdk.device.NfcManager
import com.calverex.sdk.device.SecureBytesGenerator
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.components.annotation.ThingComponentsService
import com.calverex.smart.sdk.internal.exception.NfcException
import com.calverex.smart.sdk.nfclib_api.IThingNfcPlugin
import com.calverex.smart.sdk.nfclib_api.bean.CardActionData
import com.calverex.smart.sdk.nfclib_api.bean.DeviceKeys
import com.calverex.smart.sdk.nfclib_api.bean.NfcActionState
import com.calverex.smart.sdk.nfclib_api.bean.NfcCardAction
import com.calverex.smart.sdk.nfclib_api.bean.ParsedNfcData
import com.calverex.smart.sdk.nfclib_api.bean.ProvisioningInfo
import com.calverex.smart.sdk.nfclib_api.bean.ProvisioningState
import com.calverex.smart.sdk.nfclib_api.callback.Cancellable
import com.calverex.smart.sdk.nfclib_api.callback.NfcDataCallback
import com.calverex.smart.sdk.nfclib_api.callback.StateCallback
import com.calverex.smart.sdk.nfclib_api.exception.NfcParseException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@ThingComponentsService(IThingNfcPlugin::class)
class ThingNfcPlugin : AbstractComponentService(), IThingNfcPlugin {

    /**
     * Created on first use and then shared by every method, so constructing the plugin does not
     * construct the manager.
     */
    private val nfcManager by lazy { NfcManager() }

    /**
     * SupervisorJob keeps one failed provisioning job from cancelling the scope or later jobs;
     * Main.immediate starts the body at once when already on the main thread, and the callbacks
     * below resume on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Single access point for the shared manager used by every method below.
     */
    private fun getManagerOrThrow(): NfcManager = nfcManager

    override fun findNfcCardAction(uid: String, devId: String): NfcCardAction? {
        return getManagerOrThrow().findNfcCardAction(uid, devId)
    }

    override fun storeNfcCardAction(info: NfcCardAction): Boolean {
        return getManagerOrThrow().storeNfcCardAction(info)
    }

    override fun findDeviceKeys(uid: String, devId: String): DeviceKeys? {
        return getManagerOrThrow().findDeviceKeys(uid, devId)
    }

    /**
     * Does not touch the NFC manager; the length is passed unchanged to SecureBytesGenerator.
     */
    override fun generateSecureRandomBytes(length: Int): ByteArray {
        return SecureBytesGenerator.randomBytes(length)
    }

    override fun provisionDevice(
        provisioningInfo: ProvisioningInfo,
        callback: StateCallback<ProvisioningState>
    ): Cancellable {
        return getManagerOrThrow().provisionDevice(provisioningInfo, callback)
    }

    override fun generateProvisioningData(
        provisioningInfo: ProvisioningInfo,
        callback: NfcDataCallback
    ): Cancellable {
        // If buildProvisioningData never suspends and the call is made on the main thread, the
        // callback fires before this method returns its Cancellable; otherwise it fires later.
        val job = scope.launch {
            try {
                val data = getManagerOrThrow().buildProvisioningData(provisioningInfo)
                callback.onSuccess(data)
            } catch (e: Exception) {
                L.e(TAG, "generateProvisioningData failed", e)
                // An NfcException supplies its own code; any other exception is reported as 1003
                // with its message, e.g. IllegalStateException("x") becomes onFailure(1003, "x").
                callback.onFailure(
                    (e as? NfcException)?.code ?: 1003,
                    e.message
                )
            }
        }
        // The launched job is handed to JobCancellable, which is the caller's only handle on this
        // work.
        return JobCancellable(job)
    }

    /**
     * Parse failures surface as NfcParseException, declared here for Java callers; no callback is
     * involved.
     */
    @Throws(NfcParseException::class)
    override fun parseNfcIntent(intent: Intent): ParsedNfcData {
        return getManagerOrThrow().parseNfcIntent(intent)
    }

    override fun performCardAction(
        cardData: CardActionData,
        callback: StateCallback<NfcActionState>
    ): Cancellable {
        return getManagerOrThrow().performCardAction(cardData, callback)
    }

    /**
     * Both lifecycle hooks are empty: nothing is prepared at init, and the manager is built only
     * on the first call.
     */
    override fun init(p0: Application) {
    }

    override fun dependencies() {
    }

    companion object {
        private const val TAG = "thingNfc_ThingNfcPlugin"
    }
}
