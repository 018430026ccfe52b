/*
 * Supplies the reflected Kotlin type of Boolean each time it is invoked.
 */
package eu.galtenia.devices

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object BooleanArgType : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
