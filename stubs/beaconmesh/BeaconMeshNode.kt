// Stand-in for a beacon-mesh node waiting to be activated (a device). Given its MAC, pair key and device random, it hears
// the phone's activation adverts (the vendor's manufacturer data: one extended 0x68 packet, or the halves 0x48 and 0x50),
// decrypts them (AES-CFB under the pair key, IV = random + 12 zero bytes), checks their checksum, takes the network key,
// app key, IV index, unicast and publish addresses, and answers with its activation reply: 0x69, unicast address, MAC.
package beaconmesh

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class BeaconMeshNode(mac: String, private val pairKey: ByteArray, private val deviceRand: ByteArray) {
  private val mac = mac.replace(":", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
  private var firstHalf: ByteArray? = null
  /** What activation gave it: net key, app key (hex), IV index, unicast and publish address. */
  var activation: Map<String, Any>? = null
    private set

  /** Hears one advert's manufacturer data; returns its reply, or null. */
  fun hear(packet: ByteArray?): ByteArray? {
    if (packet == null || packet.isEmpty()) return null
    val plain = when (packet[0].toInt() and 0xFF) {
      0x68 -> if (packet.size == 50 && packet.copyOfRange(1, 7).contentEquals(mac)) decrypt(packet.copyOfRange(7, 50)) else null
      0x48 -> { if (ownSuffix(packet)) firstHalf = packet.copyOfRange(4, 26); null }
      0x50 -> firstHalf?.takeIf { ownSuffix(packet) }?.let { decrypt(it + packet.copyOfRange(4, 26)) }
      else -> null
    } ?: return null
    // The extended form carries 0x00 before the 41 plain bytes; the halves carry 43 plain bytes and two zero bytes.
    val body = if (plain.size == 43) plain.copyOfRange(1, 42) else plain.copyOfRange(0, 41)
    val sum = plain.copyOfRange(0, plain.size - 1).sumOf { it.toInt() and 0xFF } and 0xFF
    if (sum != (plain.last().toInt() and 0xFF)) return null
    activation = mapOf(
      "netKey" to hex(body.copyOfRange(0, 16)), "appKey" to hex(body.copyOfRange(16, 32)),
      "ivIndex" to body.copyOfRange(33, 37).fold(0) { all, b -> (all shl 8) or (b.toInt() and 0xFF) },
      "unicast" to hex(body.copyOfRange(37, 39)), "publish" to hex(body.copyOfRange(39, 41)))
    return byteArrayOf(0x69) + body.copyOfRange(37, 39) + mac
  }

  private fun ownSuffix(packet: ByteArray) = packet.size == 26 && packet.copyOfRange(1, 4).contentEquals(mac.copyOfRange(3, 6))

  private fun decrypt(data: ByteArray): ByteArray = Cipher.getInstance("AES/CFB/NoPadding").run {
    init(Cipher.DECRYPT_MODE, SecretKeySpec(pairKey, "AES"), IvParameterSpec(deviceRand + ByteArray(12)))
    doFinal(data)
  }

  private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }
}
