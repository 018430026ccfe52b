/*
 * Supplies the reflective KType for non-null String on every invocation.
 */
package eu.galtenia.yourbrume

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object TypeOfString12 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
