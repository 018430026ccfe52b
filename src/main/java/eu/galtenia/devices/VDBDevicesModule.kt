/*
 * Bridges a JavaScript app to the smart-home SDK as an Expo native module, exposing login, home
 * inventory, Bluetooth scanning, Wi-Fi pairing, device commands and room changes as promise calls.
 * Each promise call that takes a session token, and open, enters through begin on the main-thread
 * handler. begin allows one pending promise at a time, stamps it with a new serial and arms a
 * timeout. SDK callbacks come back through later, which drops results whose serial is no longer
 * current, so a late callback cannot settle a newer request. Accepted requests are settled only
 * through finish, which tears down timers, scans, activators and command devices first. Session
 * state is built by open and cleared by cancel or by an identity change in syncAccount.
 */
package eu.galtenia.devices

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.alibaba.fastjson.JSON
import com.calverex.smart.android.ble.api.BleScanResponse
import com.calverex.smart.android.ble.api.LeScanSetting
import com.calverex.smart.android.ble.api.ScanDeviceBean
import com.calverex.smart.android.ble.api.ScanType
import com.calverex.smart.android.user.api.ILogoutCallback
import com.calverex.smart.android.user.api.IUidLoginCallback
import com.calverex.smart.android.user.bean.User
import com.calverex.smart.home.sdk.ThingHomeSdk
import com.calverex.smart.home.sdk.bean.HomeBean
import com.calverex.smart.home.sdk.bean.RoomBean
import com.calverex.smart.home.sdk.callback.IThingGetHomeListCallback
import com.calverex.smart.home.sdk.callback.IThingHomeResultCallback
import com.calverex.smart.home.sdk.callback.IThingRoomResultCallback
import com.calverex.smart.sdk.api.IMultiModeActivator
import com.calverex.smart.sdk.api.IMultiModeActivatorListener
import com.calverex.smart.sdk.api.IResultCallback
import com.calverex.smart.sdk.api.IThingActivatorGetToken
import com.calverex.smart.sdk.api.IThingDevice
import com.calverex.smart.sdk.bean.DeviceBean
import com.calverex.smart.sdk.bean.MultiModeActivatorBean
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.text.Charsets
import kotlin.text.Regex

class VDBDevicesModule : Module() {
  /**
   * Posting to this main-looper handler keeps the mutable state below on one thread; only the
   * identity lookup in syncAccount runs elsewhere.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Runs the blocking identity request of syncAccount; its outcome is handed back to the main
   * thread through later.
   */
  internal val identityExecutor: ExecutorService = Executors.newSingleThreadExecutor()
  /**
   * Promise of the request in flight; non-null means busy, and only finish clears it.
   */
  private var pending: Promise? = null
  /**
   * Raised by begin for each accepted request and by cancel; active treats callbacks carrying an
   * older value as stale.
   */
  private var serial = 0
  /**
   * Token returned to JavaScript once open completes; while empty, begin rejects every call that
   * passes a token with DEVICES_SESSION.
   */
  private var session = ""
  /**
   * Owner validated by open; syncAccount refuses any other owner.
   */
  private var sessionOwner = ""
  /**
   * Id of the selected home; 0 means none and also fails the session check in begin.
   */
  internal var homeId = 0L
  private var home: HomeBean? = null
  private var activator: IMultiModeActivator? = null
  /**
   * Uuid of the candidate being activated, used by finish and suspend to stop the activator.
   */
  private var pairing: String? = null
  /**
   * Device used by send to publish; kept so finish can destroy it once the request settles.
   */
  private var commandDevice: IThingDevice? = null
  /**
   * True from the start of scan until finish; scan results arriving while false are ignored.
   */
  private var scanning = false
  /**
   * Scan results keyed by random UUID strings rather than device uuids; insertion order makes the
   * scan result follow discovery order.
   */
  private val candidates = LinkedHashMap<String, ScanDeviceBean>()
  /**
   * Devices of the current home keyed by devId, rebuilt on every refresh.
   */
  internal val devices = LinkedHashMap<String, DeviceBean>()
  /**
   * Timer of the pending request; scan swaps it for its own, finish removes it.
   */
  private var timeout: Runnable? = null
  /**
   * Identity lookup in flight, cancelled by finish on timeout, cancel or completion.
   */
  private var identityRequest: DeviceIdentityRequest? = null
  /**
   * Once true, active fails for every run and begin rejects with DEVICES_CANCELLED.
   */
  internal var destroyed = false

