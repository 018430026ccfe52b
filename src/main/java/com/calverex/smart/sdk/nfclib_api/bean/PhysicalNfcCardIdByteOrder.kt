/*
 * Says whether a card id keeps its bytes in read order or reversed.
 */
package com.calverex.smart.sdk.nfclib_api.bean

enum class PhysicalNfcCardIdByteOrder {
    AS_READ,
    REVERSED,
}
