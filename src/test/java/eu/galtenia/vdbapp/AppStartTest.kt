/*
 * Boots the app under Robolectric and checks how the console answers. The cases are an unknown
 * function, arguments that do not fit, a host that read refuses, and a call sent with & that is
 * not awaited.
 */
package eu.galtenia.vdbapp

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
    val probe = ConsoleProbe()
    // Each line is awaited in turn, so probe.lines holds exactly one answer per call, in order.
    for (line in listOf("VDBP1Native.nope []", "VDBP1Native.read [\"8.8.8.8\",\"/info\"]", "VDBP1Native.cancel []")) {
      probe.call(line)
    }
    assertEquals(listOf("error unknown function VDBP1Native.nope", "reject P1_HOST P1_HOST", "resolve null"), probe.lines)
    // Only the prefix of the error is checked.
    assertTrue(probe.call("VDBP1Native.read [1]").startsWith("error arguments don't fit"))
  }

  @Test
  fun aCallSentWithAmpersandIsNotAwaitedSoACancelReachesIt() {
    val probe = ConsoleProbe()
    // Because of the & prefix, this discover does not count as awaited, so the cancel reaches it
    // while it is still in flight.
    probe.host.console.line("& VDBP1Native.discover []")
    // The console's loop sends the next plain line at once: nothing it waits for is in flight.
    assertEquals(0, probe.host.console.awaited.get())
    probe.call("VDBP1Native.cancel []")
    // The discover's rejection prints before cancel's own resolve.
    assertEquals(listOf("reject P1_CANCELLED P1_CANCELLED", "resolve null"), probe.lines)
  }
}
