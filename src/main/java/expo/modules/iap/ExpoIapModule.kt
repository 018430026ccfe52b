package expo.modules.iap

import dev.hyo.openiap.OpenIapError
import dev.hyo.openiap.VerifyPurchaseGoogleOptions
import dev.hyo.openiap.VerifyPurchaseHorizonOptions
import dev.hyo.openiap.VerifyPurchaseProps

/**
 * Cleanup runs whether endConnection returns or throws; an exception still propagates to the
 * caller.
 */
internal suspend fun endExpoConnectionWithCleanup(
    endConnection: suspend () -> Boolean,
    cleanup: () -> Unit,
): Boolean =
    try {
        endConnection()
    } finally {
        cleanup()
    }

internal suspend fun endExpoConnectionOrReset(
    provider: Lazy<*>,
    endConnection: suspend () -> Boolean,
    cleanup: () -> Unit,
): Boolean =
    if (!provider.isInitialized()) {
        // An uninitialized provider has no connection to end, so only cleanup runs and success is
        // reported.
        cleanup()
        true
    } else {
        endExpoConnectionWithCleanup(endConnection, cleanup)
    }

/**
 * Exceptions that are not OpenIapError map to the ServiceDisconnected code.
 */
internal fun endConnectionErrorCode(error: Exception): String = (error as? OpenIapError)?.code ?: OpenIapError.ServiceDisconnected.CODE

internal fun deliverPurchaseRequestFailure(
    reachedOpenIapRequest: Boolean,
    isCancellation: Boolean = false,
    errorCode: String,
    errorEnvelope: String,
    emitLocalError: () -> Unit,
    rejectPendingPromises: (String, String) -> Unit,
) {
    // Pending promises are rejected in every case; the local error is emitted only for failures
    // before the OpenIap request that are not cancellations.
    if (!reachedOpenIapRequest && !isCancellation) {
        emitLocalError()
    }
    rejectPendingPromises(errorCode, errorEnvelope)
}

internal fun verifyPurchasePropsFromMap(params: Map<String, Any?>): VerifyPurchaseProps {
    // Required field validation: missing or empty required fields are rejected.
    fun requiredOption(
        map: Map<String, Any>,
        group: String,
        key: String,
    ): String =
        (map[key] as? String)?.takeIf { it.isNotEmpty() }
            ?: throw IllegalArgumentException(
                "Missing or empty required parameter: $group.$key",
            )

    // An absent or non-map group yields null, but a present group with a missing or empty required
    // key throws.
    val google = (params["google"] as? Map<*, *>)?.let { raw ->
        @Suppress("UNCHECKED_CAST")
        val map = raw as Map<String, Any>
        VerifyPurchaseGoogleOptions(
            sku = requiredOption(map, "google", "sku"),
            accessToken = requiredOption(map, "google", "accessToken"),
            packageName = requiredOption(map, "google", "packageName"),
            purchaseToken = requiredOption(map, "google", "purchaseToken"),
            isSub = map["isSub"] as? Boolean,
        )
    }

    val horizon = (params["horizon"] as? Map<*, *>)?.let { raw ->
        @Suppress("UNCHECKED_CAST")
        val map = raw as Map<String, Any>
        VerifyPurchaseHorizonOptions(
            sku = requiredOption(map, "horizon", "sku"),
            userId = requiredOption(map, "horizon", "userId"),
            accessToken = requiredOption(map, "horizon", "accessToken"),
        )
    }

    return VerifyPurchaseProps(google = google, horizon = horizon)
}
