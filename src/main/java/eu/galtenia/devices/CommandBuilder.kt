/*
 * Turns a device's capabilities into a command map by passing the stored request to their commands
 * method.
 */
package eu.galtenia.devices

internal class CommandBuilder(
  private val request: Map<String, Any?>,
) : (DeviceCapabilities) -> Map<String, Any?> {
  override fun invoke(it: DeviceCapabilities): Map<String, Any?> = it.commands(request)
}
