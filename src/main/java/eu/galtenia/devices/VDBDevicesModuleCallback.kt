/*
 * Adapts the SDK's result callback for one run: success schedules finish with null through the
 * module's later, and an error reports only its code through sdkError.
 */
package eu.galtenia.devices

import com.calverex.smart.sdk.api.IResultCallback

internal class VDBDevicesModuleCallback(
  private val module: VDBDevicesModule,
  private val run: Int,
) : IResultCallback {
  override fun onSuccess() {
    module.later(run) {
      module.finish(run, null)
    }
  }

  override fun onError(
    code: String?,
    error: String?,
  ) {
    module.sdkError(run, code)
  }
}
