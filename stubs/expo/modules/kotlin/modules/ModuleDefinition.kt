// Stand-in for the Expo host (expo-modules-core): the definition DSL of a module, and the calls into it
// with JSON arguments turned into the declared parameter types.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KType
import kotlin.reflect.full.createInstance
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, AsyncFunctionComponent>,
  val events: List<String>,
  private val onCreate: List<() -> Unit>,
  private val onDestroy: List<() -> Unit>,
  private val onBackground: List<() -> Unit>,
  private val scope: CoroutineScope,
) {
  fun created() = onCreate.forEach { it() }
  fun enteredBackground() = onBackground.forEach { it() }
  fun destroyed() { onDestroy.forEach { it() }; scope.cancel() }
}

/** One JS function: its declared argument types, and whether a trailing Promise is its own to settle. */
class AsyncFunctionComponent(
  val types: List<KType>,
  private val takesPromise: Boolean,
  private val scope: CoroutineScope?,
  private val body: suspend (Array<Any?>) -> Any?,
) {
  /** Throws IllegalArgumentException when the JSON arguments don't fit the declared types. */
  fun call(json: List<Any?>, promise: Promise) {
    // A wrong argument count here, or a value that convert rejects below, throws to the caller
    // without touching the promise, whereas Expo rejects the call's promise instead.
    if (json.size > types.size || (json.size until types.size).any { !types[it].isMarkedNullable }) {
      throw IllegalArgumentException("expected ${types.size} arguments, got ${json.size}")
    }
    val args = arrayOfNulls<Any?>(types.size + if (takesPromise) 1 else 0)
    types.forEachIndexed { i, type -> args[i] = convert(json.getOrNull(i), type) }
    if (takesPromise) args[types.size] = promise
    if (scope != null) {
      scope.launch { settle(promise) { body(args) } }
    } else {
      // Without Coroutine the body runs to its end on the caller's thread before call returns,
      // whereas Expo runs an AsyncFunction on its own background queue, so a slow body here holds
      // up the console line that called it.
      kotlinx.coroutines.runBlocking(Dispatchers.Unconfined) { settle(promise) { body(args) } }
    }
  }

  private suspend fun settle(promise: Promise, run: suspend () -> Any?) {
    val result = try { run() } catch (error: Exception) {
      return promise.reject((error as? CodedException)?.code ?: "ERR_UNEXPECTED", error.message ?: error.toString(), error)
    }
    if (!takesPromise) promise.resolve(if (result == Unit) null else result)
  }
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

class ModuleDefinitionBuilder {
  // With no Name call the module is named by the empty string, whereas Expo falls back to the
  // module's class name.
  private var name = ""
  @PublishedApi internal val functions = linkedMapOf<String, AsyncFunctionComponent>()
  private val events = mutableListOf<String>()
  private val onCreate = mutableListOf<() -> Unit>()
  private val onDestroy = mutableListOf<() -> Unit>()
  private val onBackground = mutableListOf<() -> Unit>()
  @PublishedApi internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events += names }
  fun OnCreate(body: () -> Unit) { onCreate += body }
  fun OnDestroy(body: () -> Unit) { onDestroy += body }
  fun OnActivityEntersBackground(body: () -> Unit) { onBackground += body }

  @PublishedApi internal fun add(name: String, types: List<KType>, coroutine: Boolean, body: suspend (Array<Any?>) -> Any?) {
    val promise = types.lastOrNull() == typeOf<Promise>()
    functions[name] = AsyncFunctionComponent(if (promise) types.dropLast(1) else types, promise, if (coroutine) scope else null, body)
  }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  inline fun <reified R> AsyncFunction(name: String, crossinline body: () -> R) =
    add(name, listOf(), false) { body() }
  /** A lambda that names no argument (its `it` would leave P0 open): a function of none, as in Expo. */
  @JvmName("AsyncFunctionWithoutArgs")
  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) =
    add(name, listOf(), false) { body() }
  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, listOf(typeOf<P0>()), false) { body(it[0] as P0) }
  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>()), false) { body(it[0] as P0, it[1] as P1) }
  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>()), false) { body(it[0] as P0, it[1] as P1, it[2] as P2) }
  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>()), false) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }
  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3, P4) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>()), false) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) }
  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3, P4, P5) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>()), false) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5) }
  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, reified P6> AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3, P4, P5, P6) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>(), typeOf<P6>()), false) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5, it[6] as P6) }

  fun build() = ModuleDefinitionData(name, functions, events, onCreate, onDestroy, onBackground, scope)
}

