/*
 * Supplies the reflective KType of String?, whose marking admits null.
 */
package eu.galtenia.yourbrume

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object TypeOfNullableString14 : () -> KType {
  override fun invoke(): KType = typeOf<String?>()
}
