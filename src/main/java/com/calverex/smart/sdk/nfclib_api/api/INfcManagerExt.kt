/*
 * Wraps the callback-based provisioning and card-action calls of IThingNfcPlugin in cold Flows.
 * Each collection starts a fresh call and forwards every state the callback delivers. The flow
 * closes on a terminal state, and cancelling the collector cancels the underlying operation
 * through its Cancellable.
 */
package com.calverex.smart.sdk.nfclib_api.api

import com.calverex.smart.sdk.nfclib_api.IThingNfcPlugin
import com.calverex.smart.sdk.nfclib_api.bean.CardActionData
import com.calverex.smart.sdk.nfclib_api.bean.NfcActionState
import com.calverex.smart.sdk.nfclib_api.bean.ProvisioningInfo
import com.calverex.smart.sdk.nfclib_api.bean.ProvisioningState
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Kotlin Flow extensions for IThingNfcPlugin callbacks.
 */

fun IThingNfcPlugin.provisionDeviceFlow(provisioningInfo: ProvisioningInfo): Flow<ProvisioningState> = callbackFlow {
    val cancellable = this@provisionDeviceFlow.provisionDevice(provisioningInfo) { state ->
        trySend(state)
        // Only Completed and Failure end the flow; any other state passes through and keeps it
        // open.
        if (state is ProvisioningState.Completed || state is ProvisioningState.Failure) {
            close()
        }
    }
    // This runs both when the collector cancels and after close(), so cancel() is also called on
    // an operation that has already finished.
    awaitClose { cancellable.cancel() }
}

fun IThingNfcPlugin.performCardActionFlow(cardData: CardActionData): Flow<NfcActionState> = callbackFlow {
    val cancellable = this@performCardActionFlow.performCardAction(cardData) { state ->
        trySend(state)
        if (state is NfcActionState.Success || state is NfcActionState.Failure) {
            close()
        }
    }
    awaitClose { cancellable.cancel() }
}
