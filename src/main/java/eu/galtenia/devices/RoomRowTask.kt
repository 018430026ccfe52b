/*
 * Task that turns the room returned by the SDK into a row and finishes the run with it.
 */
package eu.galtenia.devices

import com.calverex.smart.home.sdk.bean.RoomBean

internal class RoomRowTask(
  private val room: RoomBean?,
  private val module: VDBDevicesModule,
  private val run: Int,
) : () -> Unit {
  override fun invoke() {
    // A null room or a roomId of zero or less throws DEVICES_CHANGED instead of finishing the run.
    if (room == null || room.roomId <= 0) {
      throw IllegalStateException("DEVICES_CHANGED")
    }
    module.finish(run, module.roomRow(room))
  }
}
