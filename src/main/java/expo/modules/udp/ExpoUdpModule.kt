/*
 * Gives JavaScript UDP sockets that can also join multicast groups. createSocket makes an unbound
 * MulticastSocket and stores it under a new integer id, and every other call looks the socket up
 * by that id, throwing ERR_SOCKET_NOT_FOUND once it is gone. Binding happens either explicitly or
 * on the first send, and it starts one daemon thread per socket. That thread loops on receive and
 * emits a "message" event for each datagram. close removes the socket from the table, closes it
 * (which ends the thread) and emits "close"; OnDestroy closes whatever is left.
 */
package expo.modules.udp

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketAddress
import java.net.StandardSocketOptions
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A port of 0 lets the system pick a free port, and a null address binds the wildcard address.
 */
class BindOptions : Record {
  @Field var port: Int = 0
  @Field var address: String? = null
}

/**
 * The address is resolved with InetAddress.getByName on every send, so it may be a host name or a
 * literal IP.
 */
class RemoteAddress : Record {
  @Field var address: String = ""
  @Field var port: Int = 0
}

internal class SocketNotFoundException(id: Int) : CodedException("ERR_SOCKET_NOT_FOUND", "No UDP socket with id $id.")

/**
 * UDP sockets for JS, kept in a table by id. Each bound socket reads on its own thread and sends a
 * "message" event for every datagram.
 */
class ExpoUdpModule : Module() {
  /**
   * The table is read and written from JS calls and from coroutines on Dispatchers.IO, hence a
   * concurrent map.
   */
  private val sockets = ConcurrentHashMap<Int, MulticastSocket>()
  /**
   * Ids start at 1 and come from getAndIncrement, so a module instance never reuses an id, even
   * after close.
   */
  private val nextId = AtomicInteger(1)
  /**
   * There is one lock for all sockets. It makes the isBound check and bind atomic, so two binds,
   * or a bind racing the implicit bind in send, cannot both pass the check.
   */
  private val bindLock = Any()

  private fun socket(id: Int) = sockets[id] ?: throw SocketNotFoundException(id)

  internal fun createSocket(type: String): Int {
    // The type is only validated here; the socket created below is the same for either value.
    if (type != "udp4" && type != "udp6") throw CodedException("ERR_SOCKET_TYPE", "Socket type must be udp4 or udp6.")
    val id = nextId.getAndIncrement()
    // The null SocketAddress creates the socket unbound, and the cast selects that constructor
    // over the Int one.
    sockets[id] = MulticastSocket(null as SocketAddress?)
    return id
  }

  internal fun bindSocket(id: Int, options: BindOptions?): Any? {
    val socket = socket(id)
    // The name is resolved before taking the lock, so a slow lookup does not hold up other binds
    // or sends, and an unknown host fails before anything changes.
    val address = options?.address?.let { InetAddress.getByName(it) }
    // Checked first: bind() on a bound socket waits for the receive thread's lock before it throws.
    synchronized(bindLock) {
      if (socket.isBound) throw CodedException("ERR_SOCKET_BOUND", "UDP socket $id is already bound.")
      // Example: options {port: 5000, address: null} binds the wildcard address on 5000, while
      // null options bind the wildcard address on a system-chosen port.
      socket.bind(if (address == null) InetSocketAddress(options?.port ?: 0) else InetSocketAddress(address, options?.port ?: 0))
    }
    Thread({ receive(id, socket) }, "udp-$id").apply { isDaemon = true }.start()
    // localPort reports the port actually bound, which is the system-chosen one when 0 was asked
    // for.
    return mapOf("address" to socket.localAddress.hostAddress, "port" to socket.localPort)
  }

  private fun receive(id: Int, socket: MulticastSocket) {
    val buffer = ByteArray(65_535)
    while (!socket.isClosed) {
      // A fresh packet is made each turn because receive shrinks the packet's length to the last
      // datagram, which would truncate larger later ones.
      val packet = DatagramPacket(buffer, buffer.size)
      // Closing the socket makes the blocked receive throw, so the loop ends without an event; any
      // other IOException ends it the same way.
      try { socket.receive(packet) } catch (_: java.io.IOException) { break }
      // Bytes are sent as unsigned ints, so the byte -1 arrives as 255.
      sendEvent("message", mapOf(
        "socketId" to id,
        "data" to packet.data.copyOfRange(packet.offset, packet.offset + packet.length).map { it.toInt() and 0xff },
        "address" to packet.address.hostAddress,
        "port" to packet.port,
      ))
    }
  }

