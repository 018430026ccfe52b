/*
 * Singleton function object returning the reflected KType of non-null Int.
 */
package expo.modules.udp

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object TypeOfInt25 : () -> KType {
  override operator fun invoke(): KType = typeOf<Int>()
}
