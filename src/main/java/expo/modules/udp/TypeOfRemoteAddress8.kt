/*
 * Singleton function object returning the reflected KType of non-null RemoteAddress.
 */
package expo.modules.udp

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object TypeOfRemoteAddress8 : () -> KType {
  override operator fun invoke(): KType = typeOf<RemoteAddress>()
}
