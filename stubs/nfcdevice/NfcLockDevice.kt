// Stand-in for an NFC device at the other end of provisioning (a device, e.g. a lock): it answers the ISO-DEP
// commands of the SDK's NfcManager. Given its hardware id, it keeps the members that provision it with their phone
// keys and the last counter each used; PROVISION takes a member id not yet taken and answers the hardware id, ACTION
// is accepted when its counter is newer and its MAC is the member's. Status words: 90 00 done, 69 85 member id taken,
// 69 82 wrong MAC or old counter, 6A 88 unknown member, 6D 00 unknown command, 6A 82 not selected.
package nfcdevice

import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class NfcLockDevice(private val hardwareId: Int) {
  private val keys = mutableMapOf<Int, ByteArray>()
  private val counters = mutableMapOf<Int, Int>()
  private var selected = false
  /** The actions done, oldest first. */
  val actions = mutableListOf<Int>()

  @Synchronized
  fun transceive(apdu: ByteArray): ByteArray {
    if (apdu.size >= 12 && apdu[1] == 0xA4.toByte()) {
      selected = apdu.copyOfRange(5, 12).contentEquals(byteArrayOf(0xF0.toByte(), 1, 2, 3, 4, 5, 6))
      return if (selected) OK else byteArrayOf(0x6A, 0x82.toByte())
    }
    if (!selected || apdu.size < 5) return byteArrayOf(0x6A, 0x82.toByte())
    val data = ByteBuffer.wrap(apdu, 5, apdu.size - 5)
    return when (apdu[1].toInt()) {
      0x10 -> {
        val member = data.short.toInt() and 0xFFFF
        data.get()
        if (member in keys) return byteArrayOf(0x69, 0x85.toByte())
        keys[member] = ByteArray(16).also { data.get(it) }
        ByteBuffer.allocate(4).putInt(hardwareId).array() + OK
      }
      0x20 -> {
        val signed = apdu.copyOfRange(5, 12)
        val member = data.short.toInt() and 0xFFFF
        val counter = data.int
        val action = data.get().toInt()
        val mac = ByteArray(8).also { data.get(it) }
        val key = keys[member] ?: return byteArrayOf(0x6A, 0x88.toByte())
        val expected = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(signed).copyOf(8)
        if (!expected.contentEquals(mac) || counter <= (counters[member] ?: 0)) return byteArrayOf(0x69, 0x82.toByte())
        counters[member] = counter
        actions += action
        OK
      }
      else -> byteArrayOf(0x6D, 0)
    }
  }

  private companion object {
    val OK = byteArrayOf(0x90.toByte(), 0)
  }
}
