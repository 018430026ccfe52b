package com.calverex.smart.sdk

import android.nfc.tech.IsoDep
import nfcdevice.NfcLockDevice
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowIsoDep

/** The phone's ISO-DEP link: a tag placed on an NFC device stand-in talks to it, any other as Robolectric's. */
@Implements(IsoDep::class)
class NfcDeviceIsoDep : ShadowIsoDep() {
  @RealObject private lateinit var real: IsoDep

  @Implementation
  override fun transceive(data: ByteArray): ByteArray =
    devices[real.tag.id.toList()]?.transceive(data) ?: super.transceive(data)

  companion object {
    /** The NFC device behind each tag id. */
    val devices = mutableMapOf<List<Byte>, NfcLockDevice>()
  }
}
