/*
 * Singleton function object returning the reflected KType of nullable String.
 */
package expo.modules.udp

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object NullableTypeOfString23 : () -> KType {
  override operator fun invoke(): KType = typeOf<String?>()
}
