// Stand-in for the store's billing service (Play Billing), which can't be had here. It connects and
// answers unpaid: a purchase flow ends without a purchase, and no purchase verifies. Offer tokens come
// from the JSON catalogue file {sku: [token, …]} that the system property billing.catalogue names.
package com.android.billingclient.api

import android.os.Handler
import android.os.Looper
import com.alibaba.fastjson.JSON
import java.io.File

class BillingClient(
  val userChoice: Boolean,
  val billingPrograms: Set<String>,
  val choiceScreen: String,
  private val onPurchasesUpdated: (responseCode: Int, purchaseTokens: List<String>) -> Unit,
) {
  var isReady = false
    private set

  fun startConnection(onSetupFinished: (responseCode: Int) -> Unit) {
    isReady = true
    latest = this
    onSetupFinished(OK)
  }

  fun endConnection() { isReady = false }

  /** The offer tokens of each SKU in the catalogue. */
  fun offerTokens(skus: List<String>): Map<String, List<String>> {
    val file = System.getProperty("billing.catalogue")?.let(::File)?.takeIf { it.exists() } ?: return emptyMap()
    val catalogue = JSON.parseObject(file.readText())
    return skus.associateWith { sku -> catalogue.getJSONArray(sku)?.map { it.toString() }.orEmpty() }
  }

  /** Shows the store's sheet; the result comes on the main looper when the user leaves it. */
  fun launchBillingFlow(skus: List<String>, offerTokens: List<String>): Int {
    Handler(Looper.getMainLooper()).post {
      if (paid) onPurchasesUpdated(OK, skus.map { "purchase-$it" }) else onPurchasesUpdated(ERROR, emptyList())
    }
    return OK
  }

  companion object {
    const val OK = 0
    const val ERROR = 6
    /** Unpaid. Only code among the tests sets it. */
    @Volatile internal var paid = false
    /** The client that connected last. */
    @Volatile var latest: BillingClient? = null

    fun verifyPurchase(sku: String, purchaseToken: String): Boolean = paid
  }
}
