/*
 * Settings for a physical NFC read: which card types are accepted, whether ids known to be random
 * are rejected, and the presence-check delay in milliseconds. @JvmOverloads gives Java callers
 * constructors that omit trailing arguments, and DEFAULT holds every default value.
 */
package com.calverex.smart.sdk.nfclib_api.bean

data class PhysicalNfcReadOptions @JvmOverloads constructor(
    val allowedCardTypes: Set<PhysicalNfcCardType> = DEFAULT_ALLOWED_CARD_TYPES,
    val rejectKnownRandomIds: Boolean = true,
    val presenceCheckDelayMs: Int = DEFAULT_PRESENCE_CHECK_DELAY_MS,
) {
    companion object {
        /**
         * Contains every card type except UNSUPPORTED.
         */
        @JvmField
        val DEFAULT_ALLOWED_CARD_TYPES: Set<PhysicalNfcCardType> = setOf(
            PhysicalNfcCardType.MIFARE_CLASSIC,
            PhysicalNfcCardType.MIFARE_ULTRALIGHT,
            PhysicalNfcCardType.ISO14443_A,
            PhysicalNfcCardType.ISO14443_4A,
            PhysicalNfcCardType.ISO15693,
            PhysicalNfcCardType.FELICA,
        )
        const val DEFAULT_PRESENCE_CHECK_DELAY_MS = 500

        @JvmField
        val DEFAULT = PhysicalNfcReadOptions()
    }
}
