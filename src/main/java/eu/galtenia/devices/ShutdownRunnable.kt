/*
 * Runnable that cancels current work, marks the module destroyed, then shuts its identity executor
 * down at once.
 */
package eu.galtenia.devices

internal class ShutdownRunnable(
  private val module: VDBDevicesModule,
) : Runnable {
  override fun run() {
    module.cancel()
    module.destroyed = true
    module.identityExecutor.shutdownNow()
  }
}
