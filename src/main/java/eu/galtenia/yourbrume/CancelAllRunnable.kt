/*
 * Finishes the module with cancelled, then cancels agent discovery if one exists.
 */
package eu.galtenia.yourbrume

internal class CancelAllRunnable(private val module: YourBrumeModule) : Runnable {
  override fun run() {
    module.finish("cancelled")
    module.agentDiscovery?.cancel()
  }
}