  /**
   * The result is the number of bytes handed to the socket, not a delivery count.
   */
  internal fun send(id: Int, data: ByteArray, remote: RemoteAddress): Int {
    val socket = socket(id)
    // An unbound socket is bound to the wildcard address on a system port, which also starts its
    // receive thread so replies still arrive. Java monitors are reentrant, so the nested lock in
    // bindSocket does not deadlock.
    synchronized(bindLock) { if (!socket.isBound) bindSocket(id, null) }
    socket.send(DatagramPacket(data, data.size, InetAddress.getByName(remote.address), remote.port))
    return data.size
  }

  /** Joins the multicast group, on the named interface (or the one holding that address) when given. */
  internal fun applySocketStrings(id: Int, group: String, networkInterface: String?) =
    socket(id).joinGroup(InetSocketAddress(InetAddress.getByName(group), 0), networkInterface(networkInterface))

  /**
   * Resolves the group and the interface the same way as applySocketStrings.
   */
  internal fun dropMembership(id: Int, group: String, networkInterface: String?) =
    socket(id).leaveGroup(InetSocketAddress(InetAddress.getByName(group), 0), networkInterface(networkInterface))

  /**
   * The name is tried first as an interface name, then as an address owned by an interface; if
   * both fail it throws ERR_INTERFACE. A null name yields null, leaving the choice of interface to
   * the socket.
   */
  private fun networkInterface(name: String?): NetworkInterface? = name?.let {
    NetworkInterface.getByName(it) ?: runCatching { NetworkInterface.getByInetAddress(InetAddress.getByName(it)) }.getOrNull()
      ?: throw CodedException("ERR_INTERFACE", "No network interface $it.")
  }

  /** Sets the TTL of outgoing multicast datagrams. */
  internal fun applySocketInt(id: Int, ttl: Int) {
    // The TTL is one byte in the IP header, so values such as -1 or 256 are refused before the
    // socket is touched.
    if (ttl !in 0..255) throw CodedException("ERR_TTL", "TTL must be 0 to 255.")
    socket(id).setOption(StandardSocketOptions.IP_MULTICAST_TTL, ttl)
  }

  /** Allows sending to broadcast addresses. */
  internal fun applySocketFlag(id: Int, enabled: Boolean) {
    socket(id).setOption(StandardSocketOptions.SO_BROADCAST, enabled)
  }

  internal fun setMulticastLoopback(id: Int, enabled: Boolean) {
    // When enabled, this socket's own multicast datagrams are delivered back to local receivers,
    // including its own receive thread.
    socket(id).setOption(StandardSocketOptions.IP_MULTICAST_LOOP, enabled)
  }

  /**
   * The socket is removed before it is closed, so later calls for this id fail as not found.
   * Closing an unknown or already-closed id throws and emits no event.
   */
  internal fun close(id: Int) {
    (sockets.remove(id) ?: throw SocketNotFoundException(id)).close()
    sendEvent("close", mapOf("socketId" to id))
  }

  /**
   * send, dropMembership and setMulticastLoopback run on Dispatchers.IO because they can block on
   * name lookups or the network.
   */
  override fun definition() = ModuleDefinition {
    Name("ExpoUdp")
    Events("message", "close")
    AsyncFunction("createSocket") { type: String -> createSocket(type) }
    AsyncFunction("bind") Coroutine { socketId: Int, options: BindOptions? -> bindCoroutine(arrayOf(socketId, options)) }
    AsyncFunction("send") Coroutine { socketId: Int, data: ByteArray, remote: RemoteAddress ->
      withContext(Dispatchers.IO) { send(socketId, data, remote) }
    }
    AsyncFunction("close") { socketId: Int -> close(socketId) }
    AsyncFunction("addMembership") Coroutine { socketId: Int, group: String, networkInterface: String? ->
      socketStringsCoroutine(arrayOf(socketId, group, networkInterface))
    }
    AsyncFunction("dropMembership") Coroutine { socketId: Int, group: String, networkInterface: String? ->
      withContext(Dispatchers.IO) { dropMembership(socketId, group, networkInterface) }
    }
    AsyncFunction("setMulticastTTL") Coroutine { socketId: Int, ttl: Int -> socketIntCoroutine(arrayOf(socketId, ttl)) }
    AsyncFunction("setBroadcast") Coroutine { socketId: Int, enabled: Boolean -> socketFlagCoroutine(arrayOf(socketId, enabled)) }
    AsyncFunction("setMulticastLoopback") Coroutine { socketId: Int, enabled: Boolean ->
      withContext(Dispatchers.IO) { setMulticastLoopback(socketId, enabled) }
    }
    // Closing each socket ends its receive thread, but unlike close() no "close" events are
    // emitted here.
    OnDestroy {
      sockets.values.forEach { it.close() }
      sockets.clear()
    }
  }
}
