/*
 * Stages of one physical NFC card read: waiting, reading, then either the read card or a failure
 * code with an optional message.
 */
package com.calverex.smart.sdk.nfclib_api.bean

sealed class PhysicalNfcReadState {
  object WaitingForCard : PhysicalNfcReadState()
  object Reading : PhysicalNfcReadState()
  data class Success(val card: PhysicalNfcCard) : PhysicalNfcReadState()
  data class Failure(val code: Int, val message: String?) : PhysicalNfcReadState()
}
