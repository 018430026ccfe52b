/*
 * Contract for a plugin that reports what the device's physical NFC reader supports and starts a
 * read session whose PhysicalNfcReadState updates go to a StateCallback, returning a Cancellable
 * that stops the session.
 */
package com.calverex.smart.sdk.nfclib_api

import android.app.Activity
import android.content.Context
import com.calverex.smart.sdk.nfclib_api.bean.PhysicalNfcReadOptions
import com.calverex.smart.sdk.nfclib_api.bean.PhysicalNfcReadState
import com.calverex.smart.sdk.nfclib_api.bean.PhysicalNfcReaderCapability
import com.calverex.smart.sdk.nfclib_api.callback.Cancellable
import com.calverex.smart.sdk.nfclib_api.callback.StateCallback

interface IThingPhysicalNfcCardReaderPlugin {
    fun getReaderCapability(context: Context): PhysicalNfcReaderCapability

    fun startReading(
        activity: Activity,
        options: PhysicalNfcReadOptions,
        callback: StateCallback<PhysicalNfcReadState>,
    ): Cancellable
}
