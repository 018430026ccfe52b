// Stand-in for the JS side of the Expo host: reads one call a line, `Module.function [JSON arguments]`,
// and prints `resolve <JSON>`, `reject <code> <message>`, `event <Module> <name> <JSON>` or `error <text>`.
// `:background` fires OnActivityEntersBackground, `:quit` runs OnDestroy and ends. A call line that begins
// with `&` is sent without awaiting it, like JS that keeps the promise and goes on.
package expo.modules.kotlin

import com.alibaba.fastjson.JSON
import expo.modules.kotlin.modules.Module
import java.io.PrintStream
import java.util.concurrent.atomic.AtomicInteger

class JsConsole(private val modules: List<Module>, private val out: PrintStream) {
  private val byName = modules.associateBy { it.definition.name }
  /** Calls whose promise is not settled yet. */
  val pending = AtomicInteger()
  /** Those of them sent without `&`, which the next plain line waits for. */
  val awaited = AtomicInteger()

  /** The sink that modules' AppContext hands their events to. */
  fun event(module: String, name: String, body: Any?) = print("event $module $name ${JSON.toJSONString(body)}")

  /** Runs one console line; returns false once `:quit` has run. */
  fun line(text: String): Boolean {
    val detached = text.trim().startsWith("&")
    val line = text.trim().removePrefix("&").trim()
    when {
      line.isEmpty() -> return true
      line == ":quit" -> { modules.forEach { it.definition.destroyed() }; return false }
      line == ":background" -> { modules.forEach { it.definition.enteredBackground() }; return true }
    }
    val call = line.substringBefore(' ')
    val module = byName[call.substringBefore('.')] ?: return error("unknown module in $call")
    val function = module.definition.functions[call.substringAfter('.', "")] ?: return error("unknown function $call")
    val args = try {
      JSON.parseArray(line.substringAfter(' ', "[]")) ?: emptyList<Any?>()
    } catch (e: Exception) { return error("arguments are not a JSON array: ${e.message}") }
    val counters = if (detached) listOf(pending) else listOf(pending, awaited)
    counters.forEach { it.incrementAndGet() }
    try {
      function.call(args, object : Promise {
        override fun resolve(value: Any?) =
          settle(counters, try { "resolve ${JSON.toJSONString(value)}" } catch (e: Exception) { "error result of $call is not JSON: $e" })
        override fun reject(code: String, message: String?, cause: Throwable?) = settle(counters, "reject $code $message")
      })
    } catch (e: IllegalArgumentException) { counters.forEach { it.decrementAndGet() }; return error("arguments don't fit $call: ${e.message}") }
    return true
  }

  private fun settle(counters: List<AtomicInteger>, text: String) { print(text); counters.forEach { it.decrementAndGet() } }

  private fun error(text: String): Boolean { print("error $text"); return true }

  @Synchronized private fun print(text: String) { out.println(text); out.flush() }
}
