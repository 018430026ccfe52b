/*
 * Casts the flag immediately and the socket id on the IO dispatcher, then calls applySocketFlag.
 */
package expo.modules.udp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ExpoUdpModule.socketFlagCoroutine(args: Array<out Any?>) {
  val socketId = args[0]
  val enabled = args[1] as Boolean
  withContext(Dispatchers.IO) {
    applySocketFlag(socketId as Int, enabled)
  }
}
