/*
 * Supplies the reflected Kotlin type of String each time it is invoked.
 */
package eu.galtenia.devices

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringArgType : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
