/*
 * Supplies the reflective KType for non-null Int on every invocation.
 */
package eu.galtenia.yourbrume

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object TypeOfInt21 : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
