/*
 * Runs one Bluetooth LE session at a time: it scans for devices whose advertised name starts with
 * "sbwf", then sends one of them Wi-Fi credentials over GATT and settles the caller's Promise with
 * the result. Every public operation enters through begin, which allows only one pending promise
 * and arms a timeout. It leaves through finish, which tears down the scanner, the connection and
 * all per-session fields before it rejects or resolves. Platform callbacks repost their work onto
 * the handler, where each step checks the phase and the current connection, so events from an
 * ended session are dropped. Configuration advances through phases in order: connect, mtu,
 * services, identity, notify, ssid, password, joining.
 */
package eu.galtenia.devices

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import expo.modules.kotlin.Promise
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

class P1Bluetooth(private val context: Context, private val handler: Handler) {
  private var scanner: BluetoothLeScanner? = null
  private var scanCallback: ScanCallback? = null
  private var gatt: BluetoothGatt? = null
  /**
   * Non-null only while an operation is pending; begin rejects a second operation with P1_BUSY,
   * and finish clears this field before settling.
   */
  private var promise: Promise? = null
  /**
   * Names the step the session waits on; each callback acts only when the phase matches, and
   * finish resets it to empty.
   */
  private var phase = ""
  /**
   * Keyed by random UUID strings created during a scan, so the ids given to the caller are not
   * device addresses; configure looks devices up here.
   */
  private  val devices = LinkedHashMap<String, BluetoothDevice>()
  /**
   * Same ids as devices, holding advertised names cut to 60 characters; a scan resolves with this
   * map.
   */
  private  val names = LinkedHashMap<String, String>()
  /**
   * Characteristics found by service discovery, keyed by key(), so standard-base UUIDs appear as
   * short forms such as "4E02".
   */
  private  val chars = mutableMapOf<String, BluetoothGattCharacteristic>()
  private var ssid = ""
  private var password = ""
  private var identity = ""
  /**
   * The pending deadline task, kept so that finish can remove it from the handler.
   */
  private var timeout: Runnable? = null