/** `AsyncFunction(name) Coroutine { … }`: the body runs as a coroutine of the module. */
class AsyncFunctionBuilder(@PublishedApi internal val owner: ModuleDefinitionBuilder, @PublishedApi internal val name: String) {
  inline infix fun <reified R> Coroutine(noinline body: suspend () -> R) =
    owner.add(name, listOf(), true) { body() }
  inline infix fun <reified R, reified P0> Coroutine(noinline body: suspend (P0) -> R) =
    owner.add(name, listOf(typeOf<P0>()), true) { body(it[0] as P0) }
  inline infix fun <reified R, reified P0, reified P1> Coroutine(noinline body: suspend (P0, P1) -> R) =
    owner.add(name, listOf(typeOf<P0>(), typeOf<P1>()), true) { body(it[0] as P0, it[1] as P1) }
  inline infix fun <reified R, reified P0, reified P1, reified P2> Coroutine(noinline body: suspend (P0, P1, P2) -> R) =
    owner.add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>()), true) { body(it[0] as P0, it[1] as P1, it[2] as P2) }
}

/** Turns a parsed JSON value into [type], or throws IllegalArgumentException. */
fun convert(value: Any?, type: KType): Any? {
  if (value == null) {
    if (type.isMarkedNullable) return null
    throw IllegalArgumentException("null where $type is expected")
  }
  val kind = type.classifier as? KClass<*> ?: return value
  fun unfit(): Nothing = throw IllegalArgumentException("$value does not fit $type")
  // An enum class falls to unfit and throws, whereas Expo converts an enum argument from its JS
  // value.
  return when {
    kind == Any::class -> value
    kind == String::class -> value as? String ?: unfit()
    kind == Boolean::class -> value as? Boolean ?: unfit()
    kind == Int::class -> (value as? Number)?.takeIf { it.toDouble() == it.toInt().toDouble() }?.toInt() ?: unfit()
    kind == Long::class -> (value as? Number)?.takeIf { it.toDouble() == it.toLong().toDouble() }?.toLong() ?: unfit()
    kind == Double::class -> (value as? Number)?.toDouble() ?: unfit()
    kind == Float::class -> (value as? Number)?.toFloat() ?: unfit()
    // A byte array is read from a JSON list of whole numbers, each cut to its low 8 bits (300
    // becomes 44), whereas Expo takes a typed array here.
    kind == ByteArray::class -> (value as? List<*>)?.map { (convert(it, typeOf<Int>()) as Int).toByte() }?.toByteArray() ?: unfit()
    kind == List::class -> (value as? List<*>)?.map { convert(it, type.arguments.firstOrNull()?.type ?: typeOf<Any?>()) } ?: unfit()
    kind == Map::class -> (value as? Map<*, *>)?.mapValues { convert(it.value, type.arguments.getOrNull(1)?.type ?: typeOf<Any?>()) } ?: unfit()
    kind.isSubclassOf(Record::class) -> record(value as? Map<*, *> ?: unfit(), kind)
    else -> unfit()
  }
}

private fun record(map: Map<*, *>, kind: KClass<*>): Any {
  val instance = kind.createInstance()
  for (property in kind.memberProperties) {
    if (property.findAnnotation<Field>() == null || property !is KMutableProperty1<*, *> || !map.containsKey(property.name)) continue
    property.isAccessible = true
    @Suppress("UNCHECKED_CAST")
    (property as KMutableProperty1<Any, Any?>).set(instance, convert(map[property.name], property.returnType))
  }
  return instance
}
