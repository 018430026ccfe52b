package com.calverex.sdk.bluetooth

/**
 * The SPP link's frame: 55 AA, version, length (2 bytes, big endian), header check, payload and
 * sum8, the low byte of the sum of every byte before it. The header check is
 * version ^ lengthH ^ lengthL ^ 0x5A.
 */
object SlhFrameCodec {
    fun encode(payload: ByteArray): ByteArray {
        require(payload.size <= 0xFFFF) { "payload longer than 65535 bytes" }
        val frame = byteArrayOf(0x55, 0xAA.toByte()) + packLength(0, payload.size shr 8, payload.size and 0xFF) + payload
        return frame + frame.sumOf { it.toInt() and 0xFF }.toByte()
    }

    fun verify(ver: Int, lenH: Int, lenL: Int, hdr: Int): Boolean = hdr == check(ver, lenH, lenL)

    fun computeLength(lenH: Int, lenL: Int): Int = ((lenH and 0xFF) shl 8) or (lenL and 0xFF)

    /** The four header bytes after the sync: version, length high, length low, header check. */
    fun packLength(ver: Int, lenH: Int, lenL: Int): ByteArray =
        byteArrayOf(ver.toByte(), lenH.toByte(), lenL.toByte(), check(ver, lenH, lenL).toByte())

    private fun check(ver: Int, lenH: Int, lenL: Int) = (ver xor lenH xor lenL xor 0x5A) and 0xFF
}
