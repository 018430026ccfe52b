/*
 * Action that forwards the run number with the stored device id, SSID and password to the module's
 * pair method.
 */
package eu.galtenia.devices

internal class PairAction(
  private val module: VDBDevicesModule,
  private val id: String,
  private val ssid: String,
  private val password: String,
) : (Int) -> Unit {
  override fun invoke(run: Int) {
    module.pair(run, id, ssid, password)
  }
}
