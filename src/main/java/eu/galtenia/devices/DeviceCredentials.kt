package eu.galtenia.devices

import android.content.Context
import java.security.SecureRandom

/**
 * Each owner's cloud uid and password, kept on the phone. An owner without any gets new random ones,
 * under which the cloud registers the account at the first login.
 */
class DeviceCredentials(context: Context) {
  private val store = context.getSharedPreferences("vdb_device_credentials", Context.MODE_PRIVATE)

  fun get(owner: String): Pair<String, String> {
    val uid = store.getString("$owner.uid", null)
    val password = store.getString("$owner.password", null)
    if (uid != null && password != null) return uid to password
    return ("vdb_" + random(12) to random(16)).also { adopt(owner, it) }
  }

  fun adopt(owner: String, credentials: Pair<String, String>) {
    if (!store.edit().putString("$owner.uid", credentials.first).putString("$owner.password", credentials.second).commit()) {
      throw IllegalStateException("DEVICES_STORAGE")
    }
  }

  private fun random(bytes: Int) = ByteArray(bytes).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
}
