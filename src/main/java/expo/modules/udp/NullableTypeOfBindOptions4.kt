/*
 * Singleton function object returning the reflected KType of nullable BindOptions.
 */
package expo.modules.udp

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object NullableTypeOfBindOptions4 : () -> KType {
  override operator fun invoke(): KType = typeOf<BindOptions?>()
}
