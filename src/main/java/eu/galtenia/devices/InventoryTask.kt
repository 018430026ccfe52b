/*
 * Task that finishes the given run with the module's inventory result.
 */
package eu.galtenia.devices

internal class InventoryTask(
  private val module: VDBDevicesModule,
  private val run: Int,
) : () -> Unit {
  override fun invoke() {
    module.finish(run, module.inventory())
  }
}