  /**
   * Throws DEVICES_CANCELLED when there is no React context; under safe that message reaches
   * JavaScript unchanged.
   */
  private fun context(): Context = appContext.reactContext
    ?: throw IllegalStateException("DEVICES_CANCELLED")

  /**
   * A run is live only while it is the newest serial, a promise is pending and the module is not
   * destroyed.
   */
  private fun active(run: Int): Boolean = run == serial && pending != null && !destroyed

  /**
   * Posts the block to the main thread and runs it under safe only if the run is still live, so
   * stale callbacks vanish silently.
   */
  internal fun later(run: Int, block: () -> Unit) {
    handler.post { if (active(run)) safe(run, block) }
  }

  /**
   * Turns exceptions into rejection codes: SecurityException gives DEVICES_BLUETOOTH, messages
   * starting with DEVICES_ pass through, and the rest give DEVICES_FAILED. For example
   * IllegalStateException("DEVICES_OFFLINE") rejects with DEVICES_OFFLINE, while a
   * NullPointerException rejects with DEVICES_FAILED.
   */
  private fun safe(run: Int, block: () -> Unit) {
    try {
      block()
    } catch (_: SecurityException) {
      finish(run, null, "DEVICES_BLUETOOTH")
    } catch (error: Exception) {
      finish(run, null, error.message?.takeIf { it.startsWith("DEVICES_") } ?: "DEVICES_FAILED")
    }
  }

  /**
   * Does nothing for a stale run, so the first of result, error or timeout wins; each SDK teardown
   * step is wrapped in runCatching so a failing stop cannot leave the promise unsettled.
   */
  internal fun finish(run: Int, value: Any?, error: String? = null) {
    if (!active(run)) return
    timeout?.let(handler::removeCallbacks)
    timeout = null
    identityRequest?.cancel()
    identityRequest = null
    if (scanning) {
      runCatching { ThingHomeSdk.getBleOperator().stopLeScan() }
      scanning = false
    }
    pairing?.let { runCatching { activator?.stopActivator(it) } }
    pairing = null
    activator = null
    runCatching { commandDevice?.onDestroy() }
    commandDevice = null
    // pending is cleared before settling, which leaves the module idle for the next begin.
    val promise = pending
    pending = null
    if (error == null) promise?.resolve(value) else promise?.reject(error, error, null)
  }

  /**
   * Checks run in order: destroyed gives DEVICES_CANCELLED, a pending request or login in progress
   * gives DEVICES_BUSY, then, when a token is expected, an empty or different token or a home id
   * of 0 or less gives DEVICES_SESSION. open passes null and skips the session check. The default
   * 35 seconds becomes a 35_000 ms timer; pair passes 110, giving 110_000 ms.
   */
  private fun begin(promise: Promise, expected: String?, seconds: Long = 35, action: (Int) -> Unit) {
    handler.post {
      if (destroyed) return@post promise.reject("DEVICES_CANCELLED", "DEVICES_CANCELLED", null)
      if (pending != null || authenticating) return@post promise.reject("DEVICES_BUSY", "DEVICES_BUSY", null)
      if (expected != null && (session.isEmpty() || session != expected || homeId <= 0L)) {
        return@post promise.reject("DEVICES_SESSION", "DEVICES_SESSION", null)
      }
      pending = promise
      // Raising the serial before the action starts makes callbacks of every earlier run stale.
      val run = ++serial
      timeout = Runnable { finish(run, null, "DEVICES_TIMEOUT") }
      handler.postDelayed(timeout!!, seconds * 1000)
      // Running the action under safe means a synchronous throw rejects at once instead of waiting
      // for the timeout.
      safe(run) { action(run) }
    }
  }

