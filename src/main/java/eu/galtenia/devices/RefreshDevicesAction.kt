/*
 * Action that starts a module refresh for a run, using a RefreshDevicesTask as the work.
 */
package eu.galtenia.devices

internal class RefreshDevicesAction(
  private val module: VDBDevicesModule,
) : (Int) -> Unit {
  override fun invoke(run: Int) {
    module.refresh(run, RefreshDevicesTask(module, run))
  }
}
