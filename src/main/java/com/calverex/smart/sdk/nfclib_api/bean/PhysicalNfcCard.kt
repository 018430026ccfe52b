/*
 * Holds the data of one physical NFC card: its id as text and raw bytes, byte order, type,
 * technologies, id stability, and optional ATQA and SAK. equals and hashCode are overridden so the
 * byte arrays compare by content rather than by reference, which keeps equal cards equal in sets
 * and maps.
 */
package com.calverex.smart.sdk.nfclib_api.bean

data class PhysicalNfcCard(
    val cardId: String,
    val rawId: ByteArray,
    val byteOrder: PhysicalNfcCardIdByteOrder,
    val cardType: PhysicalNfcCardType,
    val technologies: List<String>,
    val idStable: Boolean,
    val atqa: ByteArray? = null,
    val sak: Int? = null,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PhysicalNfcCard) return false

        // Data classes would compare ByteArray fields by reference, so rawId and atqa are compared
        // with contentEquals here.
        return cardId == other.cardId &&
            rawId.contentEquals(other.rawId) &&
            byteOrder == other.byteOrder &&
            cardType == other.cardType &&
            technologies == other.technologies &&
            idStable == other.idStable &&
            nullableByteArraysEqual(atqa, other.atqa) &&
            sak == other.sak
    }

    override fun hashCode(): Int {
        var result = cardId.hashCode()
        result = 31 * result + rawId.contentHashCode()
        result = 31 * result + byteOrder.hashCode()
        result = 31 * result + cardType.hashCode()
        result = 31 * result + technologies.hashCode()
        result = 31 * result + idStable.hashCode()
        // A null atqa or sak contributes 0, which stays consistent with two nulls counting as
        // equal.
        result = 31 * result + (atqa?.contentHashCode() ?: 0)
        result = 31 * result + (sak ?: 0)
        return result
    }

    companion object {
        const val MAX_CARD_ID_LENGTH_BYTES = 8

        private fun nullableByteArraysEqual(first: ByteArray?, second: ByteArray?): Boolean {
            // The first check covers both arrays being null, and a single null falls through to
            // false.
            if (first === second) return true
            if (first != null && second != null) return first.contentEquals(second)
            return false
        }
    }
}
