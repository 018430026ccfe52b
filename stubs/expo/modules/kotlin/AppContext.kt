// Stand-in for the Expo host (expo-modules-core): what a module sees of the app, and where its events go.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(
  val reactContext: Context?,
  val currentActivity: Activity? = null,
  internal val events: (module: String, name: String, body: Any?) -> Unit = { _, _, _ -> },
)
