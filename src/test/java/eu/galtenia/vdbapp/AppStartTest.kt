package eu.galtenia.vdbapp

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun bootsTheAppAndAnswersConsoleCalls() {
    assertTrue(org.robolectric.RuntimeEnvironment.getApplication() is MainApplication)
    val out = ByteArrayOutputStream()
    val host = AppHost(PrintStream(out, true))
    for (line in listOf("VDBP1Native.nope []", "VDBP1Native.read [\"8.8.8.8\",\"/info\"]", "VDBP1Native.cancel []")) {
      host.console.line(line)
      host.settle()
    }
    assertEquals(
      listOf("error unknown function VDBP1Native.nope", "reject P1_HOST P1_HOST", "resolve null"),
      out.toString().trim().lines(),
    )
    assertTrue(host.console.line("VDBP1Native.read [1]"))
    assertTrue(out.toString().trim().lines().last().startsWith("error arguments don't fit"))
  }
}
