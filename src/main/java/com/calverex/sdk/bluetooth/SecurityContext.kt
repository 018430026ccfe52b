package com.calverex.sdk.bluetooth

import com.calverex.sdk.ble.core.packet.bean.Ret
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The SPP link's keys and the reading of its packets. The device-info request goes under the
 * device's local key (flag 4, from the KeyProvider); once the device's random (srand) is known, the
 * session key is the first 16 bytes of HMAC-SHA256(local key, srand), used under flags 5 and 15.
 * Pairing proves the local key with HMAC-SHA256(local key, srand) itself.
 */
class SecurityContext(private val mtu: Int) {
    private var provider: KeyProvider? = null
    private var srand: ByteArray? = null
    private val assembler = FrameSplitter.Assembler()

    fun setProvider(provider: KeyProvider) {
        this.provider = provider
    }

    fun authFlag(): Int = AUTH_FLAG

    fun sessionFlag(): Int = SESSION_FLAG

    /** The key of a flag; empty when it is not known yet. */
    fun keyFor(flag: Int): ByteArray {
        val local = provider?.localKey() ?: return ByteArray(0)
        return when (flag) {
            AUTH_FLAG -> local
            SESSION_FLAG, AUDIO_FLAG -> srand?.let { hmac(local, it).copyOf(16) } ?: ByteArray(0)
            else -> ByteArray(0)
        }
    }

    /** The device-info request: the largest fragment this side reads. */
    fun deviceInfoPayload(): ByteArray = ByteBuffer.allocate(2).putShort(mtu.toShort()).array()

    fun setSrand(srand: ByteArray) {
        this.srand = srand.copyOf()
    }

    /** The pairing request: proof of the local key over the device's random. */
    fun pairPayload(): ByteArray = hmac(provider?.localKey() ?: ByteArray(16), srand ?: ByteArray(0))

    /** One frame's payload, a fragment: the packet it completes, read, or null while more are due. */
    fun decode(fragment: ByteArray): Ret? {
        val (version, encrypted) = assembler.add(fragment) ?: return null
        val plain = PacketCoder.decrypt(encrypted, ::keyFor) ?: return null
        val packet = PacketCoder.unpack(plain) ?: return null
        return Ret.parse(packet.code, version, packet.data)
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    companion object {
        const val AUTH_FLAG = 4
        const val SESSION_FLAG = 5
        const val AUDIO_FLAG = 15
    }
}
