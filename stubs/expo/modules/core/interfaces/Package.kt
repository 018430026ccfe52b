// Stand-in for the Expo host (expo-modules-core): a package hands the app its lifecycle listeners.
package expo.modules.core.interfaces

import android.content.Context

interface Package {
  fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> = emptyList()
}
