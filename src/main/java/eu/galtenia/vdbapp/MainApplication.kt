package eu.galtenia.vdbapp

import android.app.Application
import eu.galtenia.devices.VDBDevicesModule
import eu.galtenia.devices.VDBDevicesPackage
import eu.galtenia.devices.VDBP1Module
import eu.galtenia.yourbrume.YourBrumeModule
import expo.modules.iap.ExpoIapModule
import expo.modules.udp.ExpoUdpModule
import expo.modules.core.interfaces.Package
import expo.modules.kotlin.modules.Module

/**
 * The app's entry point: runs each Expo package's lifecycle listeners on create, and holds the list
 * of native modules that the JS side may call.
 */
class MainApplication : Application() {
  override fun onCreate() {
    super.onCreate()
    packages.forEach { pkg -> pkg.createApplicationLifecycleListeners(this).forEach { it.onCreate(this) } }
  }

  companion object {
    val packages: List<Package> = listOf(VDBDevicesPackage())
    val modules: List<() -> Module> = listOf(::VDBDevicesModule, ::VDBP1Module, ::YourBrumeModule, ::ExpoUdpModule, ::ExpoIapModule)
  }
}
