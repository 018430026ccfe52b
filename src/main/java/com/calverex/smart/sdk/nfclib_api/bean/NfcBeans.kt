package com.calverex.smart.sdk.nfclib_api.bean

import android.nfc.Tag

/** What tapping a card does on a device: the card's uid, the device and the action. */
data class NfcCardAction(val uid: String, val devId: String, val action: String)

/** The keys this phone holds for a device it provisioned: the user, member, hardware id and phone key. */
class DeviceKeys(
    val uid: String,
    val devId: String,
    val memberId: Int,
    val isAdmin: Boolean,
    val hardwareId: Int,
    val phoneKey: ByteArray,
)

/** A device to provision with this phone, over the tag it was tapped with: the user, device and member. */
data class ProvisioningInfo(
    val tag: Tag?,
    val uid: String,
    val devId: String,
    val memberId: Int,
    val isAdmin: Boolean,
)

/** An action to perform on a device by tapping it. */
data class CardActionData(val tag: Tag, val uid: String, val devId: String, val action: Int)

/** What an NFC intent carries: the tag, its id in hex, its technologies and its NDEF text records. */
data class ParsedNfcData(val tag: Tag, val id: String, val technologies: List<String>, val records: List<String>)

sealed class ProvisioningState {
    object Connecting : ProvisioningState()
    data class Completed(val keys: DeviceKeys) : ProvisioningState()
    data class Failure(val code: Int, val message: String?) : ProvisioningState()
}

sealed class NfcActionState {
    object Connecting : NfcActionState()
    object Success : NfcActionState()
    data class Failure(val code: Int, val message: String?) : NfcActionState()
}