  /**
   * Rejects any pending request with DEVICES_CANCELLED, then raises the serial and drops the
   * session, so the next token-bearing call fails until open runs again.
   */
  internal fun cancel() {
    finish(serial, null, "DEVICES_CANCELLED")
    serial += 1
    session = ""
    sessionOwner = ""
    homeId = 0L
    home = null
    devices.clear()
    candidates.clear()
  }

  /**
   * Only codes of an optional minus sign and 1 to 10 digits are passed on after a fixed prefix;
   * "-1234" keeps its digits, while "E12" or null becomes DEVICES_FAILED.
   */
  internal fun sdkError(run: Int, code: String?) {
    later(run) {
      val safe = code?.takeIf { it.matches(Regex("-?[0-9]{1,10}")) }
      finish(run, null, if (safe == null) "DEVICES_FAILED" else "TUYA_$safe")
    }
  }

  /**
   * Owner must be 1 to 80 letters, digits, underscores or hyphens. Clears the session, reads
   * stored credentials, logs out any current account, logs in, then loadHomes mints the token.
   * authenticating stays true until an SDK login or logout callback arrives, even for a cancelled
   * run, so begin answers DEVICES_BUSY meanwhile.
   */
  internal fun open(owner: String, run: Int) {
    if (!owner.matches(Regex("[A-Za-z0-9_-]{1,80}"))) throw IllegalStateException("DEVICES_LOGIN")
    session = ""
    home = null
    devices.clear()
    homeId = 0L
    candidates.clear()
    sessionOwner = owner
    VDBDevicesStartup.requireInitialized()
    val credentials = try {
      DeviceCredentials(context()).get(owner)
    } catch (_: Exception) {
      throw IllegalStateException("DEVICES_STORAGE")
    }
    authenticating = true
    val loginCallback = object : IUidLoginCallback {
      override fun onSuccess(user: User?, accountHomeId: Long) {
        handler.post {
          if (!active(run)) {
            authenticating = false
            return@post
          }
          authenticating = false
          loadHomes(run)
        }
      }

      override fun onError(code: String?, error: String?) {
        handler.post {
          authenticating = false
          sdkError(run, code)
        }
      }
    }
    // Any previous account is logged out before logging in with the owner's credentials
    val logoutCallback = object : ILogoutCallback {
      override fun onSuccess() {
        handler.post {
          if (!active(run)) {
            authenticating = false
            return@post
          }
          try {
            ThingHomeSdk.getUserInstance().loginOrRegisterWithUid(
              "31",
              credentials.first,
              credentials.second,
              true,
              loginCallback
            )
          } catch (_: Exception) {
            authenticating = false
            finish(run, null, "DEVICES_LOGIN")
          }
        }
      }

      override fun onError(code: String?, error: String?) {
        handler.post {
          authenticating = false
          sdkError(run, code)
        }
      }
    }
    try {
      // When no one is logged in, the logout callback is invoked directly, so both paths reach the
      // login on the handler.
      if (ThingHomeSdk.getUserInstance().isLogin) ThingHomeSdk.getUserInstance().logout(logoutCallback) else logoutCallback.onSuccess()
    } catch (_: Exception) {
      authenticating = false
      finish(run, null, "DEVICES_LOGIN")
    }
  }

  /**
   * Takes the first home with a positive id, or fails with DEVICES_LOGIN; the session token is
   * created only after refresh succeeds, so a failed refresh leaves the session empty.
   */
  private fun loadHomes(run: Int) {
    ThingHomeSdk.getHomeManagerInstance().queryHomeList(object : IThingGetHomeListCallback {
      override fun onSuccess(homes: MutableList<HomeBean>?) {
        later(run) {
          val selected = homes?.firstOrNull { it.homeId > 0L } ?: throw IllegalStateException("DEVICES_LOGIN")
          homeId = selected.homeId
          refresh(run) {
            session = UUID.randomUUID().toString()
            finish(run, session, null)
          }
        }
      }

      override fun onError(code: String?, error: String?) = sdkError(run, code)
    })
  }

