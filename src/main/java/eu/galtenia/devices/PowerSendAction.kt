/*
 * Action that sends a power on or off command to device id under the given run, with PowerCommand
 * building the map.
 */
package eu.galtenia.devices

internal class PowerSendAction(
  private val module: VDBDevicesModule,
  private val id: String,
  private val on: Boolean,
) : (Int) -> Unit {
  override fun invoke(run: Int) {
    module.send(run, id, PowerCommand(on))
  }
}
