/*
 * Drives the ExpoIap module through console lines against a BillingClient whose static state the
 * tests read and set. latest holds the client the module last built, and paid decides whether
 * purchases and verification succeed. initConnection either keeps or replaces the live client
 * depending on the requested mode and programs. requestPurchase checks SKUs and offer tokens
 * against the catalogue JSON named by the billing.catalogue property. It also emits an event
 * before rejecting an unfinished purchase. The After method resets paid and the property, because
 * both outlive a test.
 */
package expo.modules.iap

import com.android.billingclient.api.BillingClient
import eu.galtenia.vdbapp.ConsoleProbe
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExpoIapModuleTest {
  /**
   * Created per test, so the module starts each test without a connection.
   */
  private val probe = ConsoleProbe()

  @After
  fun unpaid() {
    BillingClient.paid = false
    System.clearProperty("billing.catalogue")
  }

  @Test
  fun initConnectionComputesModeAndProgramsAndKeepsAMatchingLiveConnection() {
    assertEquals("resolve true", probe.call("ExpoIap.initConnection [null]"))
    val plain = BillingClient.latest!!
    // With no options there is no user choice, no programs, and the GoogleRendered choice screen.
    assertEquals(listOf(false, setOf<String>(), "GoogleRendered"), listOf(plain.userChoice, plain.billingPrograms, plain.choiceScreen))
    assertEquals("resolve true", probe.call("ExpoIap.initConnection [null]"))
    // Asking again with the same options keeps the same live client.
    assertSame(plain, BillingClient.latest)
    probe.call("ExpoIap.initConnection [{\"enableBillingProgramAndroid\":\"UserChoiceBilling\"}]")
    val userChoice = BillingClient.latest!!
    // Enabling a program builds a new client and ends the old one.
    assertNotSame(plain, userChoice)
    assertFalse(plain.isReady)
    assertEquals(listOf(true, setOf("UserChoiceBilling")), listOf(userChoice.userChoice, userChoice.billingPrograms))
    // The Unspecified screen type comes out as GoogleRendered.
    probe.call("ExpoIap.initConnection [{\"enableBillingProgramAndroid\":\"BillingChoice\",\"billingChoiceScreenTypeAndroid\":\"Unspecified\"}]")
    val choice = BillingClient.latest!!
    // The live connection's programs stay queued with the newly enabled one.
    assertEquals(listOf(true, setOf("UserChoiceBilling", "BillingChoice"), "GoogleRendered"), listOf(choice.userChoice, choice.billingPrograms, choice.choiceScreen))
  }

  @Test
  fun endConnectionSucceedsBeforeAndAfterInit() {
    // endConnection resolves true even when no connection exists.
    assertEquals("resolve true", probe.call("ExpoIap.endConnection []"))
    probe.call("ExpoIap.initConnection [null]")
    assertEquals("resolve true", probe.call("ExpoIap.endConnection []"))
    assertFalse(BillingClient.latest!!.isReady)
    // After endConnection, purchases are rejected with service-disconnected.
    assertTrue(probe.call("ExpoIap.requestPurchase [{\"skus\":[\"pro\"]}]").startsWith("reject service-disconnected"))
  }

  @Test
  fun requestPurchaseIsRefusedOrEndsUnpaid() {
    assertTrue(probe.call("ExpoIap.requestPurchase [{\"skus\":[\"pro\"]}]").startsWith("reject service-disconnected"))
    probe.call("ExpoIap.initConnection [null]")
    // The catalogue maps each SKU to its offer tokens: t1 for pro and t2 for max.
    val catalogue = File.createTempFile("catalogue", ".json").apply { writeText("{\"pro\":[\"t1\"],\"max\":[\"t2\"]}"); deleteOnExit() }
    System.setProperty("billing.catalogue", catalogue.path)
    // The cases are: no SKUs, an offer with no token, a requested SKU with no offer, and a token
    // that belongs to another SKU.
    val refusals = mapOf(
      "{\"skus\":[]}" to "reject developer-error requestPurchase needs skus",
      "{\"skus\":[\"pro\"],\"subscriptionOffers\":[{\"sku\":\"pro\"}]}" to "reject developer-error Every offer needs a token for a requested SKU",
      "{\"skus\":[\"pro\",\"max\"],\"subscriptionOffers\":[{\"sku\":\"pro\",\"offerToken\":\"t1\"}]}" to "reject developer-error Every offer needs a token for a requested SKU",
      "{\"skus\":[\"pro\"],\"subscriptionOffers\":[{\"sku\":\"pro\",\"offerToken\":\"t2\"}]}" to "reject developer-error Unknown subscription offer token",
    )
    for ((params, answer) in refusals) assertEquals(answer, probe.call("ExpoIap.requestPurchase [$params]"))

    // The event is printed just before the rejection, so it lands at the old line count.
    val before = probe.lines.size
    assertEquals("reject purchase-error The purchase was not completed", probe.call("ExpoIap.requestPurchase [{\"skus\":[\"pro\"],\"subscriptionOffers\":[{\"sku\":\"pro\",\"offerToken\":\"t1\"}]}]"))
    assertEquals("event ExpoIap purchase-error {\"code\":\"purchase-error\",\"message\":\"The purchase was not completed\"}", probe.lines[before])

    // A second request while the store's sheet is still up is refused; both promises are rejected.
    // The main looper is not pumped meanwhile, so the first sheet stays up.
    probe.host.console.line("ExpoIap.requestPurchase [{\"skus\":[\"pro\"]}]")
    // The pause lets the first request reach the store's sheet before the second arrives.
    Thread.sleep(300)
    probe.host.console.line("ExpoIap.requestPurchase [{\"skus\":[\"max\"]}]")
    val refusal = "reject developer-error Another purchase is already in progress"
    // Polls for up to about 2 s, 400 rounds of 5 ms.
    for (i in 0 until 400) if (refusal in probe.lines) break else Thread.sleep(5)
    assertTrue(refusal in probe.lines)
    // Settling lets the first request finish before paid changes.
    probe.host.settle()

    BillingClient.paid = true
    // When paid, a purchase resolves with the list of purchase ids, here purchase-pro for pro.
    assertEquals("resolve [\"purchase-pro\"]", probe.call("ExpoIap.requestPurchase [{\"skus\":[\"pro\"]}]"))
  }

  @Test
  fun verifyPurchaseReadsEitherGroupAndRejectsEmptyFields() {
    val google = "{\"google\":{\"sku\":\"pro\",\"accessToken\":\"a\",\"packageName\":\"p\",\"purchaseToken\":\"t\"}}"
    // While unpaid, both the google and the horizon groups verify as invalid.
    assertEquals("resolve {\"isValid\":false}", probe.call("ExpoIap.verifyPurchase [$google]"))
    assertEquals("resolve {\"isValid\":false}", probe.call("ExpoIap.verifyPurchase [{\"horizon\":{\"sku\":\"pro\",\"userId\":\"u\",\"accessToken\":\"a\"}}]"))
    // An empty field is refused, and the message names it by group and key.
    assertEquals(
      "reject developer-error Missing or empty required parameter: google.purchaseToken",
      probe.call("ExpoIap.verifyPurchase [${google.replace("\"t\"", "\"\"")}]"),
    )
    assertTrue(probe.call("ExpoIap.verifyPurchase [{}]").startsWith("reject developer-error"))
    BillingClient.paid = true
    // The same google group verifies as valid once paid is set.
    assertEquals("resolve {\"isValid\":true}", probe.call("ExpoIap.verifyPurchase [$google]"))
  }
}
