/*
 * A mutable card record whose equals and hashCode compare the phone key by its bytes, so records
 * holding equal key contents are equal and hash alike.
 */
package com.calverex.smart.sdk.internal.bean

internal data class PersistedCardDetails(
    var isAdmin: Boolean = false,
    var memberId: Int = -1,
    var phoneKey: ByteArray? = null,
    var hardwareId: Int = -1,
    var activeTime: Long = -1L,
) {
    // Compares the phone key by content rather than by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as PersistedCardDetails
        if (isAdmin != other.isAdmin) return false
        if (memberId != other.memberId) return false
        if (hardwareId != other.hardwareId) return false
        if (activeTime != other.activeTime) return false
        // Two null keys count as equal, and a null key never equals a non-null one.
        if (!phoneKey.contentEquals(other.phoneKey)) return false
        return true
    }

    /**
     * Uses the key's content hash, or 0 when it is null, to stay consistent with equals, so
     * changing any var field changes the hash.
     */
    override fun hashCode(): Int {
        var result = isAdmin.hashCode()
        result = 31 * result + memberId
        result = 31 * result + hardwareId
        result = 31 * result + activeTime.hashCode()
        result = 31 * result + (phoneKey?.contentHashCode() ?: 0)
        return result
    }
}
