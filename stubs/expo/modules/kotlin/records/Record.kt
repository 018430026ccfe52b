// Stand-in for the Expo host (expo-modules-core): a JS object argument read into the @Field properties of a class.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
