/*
 * Validates subscription offers and works out the billing configuration a connection should use;
 * OpenIapModule then applies these results. initConnection computes the requested configuration
 * and waits on any connect already running. It then keeps a ready connection that matches, or
 * builds a new client. requestPurchase lets one purchase run at a time under the module's lock and
 * checks offer tokens against the tokens the client lists per SKU. It then suspends until the
 * client's purchase callback resumes it.
 */
package dev.hyo.openiap

import com.android.billingclient.api.BillingClient
import dev.hyo.openiap.helpers.resolveBillingProgramsForConnection
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine

fun hasInvalidPlaySubscriptionOffers(
    requestedSkus: Collection<String>,
    offers: Collection<AndroidSubscriptionOfferInput>,
): Boolean {
    // With no offers there is nothing to check, so the request counts as valid.
    if (offers.isEmpty()) return false
    val productIds = requestedSkus.toSet()
    val identitySkus = offers.mapTo(LinkedHashSet()) { it.sku }
    // Every offer needs a token for a requested SKU, and every requested SKU needs an offer.
    if (!offers.all { it.offerToken.isNotBlank() && productIds.contains(it.sku) }) return true
    // For requested [a, b] and one offer for a with a token, every offer passes, but b has no
    // offer, so the result is true.
    return !identitySkus.containsAll(productIds)
}

fun isValidPlaySubscriptionOfferToken(
    token: String?,
    availableTokens: Collection<String>,
): Boolean = token != null && token.isNotEmpty() && availableTokens.contains(token)

/**
 * An empty token collection is rejected, so at least one token must be given and all must be
 * listed.
 */
fun areValidPlaySubscriptionOfferTokens(
    tokens: Collection<String>,
    availableTokens: Collection<String>,
): Boolean =
    tokens.isNotEmpty() &&
        tokens.all(availableTokens::contains)

internal fun commitPlayConnectionConfiguration(
    connected: Boolean,
    pendingPrograms: MutableSet<BillingProgramAndroid>,
    attemptedPendingPrograms: Set<BillingProgramAndroid>,
    requestedMode: BillingClientMode,
): BillingClientMode =
    if (connected) {
        // On success, the programs this attempt applied leave the queue; on failure the queue
        // stays whole for the next attempt and the mode falls back to Standard.
        pendingPrograms.removeAll(attemptedPendingPrograms)
        requestedMode
    } else {
        BillingClientMode.Standard
    }

internal fun playConnectionConfiguration(
    pendingPrograms: Set<BillingProgramAndroid>,
    config: InitConnectionConfig?,
): BillingConnectionConfiguration {
    val programs = resolveBillingProgramsForConnection(pendingPrograms, config?.enableBillingProgramAndroid)
    // User-choice mode is chosen exactly when the resolved programs include UserChoiceBilling.
    val mode = if (
        programs.contains(BillingProgramAndroid.UserChoiceBilling)
    ) {
        BillingClientMode.UserChoice
    } else {
        BillingClientMode.Standard
    }
    // The requested screen type is kept only when BillingChoice is among the programs and the type
    // isn't Unspecified; every other case, including a null config, yields GoogleRendered.
    val optionsType =
        if (config == null) {
            BillingChoiceScreenTypeAndroid.GoogleRendered
        } else {
            config.billingChoiceScreenTypeAndroid
                ?.takeIf { programs.contains(BillingProgramAndroid.BillingChoice) }
                ?.let { requested ->
                    requested.takeIf { it != BillingChoiceScreenTypeAndroid.Unspecified }
                        ?: BillingChoiceScreenTypeAndroid.GoogleRendered
                }
                ?: BillingChoiceScreenTypeAndroid.GoogleRendered
        }
    return BillingConnectionConfiguration(
        mode = mode,
        billingPrograms = programs,
        billingChoiceScreenType = optionsType,
    )
}

