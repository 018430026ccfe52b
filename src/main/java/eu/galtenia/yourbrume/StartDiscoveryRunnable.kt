/*
 * Starts agent discovery for a promise, creating the module's discovery object on first use and
 * reusing it afterwards.
 */
package eu.galtenia.yourbrume

import expo.modules.kotlin.Promise

internal class StartDiscoveryRunnable(private val module: YourBrumeModule, private val result: Promise) : Runnable {
  override fun run() {
    // Without a React context, the promise is rejected.
    val context = module.appContext.reactContext ?: return result.reject("DISCOVERY_CANCELLED", "DISCOVERY_CANCELLED", null)
    val discovery = module.agentDiscovery ?: YourAgentDiscovery(context, module.handler).also { module.agentDiscovery = it }
    discovery.start(result)
  }
}