  /**
   * Refreshes first so hadDevices reflects the home now. A null lookup result resolves false, or
   * fails with DEVICES_IDENTITY when creating. The same stored value is adopted and resolves
   * false. A different one resolves true and clears the session when no devices are bound; with
   * devices bound it fails with DEVICES_IDENTITY_CONFLICT.
   */
  internal fun syncAccount(run: Int, owner: String, authToken: String?, create: Boolean) {
    refresh(run) {
      if (owner != sessionOwner) throw IllegalStateException("DEVICES_SESSION")
      val store = DeviceCredentials(context())
      val current = store.get(owner)
      val hadDevices = devices.isNotEmpty()
      // Kept in identityRequest so finish can cancel the lookup if the run times out or is
      // cancelled.
      val request = DeviceIdentityRequest().also { identityRequest = it }
      identityExecutor.execute {
        // The stored credentials are only offered when creating or when devices are already bound
        val ownerToken = if (create || hadDevices) current else null
        try {
          val stored = request.resolve(owner, authToken, ownerToken)
          later(run) {
            if (stored == null) {
              if (create) throw IllegalStateException("DEVICES_IDENTITY")
              finish(run, false, null)
              return@later
            }
            val changed = stored != current
            if (changed && hadDevices) throw IllegalStateException("DEVICES_IDENTITY_CONFLICT")
            store.adopt(owner, stored)
            if (changed) {
              session = ""
              homeId = 0L
              home = null
              devices.clear()
              candidates.clear()
            }
            finish(run, changed, null)
          }
        } catch (error: Exception) {
          // Errors from the worker keep DEVICES_ messages and otherwise become DEVICES_IDENTITY;
          // later drops them if the run is no longer live.
          later(run) { finish(run, null, error.message?.takeIf { it.startsWith("DEVICES_") } ?: "DEVICES_IDENTITY") }
        }
      }
    }
  }

  /**
   * Loads the home detail for homeId and fails with DEVICES_SESSION if it is missing or belongs to
   * another home; devices is replaced by every device with a non-empty devId, then block runs on
   * the main thread under safe.
   */
  internal fun refresh(run: Int, block: () -> Unit) {
    ThingHomeSdk.newHomeInstance(homeId).getHomeDetail(object : IThingHomeResultCallback {
      override fun onSuccess(bean: HomeBean?) {
        later(run) {
          if (bean == null || bean.homeId != homeId) throw IllegalStateException("DEVICES_SESSION")
          home = bean
          devices.clear()
          bean.deviceList.orEmpty().filterNot { it.devId.isNullOrEmpty() }.forEach { devices[it.devId] = it }
          block()
        }
      }

      override fun onError(code: String?, error: String?) = sdkError(run, code)
    })
  }

  /**
   * A schema whose property fails to parse, or parses to null, is dropped instead of failing the
   * whole device.
   */
  private fun capabilities(device: DeviceBean): DeviceCapabilities {
    val schemas = device.schemaMap.orEmpty().values.mapNotNull { schema ->
      try {
        JSON.parseObject(schema.property)?.let { DeviceCapabilities.Schema(schema.id, schema.code, schema.mode, it) }
      } catch (_: Exception) {
        null
      }
    }
    return DeviceCapabilities(schemas, device.dps.orEmpty())
  }

  private fun rooms(): List<RoomBean> = home?.rooms.orEmpty().filter { it.roomId > 0L }

  /**
   * Matches the decimal string of the room id, so "42" finds room 42.
   */
  internal fun room(id: String): RoomBean? = rooms().firstOrNull { it.roomId.toString() == id }

  /**
   * Returns the SDK's room binding only if that room belongs to the current home; otherwise null,
   * which row shows as an empty roomId.
   */
  internal fun deviceRoom(id: String): RoomBean? {
    val binding = ThingHomeSdk.getDataInstance().getDeviceRoomBean(id) ?: return null
    return binding.takeIf { rooms().any { it.roomId == binding.roomId } }
  }

