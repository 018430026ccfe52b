package dev.hyo.openiap

import dev.hyo.openiap.helpers.resolveBillingProgramsForConnection

fun hasInvalidPlaySubscriptionOffers(
    requestedSkus: Collection<String>,
    offers: Collection<AndroidSubscriptionOfferInput>,
): Boolean {
    // With no offers there is nothing to check, so this returns false even when SKUs were
    // requested.
    if (offers.isEmpty()) return false
    val productIds = requestedSkus.toSet()
    val identitySkus = offers.mapTo(LinkedHashSet()) { it.sku }
    // Every offer needs a token for a requested SKU, and every requested SKU needs an offer.
    if (!offers.all { it.offerToken.isNotBlank() && productIds.contains(it.sku) }) return true
    // Several offers for one SKU are allowed, but every requested SKU needs at least one. Example:
    // SKUs {a, b} with offers only for a gives true.
    return !identitySkus.containsAll(productIds)
}

fun isValidPlaySubscriptionOfferToken(
    token: String?,
    availableTokens: Collection<String>,
): Boolean = token != null && token.isNotEmpty() && availableTokens.contains(token)

/**
 * An empty token list is rejected, although all() alone would accept it.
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
        // Pending programs are cleared only after a successful connection, so a failed attempt
        // keeps them queued and falls back to Standard.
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
    val mode = if (
        programs.contains(BillingProgramAndroid.UserChoiceBilling)
    ) {
        BillingClientMode.UserChoice
    } else {
        BillingClientMode.Standard
    }
    // GoogleRendered is used when there is no config, when BillingChoice is not among the
    // programs, or when Unspecified or no type is requested.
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
 * Priority: an explicit config plus programs queued on the live connection, then the live
 * configuration with pending programs added, then defaults.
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

/**
 * The checks run in order, so a client that is not ready is reported before a busy or reconnecting
 * one. Null admits the purchase.
 */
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
 * Without a config, any joined connection is accepted.
 */
internal fun reconnectsAfterJoin(
    hasConfig: Boolean,
    joined: BillingConnectionConfiguration,
    requested: BillingConnectionConfiguration,
): Boolean = hasConfig && joined != requested

/**
 * A ready connection is kept when nothing specific was requested or the request matches it
 * exactly.
 */
internal fun keepsLiveConnection(
    ready: Boolean,
    live: BillingConnectionConfiguration?,
    requested: BillingConnectionConfiguration?,
): Boolean = ready && (requested == null || requested == live)
