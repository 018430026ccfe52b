package eu.galtenia.vdbapp

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The program's start (README): boots the app under Robolectric, then reads one call a line from
 * standard input. Not a test: surefire's patterns leave it out, and `main` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun console() {
    val host = AppHost(System.out)
    val lines = LinkedBlockingQueue<String>()
    Thread {
      while (true) lines.put(readLine() ?: break)
      lines.put(":quit")
    }.apply { isDaemon = true }.start()
    while (true) {
      // Like JS code that awaits each call, a call waits for the one before it unless that one began
      // with `&` (not awaited); `:` lines come at once.
      val ready = host.console.awaited.get() == 0 || lines.peek()?.startsWith(":") == true
      val line = if (ready) lines.poll(10, TimeUnit.MILLISECONDS) else null.also { Thread.sleep(5) }
      // The longest call of a module (pairing) has 110 s.
      if (line == ":quit") host.settle(120_000)
      if (line != null && !host.console.line(line)) break
      host.pump()
    }
    host.settle(1_000)
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      val result = JUnitCore().run(Start::class.java)
      result.failures.forEach { System.err.println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
