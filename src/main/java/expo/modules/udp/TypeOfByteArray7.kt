/*
 * Singleton function object returning the reflected KType of non-null ByteArray.
 */
package expo.modules.udp

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object TypeOfByteArray7 : () -> KType {
  override operator fun invoke(): KType = typeOf<ByteArray>()
}
