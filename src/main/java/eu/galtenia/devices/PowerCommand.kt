/*
 * Builds a one-entry command map that sets the device's power code to the stored on value, and
 * fails when the capabilities give no power code.
 */
package eu.galtenia.devices

internal class PowerCommand(
  private val on: Boolean,
) : (DeviceCapabilities) -> Map<String, Any?> {
  override fun invoke(state: DeviceCapabilities): Map<String, Any?> {
    // A null power id throws IllegalArgumentException with DEVICES_UNSUPPORTED, so no map is
    // returned for such a device.
    val code =
      state.powerId()
        ?: throw IllegalArgumentException(
          "DEVICES_UNSUPPORTED",
        )
    return mapOf(code to on)
  }
}
