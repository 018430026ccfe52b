/*
 * Manages a classic Bluetooth RFCOMM (SPP) link to one device by address. It reports each connect
 * outcome once through a per-call Listener, and incoming bytes and drops through NotifyListener.
 * connect checks adapter state and hands doConnect to a single-thread executor. That thread tries
 * the SPP service record, then a reflective channel-1 socket, and on success stays in readLoop
 * until the stream ends or fails. Read chunks are copied and passed to a second single-thread
 * executor, so onNotify runs in arrival order off the reader. Teardown fails queued requests,
 * closes streams and socket, and shuts both executors down, and connect recreates them.
 */
package com.calverex.sdk.ble.core.spp

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import com.calverex.sdk.ble.core.BleProtocolInit
import com.calverex.sdk.bluetooth.Listener
import com.calverex.sdk.bluetooth.NotifyListener
import com.calverex.sdk.bluetooth.Request
import com.calverex.smart.android.common.utils.L
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * notifyListener serves every connection made by this object, while callback is replaced on each
 * connect call.
 */
class BtConnect(private val notifyListener: NotifyListener) {
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    private var socket: BluetoothSocket? = null
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null
    private var deviceAddress: String? = null
    private var callback: Listener? = null

    /**
     * Non-null only while writeRequest runs, because its finally block clears it before returning.
     */
    private var currentRequest: Request? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    // Guarded by lock — serial write queue
    private val requestQueue = ArrayDeque<Request>()

    /**
     * Cleared by close so the loop stops once the blocked read returns or throws.
     */
    @Volatile private var readerRunning = false
    /**
     * Decides in onReaderExit whether a drop is reported; it is true only after a socket connect
     * succeeded.
     */
    @Volatile private var connectSucceeded = false
    /**
     * Makes a second connect call return early while an attempt is in flight.
     */
    @Volatile private var connecting = false

    /**
     * This thread runs doConnect and then readLoop, so it stays busy for the whole connection; the
     * field is replaced after a shutdown.
     */
    @Volatile private var connectExecutor: ExecutorService = newConnectExecutor()

