/*
 * Asks the SDK home for the module's homeId to add a room under the trimmed name, with a
 * RoomAddCallback tied to the run taking the result.
 */
package eu.galtenia.devices

import com.calverex.smart.home.sdk.ThingHomeSdk

internal class RoomAddTask(
  private val module: VDBDevicesModule,
  private val name: String,
  private val run: Int,
) : () -> Unit {
  override fun invoke() {
    // Trimming here matches the length check in RoomAddAction.
    ThingHomeSdk
      .newHomeInstance(module.homeId)
      .addRoom(name.trim(), RoomAddCallback(module, run))
  }
}
