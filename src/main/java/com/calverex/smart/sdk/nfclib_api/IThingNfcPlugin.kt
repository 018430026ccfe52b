package com.calverex.smart.sdk.nfclib_api

import android.content.Intent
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

/**
 * The SDK's NFC device plugin: the card actions and device keys kept on the phone, provisioning an
 * NFC device with this phone's key, and actions performed on a device by tapping it.
 */
interface IThingNfcPlugin {
    fun findNfcCardAction(uid: String, devId: String): NfcCardAction?

    fun storeNfcCardAction(info: NfcCardAction): Boolean

    fun findDeviceKeys(uid: String, devId: String): DeviceKeys?

    fun generateSecureRandomBytes(length: Int): ByteArray

    fun provisionDevice(provisioningInfo: ProvisioningInfo, callback: StateCallback<ProvisioningState>): Cancellable

    fun generateProvisioningData(provisioningInfo: ProvisioningInfo, callback: NfcDataCallback): Cancellable

    @Throws(NfcParseException::class)
    fun parseNfcIntent(intent: Intent): ParsedNfcData

    fun performCardAction(cardData: CardActionData, callback: StateCallback<NfcActionState>): Cancellable
}
