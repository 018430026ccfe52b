/*
 * Action that forwards the run, owner, auth token and create flag to the module's syncAccount
 * method.
 */
package eu.galtenia.devices

internal class SyncAccountAction(
  private val module: VDBDevicesModule,
  private val owner: String,
  private val authToken: String,
  private val create: Boolean,
) : (Int) -> Unit {
  override fun invoke(run: Int) {
    module.syncAccount(run, owner, authToken, create)
  }
}
