/*
 * Cancels the module's agent discovery if one exists, then resolves the promise with null.
 */
package eu.galtenia.yourbrume

import expo.modules.kotlin.Promise

internal class CancelDiscoveryRunnable(private val module: YourBrumeModule, private val result: Promise) : Runnable {
  override fun run() {
    module.agentDiscovery?.cancel()
    result.resolve(null)
  }
}
