/*
 * Connects a purchase library to JS through an Expo module, with top-level helpers for ending the
 * connection, delivering failures and parsing verify arguments. The library object is created
 * lazily on first use, and at creation it gets a listener that turns library purchase errors into
 * "purchase-error" events. requestPurchase adds its promise to a shared list. A success resolves
 * every promise in that list, while a failure or endConnection rejects them all. Each drain copies
 * and clears the list under one lock.
 */
package expo.modules.iap

import dev.hyo.openiap.AndroidSubscriptionOfferInput
import dev.hyo.openiap.BillingChoiceScreenTypeAndroid
import dev.hyo.openiap.BillingProgramAndroid
import dev.hyo.openiap.InitConnectionConfig
import dev.hyo.openiap.OpenIapError
import dev.hyo.openiap.OpenIapModule
import dev.hyo.openiap.VerifyPurchaseGoogleOptions
import dev.hyo.openiap.VerifyPurchaseHorizonOptions
import dev.hyo.openiap.VerifyPurchaseProps
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Returns endConnection's result, but cleanup runs even when endConnection throws, so pending
 * promises are rejected before the exception reaches the caller.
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

/**
 * If the lazy provider was never initialized, only cleanup runs and true is returned. Calling
 * endConnection would touch openIap and create the library just to end it.
 */
internal suspend fun endExpoConnectionOrReset(
    provider: Lazy<*>,
    endConnection: suspend () -> Boolean,
    cleanup: () -> Unit,
): Boolean =
    if (!provider.isInitialized()) {
        cleanup()
        true
    } else {
        endExpoConnectionWithCleanup(endConnection, cleanup)
    }

/**
 * Any exception that is not an OpenIapError is reported with the ServiceDisconnected code.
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
    // No local event is sent for cancellations or once the library request was reached. Rejection
    // of pending promises happens in every case.
    if (!reachedOpenIapRequest && !isCancellation) {
        emitLocalError()
    }
    rejectPendingPromises(errorCode, errorEnvelope)
}

/**
 * Each of google and horizon is built only when present as a map, so either may be null. For
 * example, a google map with an empty accessToken throws "Missing or empty required parameter:
 * google.accessToken". Non-String values are rejected the same way.
 */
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

    // isSub is optional, and a non-Boolean value becomes null.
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

/**
 * Purchases for JS, through a billing connection made on first use. Purchase failures reject every
 * pending purchase promise and reach JS as "purchase-error" events.
 */
class ExpoIapModule : Module() {
    /**
     * The provider is kept as a Lazy so that endConnection can check isInitialized without
     * creating the library.
     */
    private val openIapProvider = lazy {
        OpenIapModule().also { openIap -> openIap.addPurchaseErrorListener { sendPurchaseError(it.code, it.message) } }
    }
    private val openIap by openIapProvider
    private val pendingPurchases = mutableListOf<Promise>()

    private fun sendPurchaseError(code: String, message: String?) =
        sendEvent("purchase-error", mapOf("code" to code, "message" to message))

    /**
     * Copying and clearing under one lock means each promise is taken by only one drain and
     * settled once.
     */
    private fun takePendingPurchases(): List<Promise> =
        synchronized(pendingPurchases) { pendingPurchases.toList().also { pendingPurchases.clear() } }

    private fun rejectPendingPromises(code: String, envelope: String) =
        takePendingPurchases().forEach { it.reject(code, envelope, null) }

    override fun definition() = ModuleDefinition {
        Name("ExpoIap")
        Events("purchase-updated", "purchase-error")
        // A null config passes null through. Enum names that do not match make valueOf throw.
        AsyncFunction("initConnection") Coroutine { config: Map<String, Any?>? ->
            openIap.initConnection(config?.let {
                InitConnectionConfig(
                    (it["billingChoiceScreenTypeAndroid"] as? String)?.let(BillingChoiceScreenTypeAndroid::valueOf),
                    (it["enableBillingProgramAndroid"] as? String)?.let(BillingProgramAndroid::valueOf),
                )
            })
        }
        AsyncFunction("endConnection") Coroutine { ->
            try {
                // The cleanup rejects pending purchases whether or not ending succeeds. Failures
                // are rethrown as CodedException using the library code or ServiceDisconnected.
                endExpoConnectionOrReset(openIapProvider, { openIap.endConnection() }) {
                    rejectPendingPromises(OpenIapError.ServiceDisconnected.CODE, "The billing connection ended")
                }
            } catch (error: Exception) {
                throw CodedException(endConnectionErrorCode(error), error.message, error)
            }
        }
        AsyncFunction("requestPurchase") Coroutine { params: Map<String, Any?>, promise: Promise ->
            synchronized(pendingPurchases) { pendingPurchases += promise }
            var reachedOpenIapRequest = false
            try {
                val skus = (params["skus"] as? List<*>)?.filterIsInstance<String>()?.takeIf { it.isNotEmpty() }
                    ?: throw OpenIapError.DeveloperError("requestPurchase needs skus")
                // Non-map offers become an empty map, and a missing sku or offerToken becomes an
                // empty string. These values are passed on unchecked.
                val offers = (params["subscriptionOffers"] as? List<*>).orEmpty().map { offer ->
                    val map = offer as? Map<*, *> ?: emptyMap<String, Any?>()
                    AndroidSubscriptionOfferInput(map["sku"] as? String ?: "", map["offerToken"] as? String ?: "")
                }
                // The flag is set just before the library call, so the DeveloperError thrown for
                // missing skus still sends a local purchase-error event.
                reachedOpenIapRequest = true
                val purchases = openIap.requestPurchase(skus, offers)
                sendEvent("purchase-updated", mapOf("purchaseTokens" to purchases))
                // Every pending promise is resolved with this one result, including promises from
                // other requestPurchase calls.
                takePendingPurchases().forEach { it.resolve(purchases) }
            } catch (error: OpenIapError) {
                deliverPurchaseRequestFailure(
                    reachedOpenIapRequest,
                    errorCode = error.code,
                    errorEnvelope = error.message ?: error.code,
                    emitLocalError = { sendPurchaseError(error.code, error.message) },
                    rejectPendingPromises = ::rejectPendingPromises,
                )
            }
        }
        AsyncFunction("verifyPurchase") Coroutine { params: Map<String, Any?> ->
            try {
                mapOf("isValid" to openIap.verifyPurchase(verifyPurchasePropsFromMap(params)))
            } catch (error: Exception) {
                // Other exceptions are rethrown unchanged. A parsing IllegalArgumentException gets
                // the DeveloperError code.
                if (error !is IllegalArgumentException && error !is OpenIapError) throw error
                throw CodedException((error as? OpenIapError)?.code ?: OpenIapError.DeveloperError.CODE, error.message, error)
            }
        }
    }
}
