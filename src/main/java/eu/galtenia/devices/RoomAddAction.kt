/*
 * Checks a room name, then starts a module refresh whose work is a RoomAddTask for that name.
 */
package eu.galtenia.devices

internal class RoomAddAction(
  private val name: String,
  private val module: VDBDevicesModule,
) : (Int) -> Unit {
  override fun invoke(run: Int) {
    // The check uses the trimmed name: blank, or 51 or more characters, throws DEVICES_INPUT
    // before any refresh starts.
    if (name.trim().isEmpty() ||
      name.trim().length > 50
    ) {
      throw IllegalStateException("DEVICES_INPUT")
    }
    module.refresh(run, RoomAddTask(module, name, run))
  }
}
