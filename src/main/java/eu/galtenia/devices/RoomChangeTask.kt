/*
 * Moves a known device into a room or out of its current one by comparing its current room with
 * the requested one and calling an SDK room instance. Unknown device or room ids throw
 * DEVICES_CHANGED, and a request that changes nothing finishes the run with null at once.
 */
package eu.galtenia.devices

import com.calverex.smart.home.sdk.ThingHomeSdk

internal class RoomChangeTask(
  private val module: VDBDevicesModule,
  private val id: String,
  private val roomId: String,
  private val run: Int,
) : () -> Unit {
  override fun invoke() {
    if (!module.devices.containsKey(id)) {
      throw IllegalStateException("DEVICES_CHANGED")
    }
    val current = module.deviceRoom(id)
    // An empty room id means the device is taken out of its room
    val next =
      if (roomId.isEmpty()) {
        null
      } else {
        module.room(roomId) ?: throw IllegalArgumentException("DEVICES_CHANGED")
      }
    // Equal room ids end the work early: a device in room 7 asked to move to room 7 finishes with
    // null and makes no SDK call.
    if (next?.roomId == current?.roomId) {
      module.finish(run, null)
      return
    }
    when {
      // Moving to a new room calls addDevice on the target room only, and its result reaches the
      // module's callback for this run.
      next != null ->
        ThingHomeSdk.newRoomInstance(next.roomId).addDevice(id, module.callback(run))
      // Reached only when roomId is empty, so the device is removed from its current room.
      current != null -> ThingHomeSdk.newRoomInstance(current.roomId).removeDevice(id, module.callback(run))
      else -> module.finish(run, null)
    }
  }
}