  internal fun roomRow(room: RoomBean): Map<String, String> = mapOf(
    "id" to room.roomId.toString(),
    "name" to (room.name ?: "")
  )

  /**
   * online is true only when isOnline is true, so null counts as offline; controllable means a
   * power DP was found.
   */
  internal fun row(device: DeviceBean): Map<String, Any> {
    val capabilities = capabilities(device)
    return mapOf(
      "id" to device.devId,
      "name" to (device.name ?: ""),
      "online" to (device.isOnline == true),
      "power" to capabilities.power(),
      "controllable" to (capabilities.powerId() != null),
      "controls" to capabilities.describe(),
      "roomId" to (deviceRoom(device.devId)?.roomId?.toString() ?: "")
    )
  }

  /**
   * Devices are sorted by devId so the list order is stable between calls.
   */
  internal fun inventory(): Map<String, List<Map<String, Any>>> = mapOf(
    "devices" to devices.values.sortedBy { it.devId }.map(::row),
    "rooms" to rooms().map(::roomRow)
  )

  /**
   * Resolves the run with null on success and routes SDK error codes through sdkError.
   */
  internal fun callback(run: Int) = object : IResultCallback {
    override fun onSuccess() = later(run) { finish(run, null, null) }

    override fun onError(code: String?, error: String?) = sdkError(run, code)
  }