/**
 * Precedence: an explicit config plus the live programs; else the live connection rebuilt with its
 * own screen type; else only the queued programs with defaults.
 */
internal fun requestedConnectionConfiguration(
    pendingPrograms: Set<BillingProgramAndroid>,
    config: InitConnectionConfig?,
    live: BillingConnectionConfiguration?,
    liveQueuedPrograms: Set<BillingProgramAndroid>,
): BillingConnectionConfiguration =
    config?.let { playConnectionConfiguration(pendingPrograms + liveQueuedPrograms, it) }
        ?: live?.let {
            playConnectionConfiguration(
                pendingPrograms + it.billingPrograms,
                InitConnectionConfig(it.billingChoiceScreenType, null),
            )
        }
        ?: playConnectionConfiguration(pendingPrograms, config = null)

internal fun purchaseAdmissionError(
    clientReady: Boolean,
    purchaseInProgress: Boolean,
    reconnecting: Boolean,
): OpenIapError? =
    when {
        !clientReady ->
            OpenIapError.ServiceDisconnected(
                "Billing connection ended before the purchase request could start",
            )
        purchaseInProgress -> OpenIapError.DeveloperError("Another purchase is already in progress")
        reconnecting ->
            OpenIapError.ServiceDisconnected(
                "Billing connection is reconnecting; request the purchase again",
            )
        else -> null
    }

/**
 * A caller without its own config accepts whatever the joined connect produced.
 */
internal fun reconnectsAfterJoin(
    hasConfig: Boolean,
    joined: BillingConnectionConfiguration,
    requested: BillingConnectionConfiguration,
): Boolean = hasConfig && joined != requested

internal fun keepsLiveConnection(
    ready: Boolean,
    live: BillingConnectionConfiguration?,
    requested: BillingConnectionConfiguration?,
): Boolean = ready && (requested == null || requested == live)

/**
 * The billing connection: connects with the configuration the helpers compute, keeps or replaces a
 * live connection, admits one purchase at a time and reports purchase errors to its listeners.
 */
class OpenIapModule {
    private var client: BillingClient? = null
    // Configuration the current client was connected with; null whenever no client is connected.
    private var live: BillingConnectionConfiguration? = null
    // Programs waiting for a successful connection; endConnection leaves them queued.
    private val pendingPrograms = mutableSetOf<BillingProgramAndroid>()
    // Set while connect runs, so concurrent initConnection calls await that attempt instead of
    // starting another.
    private var connecting: CompletableDeferred<BillingConnectionConfiguration>? = null
    // Written by connect outside the lock and read by requestPurchase to refuse purchases while a
    // client is being replaced.
    @Volatile private var reconnecting = false
    private var purchaseInProgress = false
    // Continuation of the waiting purchase, resumed by the client's purchase callback.
    private var purchaseResult: CancellableContinuation<Pair<Int, List<String>>>? = null
    private val purchaseErrorListeners = CopyOnWriteArrayList<(OpenIapError) -> Unit>()

    fun addPurchaseErrorListener(listener: (OpenIapError) -> Unit) { purchaseErrorListeners += listener }

    suspend fun initConnection(config: InitConnectionConfig?): Boolean {
        val requested = requestedConnectionConfiguration(pendingPrograms, config, live, live?.billingPrograms.orEmpty())
        connecting?.let { join ->
            val joined = join.await()
            // Unless this caller gave its own config and the joined attempt produced something
            // different, that attempt's outcome is reused.
            if (!reconnectsAfterJoin(config != null, joined, requested)) return client?.isReady == true
        }
        if (keepsLiveConnection(client?.isReady == true, live, config?.let { requested })) return true
        return connect(requested)
    }

