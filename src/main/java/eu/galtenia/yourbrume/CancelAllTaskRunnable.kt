/*
 * Calls finish with cancelled on the module, then cancels any agent discovery present.
 */
package eu.galtenia.yourbrume

internal class CancelAllTaskRunnable(private val module: YourBrumeModule) : Runnable {
  override fun run() {
    module.finish("cancelled")
    module.agentDiscovery?.cancel()
  }
}
