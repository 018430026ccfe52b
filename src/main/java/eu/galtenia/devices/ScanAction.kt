/*
 * Action that starts a scan in the module under the given run.
 */
package eu.galtenia.devices

internal class ScanAction(
  private val module: VDBDevicesModule,
) : (Int) -> Unit {
  override fun invoke(run: Int) {
    module.scan(run)
  }
}
