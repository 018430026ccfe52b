/*
 * Action that starts a module refresh for a run, using an InventoryTask as the work.
 */
package eu.galtenia.devices

internal class InventoryRefresh(
  private val module: VDBDevicesModule,
) : (Int) -> Unit {
  override fun invoke(run: Int) {
    module.refresh(run, InventoryTask(module, run))
  }
}
