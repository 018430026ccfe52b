/*
 * Calls the module's finish with cancelled and does nothing more.
 */
package eu.galtenia.yourbrume

internal class FinishCancelledRunnable(private val module: YourBrumeModule) : Runnable {
  override fun run() = module.finish("cancelled")
}
