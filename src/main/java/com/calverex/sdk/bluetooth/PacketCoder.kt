package com.calverex.sdk.bluetooth

import com.calverex.sdk.ble.core.bean.DpsCombine
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The SPP link's packets. A plain packet is sequence (4 bytes), acknowledged sequence (4), code (2),
 * length (2) and data. On the link it goes as the security flag (1 byte) then, with flag 0, the
 * plain packet, else a 16-byte nonce and the packet AES-128-CBC encrypted under the flag's key with
 * the nonce as IV.
 */
object PacketCoder {
    private val random = SecureRandom()

    /** One packet as read back: its sequence, acknowledged sequence, code and data. */
    class Packet(val sequence: Int, val ack: Int, val code: Int, val data: ByteArray)

    fun pack(sequence: Int, ack: Int, code: Int, data: ByteArray, len: Int): ByteArray =
        ByteBuffer.allocate(12 + len).putInt(sequence).putInt(ack).putShort(code.toShort()).putShort(len.toShort())
            .put(data, 0, len).array()

    fun unpack(plain: ByteArray): Packet? {
        if (plain.size < 12) return null
        val buffer = ByteBuffer.wrap(plain)
        val sequence = buffer.int
        val ack = buffer.int
        val code = buffer.short.toInt() and 0xFFFF
        val len = buffer.short.toInt() and 0xFFFF
        if (buffer.remaining() < len) return null
        return Packet(sequence, ack, code, ByteArray(len).also(buffer::get))
    }

    fun nonce(): ByteArray = ByteArray(16).also(random::nextBytes)

    fun encrypt(key: ByteArray, flag: Int, nonce: ByteArray, plain: ByteArray): ByteArray {
        if (flag == 0) return byteArrayOf(0) + plain
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, 0, 16, "AES"), IvParameterSpec(nonce))
        return byteArrayOf(flag.toByte()) + nonce + cipher.doFinal(plain)
    }

    /** The plain packet of [encrypted], with the key its flag names; null when it can't be read. */
    fun decrypt(encrypted: ByteArray, keyFor: (Int) -> ByteArray): ByteArray? {
        if (encrypted.isEmpty()) return null
        val flag = encrypted[0].toInt() and 0xFF
        if (flag == 0) return encrypted.copyOfRange(1, encrypted.size)
        val key = keyFor(flag)
        if (key.size < 16 || encrypted.size < 17) return null
        return runCatching {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, 0, 16, "AES"), IvParameterSpec(encrypted, 1, 16))
            cipher.doFinal(encrypted, 17, encrypted.size - 17)
        }.getOrNull()
    }

    /** DPs to send: ack wanted (1), sequence (4), count (1), then each DP's id (1), type (1), length (2), value. */
    fun dpsPayload(needAck: Boolean, sequence: Int, ids: List<Int>?, types: List<Int>?, values: List<DpsCombine.Value>?): ByteArray {
        val dpIds = ids.orEmpty()
        val out = ByteBuffer.allocate(6 + dpIds.indices.sumOf { 4 + values!![it].len })
        out.put(if (needAck) 1 else 0).putInt(sequence).put(dpIds.size.toByte())
        dpIds.forEachIndexed { i, id ->
            out.put(id.toByte()).put(types!![i].toByte()).putShort(values!![i].len.toShort()).put(values[i].data)
        }
        return out.array()
    }

    /** The DPs of a DP payload's entries (from [offset]), by id. */
    fun readDps(data: ByteArray, offset: Int, count: Int): Map<Int, ByteArray> {
        val buffer = ByteBuffer.wrap(data, offset, data.size - offset)
        return (0 until count).associate {
            val id = buffer.get().toInt() and 0xFF
            buffer.get()
            id to ByteArray(buffer.short.toInt() and 0xFFFF).also(buffer::get)
        }
    }
}
