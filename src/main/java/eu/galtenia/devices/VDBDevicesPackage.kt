/*
 * An Expo package that registers a single application lifecycle listener, which passes the
 * Application to VDBDevicesStartup.initialize when the app is created.
 */
package eu.galtenia.devices

import android.app.Application
import android.content.Context
import expo.modules.core.interfaces.ApplicationLifecycleListener
import expo.modules.core.interfaces.Package

class VDBDevicesPackage : Package {
  override fun createApplicationLifecycleListeners(
    context: Context,
  ): List<ApplicationLifecycleListener> =
    listOf(object : ApplicationLifecycleListener {
      override fun onCreate(application: Application) {
        VDBDevicesStartup.initialize(application)
      }
    })
}
