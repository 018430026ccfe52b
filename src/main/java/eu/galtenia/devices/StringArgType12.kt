/*
 * Returns the reflected Kotlin String type on each call to invoke.
 */
package eu.galtenia.devices

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringArgType12 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
