/*
 * Action that takes a run number and sends the stored request to device id through the module,
 * with a CommandBuilder building the command map.
 */
package eu.galtenia.devices

internal class CommandSendAction(
  private val module: VDBDevicesModule,
  private val id: String,
  private val request: Map<String, Any?>,
) : (Int) -> Unit {
  override fun invoke(run: Int) {
    module.send(run, id, CommandBuilder(request))
  }
}
