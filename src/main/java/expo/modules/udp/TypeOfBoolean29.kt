/*
 * Singleton function object returning the reflected KType of non-null Boolean.
 */
package expo.modules.udp

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object TypeOfBoolean29 : () -> KType {
  override operator fun invoke(): KType = typeOf<Boolean>()
}
