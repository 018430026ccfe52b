/*
 * Singleton function object returning the reflected KType of non-null String.
 */
package expo.modules.udp

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object TypeOfString22 : () -> KType {
  override operator fun invoke(): KType = typeOf<String>()
}