    private suspend fun connect(requested: BillingConnectionConfiguration): Boolean {
        // Published before the old client is ended, so callers arriving during the switch join
        // this attempt.
        val attempt = CompletableDeferred<BillingConnectionConfiguration>().also { connecting = it }
        reconnecting = client != null
        client?.endConnection()
        val next = BillingClient(
            requested.mode == BillingClientMode.UserChoice,
            requested.billingPrograms.mapTo(LinkedHashSet()) { it.name },
            requested.billingChoiceScreenType.name,
        ) { code, purchases -> purchaseResult?.resume(code to purchases) }
        // Suspends until the client reports its setup result; only BillingClient.OK counts as
        // connected.
        val connected = suspendCancellableCoroutine { done -> next.startConnection { done.resume(it == BillingClient.OK) } }
        val mode = commitPlayConnectionConfiguration(connected, pendingPrograms, requested.billingPrograms, requested.mode)
        // On failure both client and live are cleared, so a later initConnection without config
        // starts from the queued programs alone.
        live = if (connected) requested.copy(mode = mode) else null
        client = if (connected) next else null
        reconnecting = false
        connecting = null
        // Waiters are released before the failure is thrown; after a failure they receive
        // requested, not null.
        attempt.complete(live ?: requested)
        if (!connected) throw OpenIapError.ServiceDisconnected("Billing service is unavailable")
        return true
    }

    suspend fun endConnection(): Boolean {
        client?.endConnection()
        client = null
        live = null
        return true
    }

    /** Runs the store's purchase flow; resolves the purchase tokens, or throws the OpenIapError it reports. */
    suspend fun requestPurchase(skus: List<String>, offers: List<AndroidSubscriptionOfferInput>): List<String> {
        try {
            // The check and the claim on purchaseInProgress share one lock, so two callers can't
            // both pass; client is non-null because a ready client was just seen.
            val active = synchronized(this) {
                // Admission errors are thrown before purchaseInProgress is set, so the inner
                // finally never clears another purchase's flag.
                purchaseAdmissionError(client?.isReady == true, purchaseInProgress, reconnecting)?.let { throw it }
                purchaseInProgress = true
                client!!
            }
            try {
                if (hasInvalidPlaySubscriptionOffers(skus, offers)) throw OpenIapError.DeveloperError("Every offer needs a token for a requested SKU")
                if (offers.isNotEmpty()) {
                    val available = active.offerTokens(skus)
                    val tokens = offers.map { it.offerToken }
                    // Each offer's token must belong to its own SKU, and the whole token list must
                    // appear among all available tokens.
                    if (!offers.all { isValidPlaySubscriptionOfferToken(it.offerToken, available[it.sku].orEmpty()) } ||
                        !areValidPlaySubscriptionOfferTokens(tokens, available.values.flatten())) {
                        throw OpenIapError.DeveloperError("Unknown subscription offer token")
                    }
                }
                // The continuation is stored before the flow launches, so the callback always has
                // something to resume.
                val (code, purchases) = suspendCancellableCoroutine { result ->
                    purchaseResult = result
                    active.launchBillingFlow(skus, offers.map { it.offerToken })
                }
                // A non-OK code or an empty purchase list both count as not completed.
                if (code != BillingClient.OK || purchases.isEmpty()) throw OpenIapError.PurchaseError("The purchase was not completed")
                return purchases
            } finally {
                purchaseResult = null
                synchronized(this) { purchaseInProgress = false }
            }
        } catch (error: OpenIapError) {
            // Listeners see every OpenIapError from this call, admission and validation errors
            // included, before it is rethrown.
            purchaseErrorListeners.forEach { it(error) }
            throw error
        }
    }

    fun verifyPurchase(props: VerifyPurchaseProps): Boolean {
        // The google group is checked first; horizon is used only when google is absent.
        props.google?.let { return BillingClient.verifyPurchase(it.sku, it.purchaseToken) }
        props.horizon?.let { return BillingClient.verifyPurchase(it.sku, it.accessToken) }
        throw OpenIapError.DeveloperError("verifyPurchase needs a google or horizon group")
    }
}
