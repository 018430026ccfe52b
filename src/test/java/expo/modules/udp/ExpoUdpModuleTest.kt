/*
 * Drives the ExpoUdp module under Robolectric through a ConsoleProbe, which takes a call as a line
 * "ExpoUdp.method [json args]" and answers with "resolve <json>" or "reject <code> …"; events
 * arrive as "event ExpoUdp <name> <json>" lines, awaited by prefix. Socket ids start at 1 in
 * creation order within each test, since each test gets a fresh probe.
 */
package expo.modules.udp

import eu.galtenia.vdbapp.ConsoleProbe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExpoUdpModuleTest {
  private val probe = ConsoleProbe()
  private fun call(line: String) = probe.call(line)
  private fun awaitLine(prefix: String) = probe.awaitLine(prefix)

  @Test
  fun sendsBytesToABoundSocketAndReportsTheSender() {
    assertEquals("resolve 1", call("ExpoUdp.createSocket [\"udp4\"]"))
    assertEquals("resolve 2", call("ExpoUdp.createSocket [\"udp4\"]"))
    // Bind without a port resolves with a JSON object whose "port" carries the port picked for it;
    // the regex takes its digits, and !! fails the test if the field is missing.
    val port = Regex("\"port\":(\\d+)").find(call("ExpoUdp.bind [1,{\"address\":\"127.0.0.1\"}]"))!!.groupValues[1]
    val sender = Regex("\"port\":(\\d+)").find(call("ExpoUdp.bind [2,{\"address\":\"127.0.0.1\"}]"))!!.groupValues[1]
    call("ExpoUdp.send [2,[1,2,255],{\"address\":\"127.0.0.1\",\"port\":$port}]")
    awaitLine("resolve 3")
    // The event names the receiving socket 1 and the sender's bound port, and 255 comes back as
    // 255, so bytes travel as unsigned numbers both ways.
    assertEquals(
      "event ExpoUdp message {\"socketId\":1,\"data\":[1,2,255],\"address\":\"127.0.0.1\",\"port\":$sender}",
      awaitLine("event ExpoUdp message"),
    )
  }

  @Test
  fun aBindOnABoundSocketRejectsAtOnceAndTheSocketKeepsReceiving() {
    call("ExpoUdp.createSocket [\"udp4\"]")
    call("ExpoUdp.createSocket [\"udp4\"]")
    val port = Regex("\"port\":(\\d+)").find(call("ExpoUdp.bind [1,{\"address\":\"127.0.0.1\"}]"))!!.groupValues[1]
    call("ExpoUdp.send [2,[7],{\"address\":\"127.0.0.1\",\"port\":$port}]")
    awaitLine("event ExpoUdp message {\"socketId\":1,\"data\":[7]")
    // Socket 1 bound by bind, socket 2 by send: both refuse a second bind, each well before the probe's 20 s.
    val started = System.currentTimeMillis()
    for (id in 1..2) assertTrue(call("ExpoUdp.bind [$id,{\"address\":\"127.0.0.1\"}]").startsWith("reject ERR_SOCKET_BOUND"))
    assertTrue(System.currentTimeMillis() - started < 5_000)
    // After the refused binds, socket 2 still sends from its old port and socket 1 still receives.
    call("ExpoUdp.send [2,[8],{\"address\":\"127.0.0.1\",\"port\":$port}]")
    awaitLine("event ExpoUdp message {\"socketId\":1,\"data\":[8]")
  }

  @Test
  fun setsOptionsAndJoinsAndLeavesAMulticastGroup() {
    call("ExpoUdp.createSocket [\"udp4\"]")
    // Port 0 asks for any free port.
    call("ExpoUdp.bind [1,{\"port\":0}]")
    assertEquals("resolve null", call("ExpoUdp.setMulticastTTL [1,4]"))
    // 256 is one past the largest 8-bit TTL, so it is refused while 4 passes.
    assertTrue(call("ExpoUdp.setMulticastTTL [1,256]").startsWith("reject ERR_TTL"))
    assertEquals("resolve null", call("ExpoUdp.setBroadcast [1,true]"))
    assertEquals("resolve null", call("ExpoUdp.setMulticastLoopback [1,false]"))
    // Joining on "lo" needs a loopback interface of that name on the machine running the test.
    assertEquals("resolve null", call("ExpoUdp.addMembership [1,\"239.7.7.7\",\"lo\"]"))
    assertEquals("resolve null", call("ExpoUdp.dropMembership [1,\"239.7.7.7\",\"lo\"]"))
    // Leaving a group the socket is no longer in fails: the first leave did leave it.
    assertTrue(call("ExpoUdp.dropMembership [1,\"239.7.7.7\",\"lo\"]").startsWith("reject"))
    assertTrue(call("ExpoUdp.addMembership [1,\"239.7.7.7\",\"no-such-if\"]").startsWith("reject ERR_INTERFACE"))
  }

  @Test
  fun closesASocketAndRejectsCallsOnUnknownIds() {
    // The refused create takes no id, so the next create still gets id 1, which close [1] relies
    // on.
    assertTrue(call("ExpoUdp.createSocket [\"tcp\"]").startsWith("reject ERR_SOCKET_TYPE"))
    call("ExpoUdp.createSocket [\"udp4\"]")
    assertEquals("resolve null", call("ExpoUdp.close [1]"))
    awaitLine("event ExpoUdp close {\"socketId\":1}")
    for (line in listOf("ExpoUdp.close [1]", "ExpoUdp.bind [1,null]", "ExpoUdp.setBroadcast [7,true]")) {
      // Only the first two words are compared, since the code may be followed by a message; the
      // three calls cover a closed id, bind on that closed id, and an id never created.
      assertEquals("reject ERR_SOCKET_NOT_FOUND", call(line).split(' ').take(2).joinToString(" "))
    }
  }
}
