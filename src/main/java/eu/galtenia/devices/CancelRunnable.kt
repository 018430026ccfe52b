/*
 * Runnable that only calls the module's cancel when it runs.
 */
package eu.galtenia.devices

internal class CancelRunnable(
  private val module: VDBDevicesModule,
) : Runnable {
  override fun run() {
    module.cancel()
  }
}
