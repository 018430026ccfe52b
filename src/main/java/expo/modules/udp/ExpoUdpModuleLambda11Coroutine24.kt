/*
 * Unpacks a socket id and two strings, the second nullable, then calls applySocketStrings on the
 * IO dispatcher.
 */
package expo.modules.udp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ExpoUdpModule.socketStringsCoroutine(args: Array<out Any?>) {
  val socketId = args[0]
  val first = args[1] as String
  val second = args[2] as String?
  withContext(Dispatchers.IO) {
    // The socket id is cast only here, so a non-Int id throws inside the IO block.
    applySocketStrings(socketId as Int, first, second)
  }
}
