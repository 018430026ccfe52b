/*
 * Plain types for an in-app-purchase layer: an error hierarchy keyed by fixed code strings,
 * options for verifying a purchase with either of two stores, and the billing modes, programs and
 * choice-screen types a connection is set up with. InitConnectionConfig holds nullable choices,
 * while BillingConnectionConfiguration holds non-null ones.
 */
package dev.hyo.openiap

/**
 * Each subclass passes its companion CODE constant up as code, so callers can match on the type or
 * on the string, e.g. "developer-error" for DeveloperError.
 */
sealed class OpenIapError(val code: String, message: String) : Exception(message) {
  class ServiceDisconnected(message: String) : OpenIapError(CODE, message) {
    companion object { const val CODE = "service-disconnected" }
  }
  class DeveloperError(message: String) : OpenIapError(CODE, message) {
    companion object { const val CODE = "developer-error" }
  }
  class PurchaseError(message: String) : OpenIapError(CODE, message) {
    companion object { const val CODE = "purchase-error" }
  }
}

data class VerifyPurchaseGoogleOptions(
  val sku: String,
  val accessToken: String,
  val packageName: String,
  val purchaseToken: String,
  val isSub: Boolean?,
)

data class VerifyPurchaseHorizonOptions(val sku: String, val userId: String, val accessToken: String)

data class VerifyPurchaseProps(val google: VerifyPurchaseGoogleOptions?, val horizon: VerifyPurchaseHorizonOptions?)

data class AndroidSubscriptionOfferInput(val sku: String, val offerToken: String)

enum class BillingProgramAndroid { UserChoiceBilling, BillingChoice }

enum class BillingClientMode { Standard, UserChoice }

enum class BillingChoiceScreenTypeAndroid { GoogleRendered, Unspecified }

data class InitConnectionConfig(
  val billingChoiceScreenTypeAndroid: BillingChoiceScreenTypeAndroid?,
  val enableBillingProgramAndroid: BillingProgramAndroid?,
)

data class BillingConnectionConfiguration(
  val mode: BillingClientMode,
  val billingPrograms: Set<BillingProgramAndroid>,
  val billingChoiceScreenType: BillingChoiceScreenTypeAndroid,
)