  /**
   * Android 12 and later need scan and connect permissions, earlier versions fine location; a
   * missing permission or an absent or disabled adapter fails with DEVICES_BLUETOOTH.
   */
  private fun bluetooth() {
    val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      listOf("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")
    } else {
      listOf("android.permission.ACCESS_FINE_LOCATION")
    }
    if (permissions.any { context().checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
      throw IllegalStateException("DEVICES_BLUETOOTH")
    }
    val adapter = (context().getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    if (adapter?.isEnabled != true) throw IllegalStateException("DEVICES_BLUETOOTH")
  }

  /**
   * Keeps only unbound beans with the Wi-Fi config type, a uuid and a productId, one per uuid, up
   * to 32. Its 15-second timer replaces the 35-second one from begin and resolves with id and name
   * pairs; a blank name is replaced by a label ending in the first four characters of the id, and
   * longer names are cut to 80 characters.
   */
  internal fun scan(run: Int) {
    bluetooth()
    candidates.clear()
    scanning = true
    ThingHomeSdk.getBleOperator().startLeScan(
      LeScanSetting.Builder().setTimeout(15_000).addScanType(ScanType.SINGLE).setNeedBoundResult(false).build(),
      object : BleScanResponse {
        override fun onResult(bean: ScanDeviceBean?) = later(run) {
          val value = bean ?: return@later
          if (!scanning || value.isbind || value.configType != "config_type_wifi" || value.uuid.isNullOrEmpty() || value.productId.isNullOrEmpty()) return@later
          // A 33rd distinct device, or a repeat of a known uuid, is ignored.
          if (candidates.size >= 32 || candidates.values.any { it.uuid == value.uuid }) return@later
          candidates[UUID.randomUUID().toString()] = value
        }
      }
    )
    // The scan replaces the request timeout with its own and resolves with what it found
    timeout?.let(handler::removeCallbacks)
    timeout = Runnable {
      if (active(run)) finish(run, candidates.map { (id, bean) ->
        val name = bean.name?.takeIf { it.isNotBlank() }?.take(80) ?: "Tuya / Smart Life · ${id.take(4)}"
        mapOf("id" to id, "name" to name)
      }, null)
    }
    handler.postDelayed(timeout!!, 15_000)
  }

  /**
   * id must name a candidate from the latest scan; scan, open and cancel clear them. After
   * validating the network, it fetches an activator token for the home and starts multi-mode
   * activation with a 100_000 ms limit, shorter than the 110-second begin timeout pair uses.
   */
  internal fun pair(run: Int, id: String, ssid: String, password: String) {
    bluetooth()
    val bean = candidates[id] ?: throw IllegalArgumentException("DEVICES_INPUT")
    // SSID must be 1-32 bytes; password empty, 8-63 bytes or 64 hex digits
    val ssidBytes = ssid.toByteArray(Charsets.UTF_8)
    val passwordBytes = password.takeIf { it.isNotEmpty() }?.toByteArray(Charsets.UTF_8)
    // For example, SSID "café" is 5 bytes and passes; password "abc" (3 bytes) fails; 64 hex
    // digits pass though they exceed 63 bytes; an empty password skips the length check.
    if (ssidBytes.size !in 1..32 || passwordBytes != null && passwordBytes.size !in 8..63 && !password.matches(Regex("[A-Fa-f0-9]{64}"))) {
      throw IllegalStateException("DEVICES_INPUT")
    }
    pairing = bean.uuid
    ThingHomeSdk.getActivatorInstance().getActivatorToken(homeId, object : IThingActivatorGetToken {
      override fun onSuccess(token: String?) {
        later(run) {
          if (token.isNullOrEmpty()) throw IllegalStateException("DEVICES_PAIR")
          val request = MultiModeActivatorBean(bean).apply {
            homeId = this@VDBDevicesModule.homeId
            uuid = bean.uuid
            address = bean.address
            mac = bean.mac
            deviceType = bean.deviceType
            flag = bean.flag
            productId = bean.productId
            this.ssid = ssid
            pwd = password
            this.token = token
            timeout = 100_000L
          }
          activator = ThingHomeSdk.getActivator().newMultiModeActivator()
          activator!!.startActivator(request, object : IMultiModeActivatorListener {
            override fun onSuccess(bean: DeviceBean?) = later(run) {
              if (bean?.devId.isNullOrEmpty()) throw IllegalStateException("DEVICES_PAIR")
              // The paired device enters devices at once and is reported offline until a later
              // refresh.
              devices[bean!!.devId] = bean
              finish(run, mapOf("id" to bean.devId, "name" to (bean.name ?: ""), "online" to false), null)
            }

            override fun onFailure(code: Int, error: String?, handle: Any?) = sdkError(run, code.toString())
          })
        }
      }

      override fun onFailure(code: String?, error: String?) = sdkError(run, code)
    })
  }

  /**
   * Refreshes first so membership and online state are current; a missing id fails with
   * DEVICES_CHANGED, an offline device with DEVICES_OFFLINE. build turns the device's capabilities
   * into DP values, published as JSON; finish destroys the device instance afterwards.
   */
  internal fun send(run: Int, id: String, build: (DeviceCapabilities) -> Map<String, Any?>) {
    refresh(run) {
      val device = devices[id] ?: throw IllegalStateException("DEVICES_CHANGED")
      if (device.isOnline != true) throw IllegalStateException("DEVICES_OFFLINE")
      val values = build(capabilities(device))
      val thing = ThingHomeSdk.newDeviceInstance(id)
      commandDevice = thing
      thing.publishDps(JSON.toJSONString(values), callback(run))
    }
  }

  /** The module revision's list: reloads the homes and mints a new session token. */
  private fun listHomes(run: Int) = loadHomes(run)

  /** The module revision's power: a device without a power DP fails with DEVICES_CONTROL. */
  private fun powerCommand(on: Boolean): (DeviceCapabilities) -> Map<String, Any?> =
    { mapOf((it.powerId() ?: throw IllegalArgumentException("DEVICES_CONTROL")) to on) }

  /** The module revision's control: publishes the caller's values unchecked. */
  private fun rawCommand(values: Map<String, Any>): (DeviceCapabilities) -> Map<String, Any?> = { values.toMutableMap() }

  /** The module revision's createRoom: no length limit and no refresh first. */
  private fun addRoom(run: Int, name: String) {
    val cleanName = name.trim()
    if (cleanName.isEmpty()) throw IllegalArgumentException("DEVICES_INPUT")
    ThingHomeSdk.newHomeInstance(homeId).addRoom(cleanName, object : IThingRoomResultCallback {
      override fun onSuccess(bean: RoomBean?) = later(run) { finish(run, bean?.let(::roomRow), null) }
      override fun onError(code: String?, error: String?) = sdkError(run, code)
    })
  }

  /** The module revision's setRoom: it can only put a device in a room. */
  private fun moveToRoom(run: Int, id: String, roomId: String) {
    val target = room(roomId)
    if (id !in devices || target == null) throw IllegalStateException("DEVICES_CHANGED")
    ThingHomeSdk.newRoomInstance(target.roomId).addDevice(id, object : IResultCallback {
      override fun onSuccess() = later(run) { finish(run, null, null) }
      override fun onError(code: String?, error: String?) = sdkError(run, code)
    })
  }

  override fun definition() = ModuleDefinition {
    Name("VDBDevicesNative")

    // Where the module and its helper files differ, each function runs the fuller body: the helpers'.
    // The first argument of every call but open is the session token that begin checks.
    AsyncFunction("open") { owner: String, promise: Promise -> begin(promise, null, action = OpenAction(this@VDBDevicesModule, owner)) }
    AsyncFunction("syncAccount") { session: String, owner: String, authToken: String, create: Boolean, promise: Promise ->
      begin(promise, session, action = SyncAccountAction(this@VDBDevicesModule, owner, authToken, create))
    }
    AsyncFunction("list") { session: String, promise: Promise -> begin(promise, session, action = RefreshDevicesAction(this@VDBDevicesModule)) }
    AsyncFunction("inventory") { session: String, promise: Promise -> begin(promise, session, action = InventoryRefresh(this@VDBDevicesModule)) }
    AsyncFunction("scan") { session: String, promise: Promise -> begin(promise, session, action = ScanAction(this@VDBDevicesModule)) }
    // pair passes 110 seconds instead of the 35-second default.
    AsyncFunction("pair") { session: String, id: String, ssid: String, password: String, promise: Promise ->
      begin(promise, session, 110, PairAction(this@VDBDevicesModule, id, ssid, password))
    }
    AsyncFunction("power") { session: String, id: String, on: Boolean, promise: Promise ->
      begin(promise, session, action = PowerSendAction(this@VDBDevicesModule, id, on))
    }
    AsyncFunction("control") { session: String, id: String, request: Map<String, Any>, promise: Promise ->
      begin(promise, session, action = CommandSendAction(this@VDBDevicesModule, id, request))
    }
    AsyncFunction("createRoom") { session: String, name: String, promise: Promise ->
      begin(promise, session, action = RoomAddAction(name, this@VDBDevicesModule))
    }
    AsyncFunction("setRoom") { session: String, id: String, roomId: String, promise: Promise ->
      begin(promise, session, action = RoomChangeRefresh(this@VDBDevicesModule, id, roomId))
    }

    // Runs outside begin, so it is not subject to the busy or session checks; the Boolean argument
    // is ignored.
    AsyncFunction("currentWifi") { _: Boolean -> P1CurrentWifi.read(context()) }
    // Acts only when no request or login is in progress: stops any leftover activation, destroys
    // the command device and empties devices while keeping the session. It always resolves null.
    AsyncFunction("suspend") { promise: Promise ->
      handler.post {
        if (pending == null && !authenticating) {
          activator?.let { engine -> pairing?.let(engine::stopActivator) }
          runCatching { commandDevice?.onDestroy() }
          commandDevice = null
          devices.clear()
        }
        promise.resolve(null)
      }
    }

    OnActivityEntersBackground { handler.post(CancelRunnable(this@VDBDevicesModule)) }
    // destroyed is set after cancel, so later begin calls are rejected with DEVICES_CANCELLED; the
    // identity thread is shut down last.
    OnDestroy { handler.post(ShutdownRunnable(this@VDBDevicesModule)) }
  }

  /**
   * authenticating lives in the companion, so it is shared by every instance of the module.
   */
  companion object {
    private var authenticating = false
  }
}
