/*
 * Supplies the reflected Kotlin type of the Expo Promise class when invoked.
 */
package eu.galtenia.devices

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object PromiseArgType : () -> KType {
  override fun invoke(): KType = typeOf<Promise>()
}