  private fun adapter() =
    (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

  private fun permitted(): Boolean {
    // From API 31 the scan and connect permissions are required; older releases instead need fine
    // location for BLE scanning.
    val needed = if (Build.VERSION.SDK_INT >= 31) {
      listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
      listOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
    return needed.all {
      context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
    }
  }

  /**
   * Returns false after it has already rejected next, so callers simply return; on true, next is
   * owned here until finish settles it.
   */
  private fun begin(next: Promise, nextPhase: String, milliseconds: Long): Boolean {
    if (promise != null) {
      next.reject("P1_BUSY", "P1_BUSY", null)
      return false
    }
    if (!permitted()) {
      next.reject("P1_BLUETOOTH", "P1_BLUETOOTH", null)
      return false
    }
    try {
      if (adapter()?.isEnabled != true) {
        next.reject("P1_BLUETOOTH", "P1_BLUETOOTH", null)
        return false
      }
    } catch (_: SecurityException) {
      next.reject("P1_BLUETOOTH", "P1_BLUETOOTH", null)
      return false
    }
    promise = next
    phase = nextPhase
    timeout = Runnable {
      // The identity check keeps a stale deadline from settling a later operation. For a scan the
      // deadline is the normal end and resolves with the collected id/name list, not with an
      // error.
      if (promise === next) {
        if (phase == "scan") {
          finish(
            null,
            names.map { mapOf("id" to it.key, "name" to it.value) }
          )
        } else {
          finish("P1_TIMEOUT")
        }
      }
    }
    handler.postDelayed(timeout!!, milliseconds)
    return true
  }

  fun scan(next: Promise) {
    if (!begin(next, "scan", 10_000L)) return
    devices.clear()
    names.clear()
    // Below API 31 the scan rejects with P1_LOCATION when neither the GPS nor the network location
    // provider is enabled.
    if (Build.VERSION.SDK_INT < 31) {
      val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
      if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
        !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
      ) {
        finish("P1_LOCATION")
        return
      }
    }
    val callback = object : ScanCallback() {
      override fun onScanFailed(errorCode: Int) {
        handler.post {
          // Ignored unless this callback is still the active one, so a failure reported after
          // finish changes nothing.
          if (scanCallback === this) finish("P1_BLUETOOTH")
        }
      }

      override fun onScanResult(
        callbackType: Int,
        result: ScanResult
      ) {
        handler.post { accept(result) }
      }

      private fun accept(result: ScanResult) {
        // Results posted after the session ended or was replaced are dropped.
        if (scanCallback !== this || phase != "scan" || promise == null) return
        val name = result.scanRecord?.deviceName ?: return
        if (!name.lowercase(Locale.ROOT).startsWith("sbwf")) return
        // A device seen again keeps its first id and has its name refreshed; new devices stop
        // being added once 24 are held.
        val existing = devices.entries.find { it.value == result.device }?.key
        if (existing == null && devices.size >= 24) return
        val id = existing ?: UUID.randomUUID().toString()
        devices[id] = result.device
        names[id] = name.take(60)
      }
    }
    scanCallback = callback
    try {
      val activeScanner = adapter()?.bluetoothLeScanner ?: run {
        finish("P1_BLUETOOTH")
        return
      }
      scanner = activeScanner
      val settings = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .build()
      // No scan filters are passed; filtering by name prefix happens in accept.
      activeScanner.startScan(emptyList(), settings, callback)
    } catch (_: Exception) {
      finish("P1_BLUETOOTH")
    }
  }

  fun configure(id: String, network: String, secret: String, next: Promise) {
    // The SSID must be 1 to 32 UTF-8 bytes and the secret at most 64, so "Café" counts as 5 bytes.
    // These checks and the id lookup reject before begin runs, so they never report P1_BUSY.
    if (network.isEmpty() ||
      network.toByteArray(Charsets.UTF_8).size > 32 ||
      secret.toByteArray(Charsets.UTF_8).size > 64
    ) {
      next.reject("P1_WIFI", "P1_WIFI", null)
      return
    }
    val device = devices[id] ?: run {
      next.reject("P1_BLUETOOTH", "P1_BLUETOOTH", null)
      return
    }
    // One 70-second deadline covers the whole chain from connecting to the join result.
    if (!begin(next, "connect", 70_000L)) return
    ssid = network
    password = secret
    identity = ""
    chars.clear()
    try {
      // Uses LE transport with autoConnect off; the GATT callback below drives every following
      // step.
      gatt =
        device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
      if (gatt == null) finish("P1_BLUETOOTH")
    } catch (_: Exception) {
      finish("P1_BLUETOOTH")
    }
  }

  private val callback = object : BluetoothGattCallback() {
    override fun onConnectionStateChange(
      connection: BluetoothGatt,
      status: Int,
      state: Int
    ) {
      handler.post {
        if (!current(connection)) return@post
        // Any failed status or disconnect, including one during joining, ends the session with
        // P1_BLUETOOTH.
        if (status != BluetoothGatt.GATT_SUCCESS ||
          state == BluetoothProfile.STATE_DISCONNECTED
        ) {
          finish("P1_BLUETOOTH")
        } else if (state == BluetoothProfile.STATE_CONNECTED &&
          phase == "connect"
        ) {
          phase = "mtu"
          try {
            // Requests an MTU of 185; onMtuChanged continues only when the granted value is at
            // least 128.
            if (!connection.requestMtu(185)) finish("P1_BLUETOOTH")
          } catch (_: Exception) {
            finish("P1_BLUETOOTH")
          }
        }
      }
    }

    override fun onMtuChanged(connection: BluetoothGatt, mtu: Int, status: Int) {
      handler.post {
        if (!current(connection) || phase != "mtu") return@post
        if (status == BluetoothGatt.GATT_SUCCESS && mtu >= 128) discover(connection)
        else finish("P1_UNSUPPORTED")
      }
    }

    override fun onServicesDiscovered(connection: BluetoothGatt, status: Int) {
      handler.post {
        if (!current(connection) || phase != "services") return@post
        if (status != BluetoothGatt.GATT_SUCCESS) {
          finish("P1_UNSUPPORTED")
          return@post
        }
        // Flattens all services into chars so later steps can look up characteristics by short key
        // alone.
        for (service in connection.services) {
          for (item in service.characteristics) chars[key(item)] = item
        }
        fun supports(shortKey: String, mask: Int) =
          ((chars[shortKey]?.properties ?: 0) and mask) != 0
        val write = BluetoothGattCharacteristic.PROPERTY_WRITE
        val notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY
        val read = BluetoothGattCharacteristic.PROPERTY_READ
        // The device must offer readable 4E08, writable 4E02 to 4E04 and notifying 4E05, otherwise
        // the session ends with P1_UNSUPPORTED.
        if (!supports("4E08", read) ||
          !listOf("4E02", "4E03", "4E04").all { supports(it, write) } ||
          !supports("4E05", notify)
        ) {
          finish("P1_UNSUPPORTED")
          return@post
        }
        phase = "identity"
        try {
          if (!connection.readCharacteristic(chars["4E08"])) {
            finish("P1_BLUETOOTH")
          }
        } catch (_: Exception) {
          finish("P1_BLUETOOTH")
        }
      }
    }

    @Deprecated("Deprecated in Java")
    override fun onCharacteristicRead(
      connection: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      status: Int
    ) {
      // Snapshots the bytes before posting, because the characteristic object's value field can be
      // overwritten before the posted task runs.
      val value = characteristic.value?.copyOf() ?: ByteArray(0)
      handler.post { readIdentity(connection, characteristic, value, status) }
    }

    // This overload receives the value directly; both read overloads feed into readIdentity.
    override fun onCharacteristicRead(
      connection: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      value: ByteArray,
      status: Int
    ) {
      val bytes = value.copyOf()
      handler.post { readIdentity(connection, characteristic, bytes, status) }
    }

    @Deprecated("Deprecated in Java")
    override fun onCharacteristicChanged(
      connection: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic
    ) {
      val value = characteristic.value?.copyOf() ?: ByteArray(0)
      handler.post { notification(connection, characteristic, value) }
    }

    override fun onCharacteristicChanged(
      connection: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      value: ByteArray
    ) {
      val bytes = value.copyOf()
      handler.post { notification(connection, characteristic, bytes) }
    }

    override fun onDescriptorWrite(
      connection: BluetoothGatt,
      descriptor: BluetoothGattDescriptor,
      status: Int
    ) {
      handler.post {
        // A successful write to 4E05's descriptor completes the notify step and starts the SSID
        // write.
        if (!current(connection) || phase != "notify" ||
          key(descriptor.characteristic) != "4E05"
        ) return@post
        if (status != BluetoothGatt.GATT_SUCCESS) finish("P1_BLUETOOTH")
        else write("4E02", ssid.toByteArray(), "ssid")
      }
    }

    override fun onCharacteristicWrite(
      connection: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      status: Int
    ) {
      handler.post {
        if (!current(connection)) return@post
        // Any failed characteristic write ends the session with P1_WIFI, whatever the phase.
        if (status != BluetoothGatt.GATT_SUCCESS) {
          finish("P1_WIFI")
        } else if (phase == "ssid" && key(characteristic) == "4E02") {
          val value = password.toByteArray()
          // The password field is cleared as soon as its bytes go to the write.
          password = ""
          write("4E03", value, "password")
        } else if (phase == "password" && key(characteristic) == "4E03") {
          // After the password, the single byte 2 goes to 4E04, and the phase waits for a 4E05
          // notification.
          write("4E04", byteArrayOf(2), "joining")
        }
      }
    }
  }

  /**
   * True only for the connection this session opened, and only while a promise is pending.
   */
  private fun current(connection: BluetoothGatt) =
    connection === gatt && promise != null

  private fun key(characteristic: BluetoothGattCharacteristic): String {
    val uuid = characteristic.uuid.toString().uppercase(Locale.ROOT)
    // Example: "00004E02-0000-1000-8000-00805F9B34FB" becomes "4E02"; any other UUID stays in full
    // uppercase.
    return if (uuid.startsWith("00004E") && uuid.endsWith("-0000-1000-8000-00805F9B34FB")) {
      uuid.substring(4, 8)
    } else {
      uuid
    }
  }

  private fun discover(connection: BluetoothGatt) {
    phase = "services"
    try {
      if (!connection.discoverServices()) finish("P1_BLUETOOTH")
    } catch (_: Exception) {
      finish("P1_BLUETOOTH")
    }
  }

  private fun write(key: String, bytes: ByteArray, nextPhase: String) {
    val characteristic = chars[key] ?: run {
      finish("P1_UNSUPPORTED")
      return
    }
    // The phase is set before the write starts, so onCharacteristicWrite can match the completion
    // against the new phase.
    phase = nextPhase
    @Suppress("DEPRECATION")
    characteristic.writeType =
      BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
    @Suppress("DEPRECATION")
    characteristic.value = bytes
    try {
      @Suppress("DEPRECATION")
      if (gatt?.writeCharacteristic(characteristic) != true) finish("P1_WIFI")
    } catch (_: Exception) {
      finish("P1_BLUETOOTH")
    }
  }

  private fun readIdentity(
    connection: BluetoothGatt,
    characteristic: BluetoothGattCharacteristic,
    value: ByteArray,
    status: Int
  ) {
    if (!current(connection) || phase != "identity" ||
      key(characteristic) != "4E08"
    ) return
    // Accepts from 1 to 2048 bytes; an empty or larger read ends with P1_RESPONSE.
    if (status != BluetoothGatt.GATT_SUCCESS || value.isEmpty() ||
      value.size > 2048
    ) {
      finish("P1_RESPONSE")
      return
    }
    try {
      val json = JSONObject(String(value, Charsets.UTF_8))
      // getString throws for a missing field, and the catch below turns that into P1_UNSUPPORTED.
      val id = json.getString("id")
      if (!json.getString("mf").equals("NET2GRID", ignoreCase = true) ||
        !json.getString("model").matches(Regex("SBWF[0-9]{4}")) ||
        !id.matches(Regex("(?:[a-fA-F0-9]{16}|[a-fA-F0-9]{4}(?::[a-fA-F0-9]{4}){3})"))
      ) {
        finish("P1_UNSUPPORTED")
        return
      }
      // onServicesDiscovered already required 4E05 before this phase could be reached.
      val notification = chars["4E05"]!!
      val descriptor = notification.getDescriptor(
        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
      )
      if (descriptor == null) {
        finish("P1_UNSUPPORTED")
        return
      }
      // Kept until a join succeeds, when the promise resolves with it.
      identity = id
      phase = "notify"
      if (!connection.setCharacteristicNotification(notification, true)) {
        finish("P1_BLUETOOTH")
        return
      }
      @Suppress("DEPRECATION")
      descriptor.value =
        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
      @Suppress("DEPRECATION")
      if (connection.writeDescriptor(descriptor) != true) {
        finish("P1_BLUETOOTH")
      }
    } catch (_: Exception) {
      finish("P1_UNSUPPORTED")
    }
  }

  private fun notification(
    connection: BluetoothGatt,
    characteristic: BluetoothGattCharacteristic,
    value: ByteArray
  ) {
    if (!current(connection) || phase != "joining" ||
      key(characteristic) != "4E05"
    ) return
    if (value.isEmpty() || value.size > 2048) {
      finish("P1_RESPONSE")
      return
    }
    // The first byte is a status: 0 resolves with the identity, 1 keeps waiting, and any other
    // value rejects with P1_WIFI.
    when (value[0].toInt() and 0xff) {
      0 -> finish(null, identity)
      1 -> {}
      else -> finish("P1_WIFI")
    }
  }

  /**
   * Also forgets scanned devices, so ids from earlier scans no longer work in configure.
   */
  fun cancel() {
    finish("P1_CANCELLED")
    devices.clear()
    names.clear()
  }

  private fun finish(code: String?, value: Any? = null) {
    // Teardown starts with the deadline, so it cannot fire during or after settling.
    timeout?.let(handler::removeCallbacks)
    timeout = null
    try {
      val activeCallback = scanCallback
      activeCallback?.let { scanner?.stopScan(it) }
    } catch (_: Exception) {
    }
    scanner = null
    scanCallback = null
    val current = promise
    // The promise is detached before disconnecting, so callbacks posted later fail current() and
    // are ignored.
    promise = null
    val currentGatt = gatt
    gatt = null
    try { currentGatt?.disconnect() } catch (_: Exception) {}
    try { currentGatt?.close() } catch (_: Exception) {}
    phase = ""
    chars.clear()
    ssid = ""
    password = ""
    identity = ""
    // The error code doubles as the rejection message; on success value is the scan list or the
    // device identity.
    if (code != null) current?.reject(code, code, null)
    else current?.resolve(value)
  }
}
