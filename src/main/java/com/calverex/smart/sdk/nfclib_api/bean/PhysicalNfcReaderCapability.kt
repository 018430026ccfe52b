/*
 * Pairs an NFC status with the set of card types a reader supports.
 */
package com.calverex.smart.sdk.nfclib_api.bean

import com.calverex.smart.sdk.nfclib_api.utils.NfcStatus

data class PhysicalNfcReaderCapability(
  val status: NfcStatus,
  val supportedCardTypes: Set<PhysicalNfcCardType>,
)
