/*
 * Unpacks a socket id and an integer, casts both on the IO dispatcher, and calls applySocketInt.
 */
package expo.modules.udp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ExpoUdpModule.socketIntCoroutine(args: Array<out Any?>) {
  val socketId = args[0]
  val value = args[1]
  withContext(Dispatchers.IO) {
    applySocketInt(socketId as Int, value as Int)
  }
}
