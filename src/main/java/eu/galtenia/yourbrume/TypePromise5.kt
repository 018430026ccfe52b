/*
 * Supplies the reflective KType of the Expo Promise class when invoked.
 */
package eu.galtenia.yourbrume

import expo.modules.kotlin.Promise

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object TypePromise5 : () -> KType {
  override fun invoke(): KType = typeOf<Promise>()
}
