// Part of the LAN devices' and servers' stand-ins (P1 meter, Brume agent): the mDNS responder that
// announces one service of this machine (its first non-loopback IPv4 address) to whoever asks for its type.
package lan

import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.PTRRecord
import org.xbill.DNS.SRVRecord
import org.xbill.DNS.Section
import org.xbill.DNS.Type

object MdnsResponder {
  /** Answers mDNS PTR queries for [type].local. (e.g. "_http._tcp") with the instance [name] on [port], to the asker. */
  fun announce(name: String, type: String, port: Int) {
    val face = NetworkInterface.networkInterfaces().toList().first { it.isUp && !it.isLoopback }
    val address = face.inetAddresses().toList().first { it is Inet4Address }
    val socket = MulticastSocket(5353)
    socket.joinGroup(InetSocketAddress(InetAddress.getByName("224.0.0.251"), 5353), face)
    val service = Name.fromString("$type.local.")
    val instance = Name.fromString("$name.$type.local.")
    val host = Name.fromString("$name.local.")
    val buffer = ByteArray(9000)
    while (true) {
      val packet = DatagramPacket(buffer, buffer.size)
      socket.receive(packet)
      val query = runCatching { Message(packet.data.copyOf(packet.length)) }.getOrNull() ?: continue
      if (query.header.getFlag(Flags.QR.toInt()) || query.question?.type != Type.PTR || query.question?.name != service) continue
      val reply = Message(query.header.id)
      reply.header.setFlag(Flags.QR.toInt())
      reply.header.setFlag(Flags.AA.toInt())
      reply.addRecord(PTRRecord(service, DClass.IN, 120, instance), Section.ANSWER)
      reply.addRecord(SRVRecord(instance, DClass.IN, 120, 0, 0, port, host), Section.ADDITIONAL)
      reply.addRecord(ARecord(host, DClass.IN, 120, address), Section.ADDITIONAL)
      val wire = reply.toWire()
      socket.send(DatagramPacket(wire, wire.size, packet.socketAddress))
    }
  }
}
