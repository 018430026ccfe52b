/*
 * Exposes physical NFC card reading as a component service for IThingPhysicalNfcCardReaderPlugin,
 * forwarding both calls to one lazily created PhysicalNfcCardReader. A caller can query the
 * reader's capability for a Context, or start a read tied to an Activity that reports states
 * through the callback and can be stopped through the returned Cancellable; the code enforces no
 * order between the two.
 */
package com.calverex.smart.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import com.calverex.sdk.core.AbstractComponentService
import com.calverex.smart.components.annotation.ThingComponentsService
import com.calverex.smart.sdk.internal.nfc.PhysicalNfcCardReader
import com.calverex.smart.sdk.nfclib_api.IThingPhysicalNfcCardReaderPlugin
import com.calverex.smart.sdk.nfclib_api.bean.PhysicalNfcReadOptions
import com.calverex.smart.sdk.nfclib_api.bean.PhysicalNfcReadState
import com.calverex.smart.sdk.nfclib_api.bean.PhysicalNfcReaderCapability
import com.calverex.smart.sdk.nfclib_api.callback.Cancellable
import com.calverex.smart.sdk.nfclib_api.callback.StateCallback

@ThingComponentsService(IThingPhysicalNfcCardReaderPlugin::class)
class ThingPhysicalNfcCardReaderPlugin : AbstractComponentService(), IThingPhysicalNfcCardReaderPlugin {

    /**
     * Built on first use and shared by both calls, so a capability query and a read go to the same
     * reader instance.
     */
    private val reader by lazy { PhysicalNfcCardReader() }

    override fun getReaderCapability(context: Context): PhysicalNfcReaderCapability {
        return reader.queryCapability(context)
    }

    override fun startReading(
        activity: Activity,
        options: PhysicalNfcReadOptions,
        callback: StateCallback<PhysicalNfcReadState>
    ): Cancellable {
        return reader.startRead(activity, options, callback)
    }

    /**
     * Init and dependencies do nothing; the reader is created lazily instead.
     */
    override fun init(application: Application) {
    }

    override fun dependencies() {
    }
}
