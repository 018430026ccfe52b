// Stand-in for the Expo host (expo-modules-core): called by the application class on create.
package expo.modules.core.interfaces

import android.app.Application

interface ApplicationLifecycleListener {
  fun onCreate(application: Application) {}
}
