// Stand-in for the Expo host (expo-modules-core): the JS promise of one call.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}
