package eu.galtenia.devices

import android.app.Application
import com.calverex.smart.home.sdk.ThingHomeSdk

/** Starts the device SDK when the app is created (VDBDevicesPackage); device calls need it started. */
object VDBDevicesStartup {
  @Volatile private var started: Application? = null

  @Synchronized
  fun initialize(application: Application) {
    if (started === application) return
    ThingHomeSdk.init(application)
    started = application
  }

  /** Fails with DEVICES_UNAVAILABLE until initialize has run. */
  fun requireInitialized() {
    if (started == null) throw IllegalStateException("DEVICES_UNAVAILABLE")
  }
}
