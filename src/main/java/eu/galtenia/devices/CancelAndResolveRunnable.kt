/*
 * Runnable that cancels the module's current work first, then resolves the given promise with
 * null.
 */
package eu.galtenia.devices

import expo.modules.kotlin.Promise

internal class CancelAndResolveRunnable(
  private val module: VDBDevicesModule,
  private val p: Promise,
) : Runnable {
  override fun run() {
    module.cancel()
    p.resolve(null)
  }
}
