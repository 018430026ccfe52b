/*
 * Card families a physical reader can report; UNSUPPORTED covers every other card.
 */
package com.calverex.smart.sdk.nfclib_api.bean

enum class PhysicalNfcCardType {
    MIFARE_CLASSIC,
    MIFARE_ULTRALIGHT,
    ISO14443_A,
    ISO14443_4A,
    ISO15693,
    FELICA,
    UNSUPPORTED,
}
