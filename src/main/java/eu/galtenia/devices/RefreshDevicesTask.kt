/*
 * Task that finishes the run with a list holding one row per value in the module's devices map,
 * each built by row.
 */
package eu.galtenia.devices

internal class RefreshDevicesTask(
  private val module: VDBDevicesModule,
  private val run: Int,
) : () -> Unit {
  override fun invoke() {
    module.finish(run, module.devices.values.map(module::row))
  }
}
