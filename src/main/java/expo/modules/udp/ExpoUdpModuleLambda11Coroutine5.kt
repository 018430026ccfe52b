package expo.modules.udp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs the bind work on the IO dispatcher and hands back its result.
internal suspend fun ExpoUdpModule.bindCoroutine(args: Array<out Any?>): Any? {
  val socketId = args[0]
  val options = args[1] as BindOptions?
  return withContext(Dispatchers.IO) {
    // socketId is cast only on the IO thread, so a non-Int throws ClassCastException there.
    bindSocket(socketId as Int, options)
  }
}
