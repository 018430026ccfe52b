/*
 * Action that asks the module to open for the stored owner under the given run.
 */
package eu.galtenia.devices

internal class OpenAction(
  private val module: VDBDevicesModule,
  private val owner: String,
) : (Int) -> Unit {
  override fun invoke(run: Int) {
    module.open(owner, run)
  }
}
