/*
 * Action that starts a module refresh for a run, with a RoomChangeTask moving device id to roomId
 * as the work.
 */
package eu.galtenia.devices

internal class RoomChangeRefresh(
  private val module: VDBDevicesModule,
  private val id: String,
  private val roomId: String,
) : (Int) -> Unit {
  override fun invoke(run: Int) {
    module.refresh(run, RoomChangeTask(module, id, roomId, run))
  }
}
