// Stand-in for the Expo host (expo-modules-core): an exception whose code a rejected promise carries.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable? = null) : Exception(message, cause)
