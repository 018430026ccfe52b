/*
 * Writes integers big endian, high byte first: intToFourBytes(0x01020304) gives 01 02 03 04, and
 * intToTwoBytes keeps only the low 16 bits, so 0x12345 gives 23 45.
 */
package com.calverex.sdk.bluetooth

/** Big-endian integers as bytes, joining and hex. */
object ByteUtils {
    @JvmStatic
    fun intToFourBytes(value: Int): ByteArray =
        byteArrayOf((value ushr 24).toByte(), (value ushr 16).toByte(), (value ushr 8).toByte(), value.toByte())

    @JvmStatic
    fun intToTwoBytes(value: Int): ByteArray = byteArrayOf((value ushr 8).toByte(), value.toByte())

    /** Four bytes, as intToFourBytes. */
    @JvmStatic
    fun intToBytes(value: Int): ByteArray = intToFourBytes(value)

    /**
     * An empty list gives an empty array.
     */
    @JvmStatic
    fun concat(parts: List<ByteArray>): ByteArray = parts.fold(ByteArray(0)) { all, part -> all + part }

    @JvmStatic
    fun toHex(bytes: ByteArray?): String = HexUtils.bytesToHexString(bytes)
}