    private fun newConnectExecutor(): ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "spp-connect-read").apply { priority = Thread.NORM_PRIORITY + 1 }
    }
    /**
     * A single thread keeps onNotify calls in the same order as the reads that produced them.
     */
    @Volatile private var dispatchExecutor: ExecutorService = newDispatchExecutor()

    private fun newDispatchExecutor(): ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "spp-dispatch").apply { priority = Thread.NORM_PRIORITY + 1 }
    }

    private val lock = Any()

    // Only logs ACL disconnects of the current device; it does not act on them.
    private val aclReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    if (device != null && device.address == deviceAddress) {
                        L.e(TAG, "ACL_DISCONNECTED received for $deviceAddress")
                    }
                }
            }
        }
    }

    /**
     * Called on each connect attempt; the receiver only logs.
     */
    private fun registerAclReceiver() {
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)
        }
        BleProtocolInit.getInstance().context.registerReceiver(aclReceiver, filter)
    }

    /**
     * Exceptions are ignored, so a second unregister, for example close after a failed attempt,
     * does nothing.
     */
    private fun unregisterAclReceiver() {
        try {
            BleProtocolInit.getInstance().context.unregisterReceiver(aclReceiver)
        } catch (_: Throwable) {
        }
    }

    /**
     * callback is stored before the adapter checks so failConnect can report to it, but a blank
     * address returns without any callback. Calling connect("A") while linked to A posts
     * onSuccess. Calling connect("B") instead disconnects A first, which also clears the
     * connecting flag.
     */
    fun connect(address: String, callback: Listener) {
        L.i(TAG, "connect: address=$address")
        if (address.isBlank()) {
            L.e(TAG, "connect: address is empty")
            return
        }
        this.callback = callback
        if (bluetoothAdapter == null) {
            failConnect("bluetoothAdapter is null")
            return
        }
        if (!bluetoothAdapter.isEnabled) {
            failConnect("bluetooth not enabled")
            return
        }
        // Drop the old connection only when switching to a different device
        if (!deviceAddress.isNullOrEmpty() && deviceAddress != address) {
            disconnect()
        }
        if (connecting) {
            L.i(TAG, "connect: already connecting, skip")
            return
        }
        if (socket?.isConnected == true) {
            notifyAlreadyConnected()
            return
        }
        deviceAddress = address
        connecting = true
        connectSucceeded = false
        registerAclReceiver()
        // Executors shut down by an earlier close, reader exit or failed attempt would reject
        // execute, so fresh ones are created.
        if (connectExecutor.isShutdown) connectExecutor = newConnectExecutor()
        if (dispatchExecutor.isShutdown) dispatchExecutor = newDispatchExecutor()
        connectExecutor.execute { doConnect() }
    }

    /**
     * State is reset and the callback invoked on the main thread, and the callback is then cleared
     * so later events cannot call it again.
     */
    private fun failConnect(reason: String) {
        mainHandler.post {
            connecting = false
            connectSucceeded = false
            callback?.onFailure(reason); callback = null
        }
    }

    private fun notifyAlreadyConnected() {
        mainHandler.post {
            connecting = false
            connectSucceeded = true
            callback?.onSuccess(); callback = null
        }
    }

    /**
     * Runs on the connect thread; outputStream is captured here so sendRequest can write before
     * readLoop starts.
     */
    private fun onSocketConnected() {
        connecting = false
        connectSucceeded = true
        outputStream = socket?.outputStream
        mainHandler.post { callback?.onSuccess(); callback = null }
    }

    /**
     * wasUp is read before the flags are cleared. close() clears connectSucceeded first, so when
     * its socket close wakes the reader, no onDisconnect is sent. Only a drop of a live link is
     * reported. The notice goes through dispatchExecutor so it lands after any pending onNotify
     * tasks, or straight to the main thread if that executor is already shut down.
     */
    private fun onReaderExit() {
        val wasUp = connectSucceeded
        connectSucceeded = false
        connecting = false
        readerRunning = false
        releaseResources()
        if (wasUp) {
            try {
                dispatchExecutor.execute { mainHandler.post { notifyListener.onDisconnect() } }
            } catch (_: RejectedExecutionException) {
                mainHandler.post { notifyListener.onDisconnect() }
            }
        }
        // shutdown lets the running task finish, which here is this same reader task.
        shutdownExecutors()
    }

    private fun shutdownExecutors() {
        connectExecutor.shutdown()
        dispatchExecutor.shutdown()
    }

    /**
     * On success readLoop blocks this thread until the link ends. readLoop catches every
     * Throwable, so the catch blocks here see only socket creation and connect errors.
     */
    private fun doConnect() {
        val adapter = bluetoothAdapter ?: return
        val address = deviceAddress ?: return
        val device = adapter.getRemoteDevice(address)

        L.i(TAG, "doConnect: address=$address")

        // SDP lookup with known SPP UUID
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            L.i(TAG, "doConnect: connecting via SDP...")
            // An ongoing discovery is cancelled because it slows down or breaks RFCOMM connects.
            if (adapter.isDiscovering) {
                L.w(TAG, "doConnect: cancelDiscovery.")
                adapter.cancelDiscovery()
            }
            socket!!.connect()
            L.i(TAG, "doConnect: SDP connect success")
            onSocketConnected(); readLoop(); return
        } catch (e: Throwable) {
            L.e(TAG, "doConnect: SDP failed: ${e.message}")
        }

        // The failed SDP socket is closed before the fallback replaces it.
        closeSocket()

        // Fallback: createRfcommSocket(1)
        try {
            L.i(TAG, "doConnect: fallback createRfcommSocket(channel=1)...")
            // Reflection reaches a non-public method that opens RFCOMM channel 1 directly,
            // skipping the service lookup.
            val method = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
            socket = method.invoke(device, 1) as BluetoothSocket
            if (adapter.isDiscovering) {
                adapter.cancelDiscovery()
            }
            socket!!.connect()
            L.i(TAG, "doConnect: fallback connect success")
            onSocketConnected(); readLoop()
        } catch (e: Throwable) {
            L.e(TAG, "doConnect: fallback failed: ${e.message}")
            // Only this path fails the whole attempt, after both tries have failed.
            closeSocket(); connecting = false
            unregisterAclReceiver()
            val err = e
            mainHandler.post { callback?.onFailure("connect failed: ${err.message}"); callback = null }
            shutdownExecutors()
        }
    }

    private fun closeSocket() {
        try { socket?.close(); socket = null } catch (_: Throwable) {}
    }

    fun disconnect() {
        L.i(TAG, "disconnect")
        close()
    }

    fun isConnected(): Boolean = socket?.isConnected == true

    /**
     * The write happens synchronously on the caller's thread while holding lock, so request
     * callbacks also run under lock.
     */
    fun sendRequest(request: Request) {
        synchronized(lock) {
            if (currentRequest == null) {
                writeRequest(request)
            } else {
                requestQueue.addLast(request)
            }
        }
    }

    /**
     * A successful write or an IOException calls processQueue, which recursively writes the next
     * queued request. A missing socket fails only this request and leaves the queue for
     * releaseResources to fail.
     */
    private fun writeRequest(request: Request) {
        var completedImmediately = false
        try {
            currentRequest = request
            val out = outputStream
            val sock = socket
            if (out != null && sock != null && sock.isConnected) {
                out.write(request.toBytes())
                request.onSuccess()
                completedImmediately = true
            } else {
                request.onFailure("socket not connected")
            }
        } catch (e: IOException) {
            L.e(TAG, "doSend error: ${e.message}")
            request.onFailure("send error: ${e.message}")
            completedImmediately = true
        } finally {
            currentRequest = null
        }
        // Send the next queued request after a write or a send error, not when the socket was down.
        if (completedImmediately) {
            processQueue()
        }
    }

    private fun processQueue() {
        if (requestQueue.isNotEmpty()) {
            val next = requestQueue.removeFirst()
            writeRequest(next)
        }
    }

    /**
     * Closing the socket makes a blocked read in readLoop throw, so onReaderExit then runs a
     * second releaseResources, which finds only nulls.
     */
    fun close() {
        L.i(TAG, "close")
        readerRunning = false
        connectSucceeded = false
        connecting = false
        releaseResources()
        shutdownExecutors()
    }

    /**
     * Can run twice per connection, from close and from reader exit, so each step tolerates fields
     * that are already null.
     */
    private fun releaseResources() {
        unregisterAclReceiver()
        // Fail all requests still waiting in the queue
        synchronized(lock) {
            while (requestQueue.isNotEmpty()) {
                requestQueue.removeFirst().onFailure("socket close")
            }
        }
        try { inputStream?.close() } catch (_: Throwable) {}
        inputStream = null
        try { outputStream?.close() } catch (_: Throwable) {}
        outputStream = null
        try { socket?.close() } catch (_: Throwable) {}
        socket = null
    }

    /**
     * The buffer is reused, so each chunk is copied to its exact length, for example a 20-byte
     * read dispatches a 20-byte array. A read of 0 just loops, a negative read ends the stream,
     * and a rejected dispatch after shutdown also ends the loop.
     */
    private fun readLoop() {
        val buffer = ByteArray(BUFFER_SIZE)
        try {
            val connected = socket?.isConnected
            L.i(TAG, "doNotify: isConnected=$connected")
            readerRunning = true
            inputStream = socket!!.inputStream
            while (readerRunning) {
                val bytesRead = inputStream!!.read(buffer)
                when {
                    bytesRead > 0 -> {
                        val temp = buffer.copyOf(bytesRead)
                        try {
                            dispatchExecutor.execute { notifyListener.onNotify(temp) }
                        } catch (_: RejectedExecutionException) {
                            L.w(TAG, "doNotify: dispatch executor rejected frame"); break
                        }
                    }
                    bytesRead < 0 -> {
                        L.e(TAG, "doNotify: stream ended (read=$bytesRead), disconnecting")
                        break
                    }
                }
            }
        } catch (e: Throwable) {
            L.e(TAG, "doNotify: ${e.message}")
        } finally {
            onReaderExit()
        }
    }

    companion object {
        private const val TAG = "SppBtConnect"
        private const val BUFFER_SIZE = 4096
        /**
         * The standard Serial Port Profile service UUID.
         */
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
