/*
 * Turns a raw NFC tag id into an uppercase hex string and records whether the bytes were reversed.
 * Ids that are empty or longer than 8 bytes give null. ISO 15693 ids must also be exactly 8 bytes
 * and have the 0xE0 marker at one end. A separate check flags 4-byte NFC-A-family ids that begin
 * with 0x08.
 */
package com.calverex.smart.sdk.internal.nfc

import com.calverex.smart.sdk.nfclib_api.bean.PhysicalNfcCardIdByteOrder
import com.calverex.smart.sdk.nfclib_api.bean.PhysicalNfcCardType
import java.util.Locale

internal object PhysicalNfcCardIdNormalizer {
    private const val ISO15693_PREFIX = 0xE0
    private const val MAX_ID_LENGTH = 8

    internal data class Result(
        val cardId: String,
        val byteOrder: PhysicalNfcCardIdByteOrder
    )

    fun normalize(rawId: ByteArray, cardType: PhysicalNfcCardType): Result? {
        if (rawId.isEmpty() || rawId.size > MAX_ID_LENGTH) {
            return null
        }

        if (cardType != PhysicalNfcCardType.ISO15693) {
            return Result(rawId.toHex(), PhysicalNfcCardIdByteOrder.AS_READ)
        }

        /**
         * The length check above lets through ISO 15693 ids of 1 to 7 bytes, so they are rejected
         * here.
         */
        if (rawId.size != 8) {
            return null
        }

        // An ISO 15693 id carries the 0xE0 marker either first (as read) or last (reversed).
        val leadingByte = rawId.first().toUnsignedInt()
        if (leadingByte == ISO15693_PREFIX) {
            return Result(rawId.toHex(), PhysicalNfcCardIdByteOrder.AS_READ)
        }

        /**
         * This is reached only when the first byte isn't 0xE0. For example, bytes 01 02 03 04 05
         * 06 07 E0 come back as "E007060504030201" with REVERSED.
         */
        val trailingByte = rawId.last().toUnsignedInt()
        if (trailingByte == ISO15693_PREFIX) {
            return Result(rawId.reversedArray().toHex(), PhysicalNfcCardIdByteOrder.REVERSED)
        }

        return null
    }

    /** ISO/IEC 14443-3 marks a random single-size NFC-A UID with 0x08 as its first byte. */
    fun isKnownRandomId(rawId: ByteArray, cardType: PhysicalNfcCardType): Boolean {
        return (cardType == PhysicalNfcCardType.MIFARE_CLASSIC ||
            cardType == PhysicalNfcCardType.MIFARE_ULTRALIGHT ||
            cardType == PhysicalNfcCardType.ISO14443_A ||
            cardType == PhysicalNfcCardType.ISO14443_4A) &&
            rawId.size == 4 &&
            (rawId[0].toUnsignedInt() == 0x08)
    }

    private fun ByteArray.toHex(): String {
        return joinToString(separator = "") { byte ->
            String.format(Locale.US, "%02X", byte.toUnsignedInt())
        }
    }

    private fun Byte.toUnsignedInt(): Int {
        // The mask keeps bytes above 0x7F positive. For example, the byte 0xE0 is -32 as a signed
        // value but becomes 224, so it matches ISO15693_PREFIX and formats as "E0".
        return toInt() and 0xFF
    }
}
