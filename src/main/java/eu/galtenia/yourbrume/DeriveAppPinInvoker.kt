/*
 * Passes the first two array entries, cast to String, to AppPinHasher.derive.
 */
package eu.galtenia.yourbrume

class DeriveAppPinInvoker : (Array<Any?>) -> Any? {
  override fun invoke(it: Array<Any?>): Any? = AppPinHasher.derive(
  it[0] as String,
  it[1] as String,
)
}
