/*
 * Receives the SDK's result for adding a room: success schedules a RoomRowTask through the
 * module's later for the same run, and an error reports the SDK code for that run.
 */
package eu.galtenia.devices

import com.calverex.smart.home.sdk.bean.RoomBean
import com.calverex.smart.home.sdk.callback.IThingRoomResultCallback

internal class RoomAddCallback(
  private val module: VDBDevicesModule,
  private val run: Int,
) : IThingRoomResultCallback {
  override fun onSuccess(page: RoomBean?) {
    module.later(run, RoomRowTask(page, module, run))
  }

  /**
   * The error text is dropped; only the code reaches sdkError.
   */
  override fun onError(
    code: String?,
    error: String?,
  ) {
    module.sdkError(run, code)
  }
}
