// Stand-in for a P1 meter's Bluetooth side (a device): the GATT service that one connection to it shows,
// fed by the "gatt" object of its entry in the vdb.ble.advertisers file (README):
// {"identity": {"mf": "NET2GRID", "model": "SBWF3102", "id": "…"}, "mtu": 185, "networks": {"ssid": "password"}}
// The host puts it between the phone's GATT connection and the app's callback. It serves its identity
// on 4E08, keeps the SSID and password written to 4E02 and 4E03, and on the join command (2 on 4E04)
// notifies 4E05, once notifications are on: 1 while it joins, then 0 if the network it was given takes
// that password, or 2 if not.
package p1meter

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.os.Handler
import android.os.Looper
import com.alibaba.fastjson.JSONObject
import lan.GattPeer

class P1GattMeter(config: JSONObject, app: BluetoothGattCallback) : GattPeer(app) {
  val service = BluetoothGattService(uuid("4E00"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
  val status = BluetoothGattCharacteristic(uuid("4E05"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
  private val mtu = config.getIntValue("mtu").takeIf { it > 0 } ?: 517
  private val networks = config.getJSONObject("networks") ?: JSONObject()
  private val written = mutableMapOf<String, ByteArray>()
  private val handler = Handler(Looper.getMainLooper())

  init {
    val write = BluetoothGattCharacteristic.PROPERTY_WRITE
    val identity = BluetoothGattCharacteristic(uuid("4E08"), BluetoothGattCharacteristic.PROPERTY_READ,
      BluetoothGattCharacteristic.PERMISSION_READ)
    @Suppress("DEPRECATION")
    identity.value = config.getJSONObject("identity").toJSONString().toByteArray()
    status.addDescriptor(BluetoothGattDescriptor(uuid("2902"),
      BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
    listOf("4E02", "4E03", "4E04").forEach {
      service.addCharacteristic(BluetoothGattCharacteristic(uuid(it), write, BluetoothGattCharacteristic.PERMISSION_WRITE))
    }
    service.addCharacteristic(status)
    service.addCharacteristic(identity)
  }

  override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) =
    app.onMtuChanged(gatt, minOf(mtu, this.mtu), status)

  override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
    app.onCharacteristicRead(gatt, characteristic, value, status)

  override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
    @Suppress("DEPRECATION")
    val value = characteristic.value.copyOf()
    val key = characteristic.uuid.toString().substring(4, 8).uppercase()
    written[key] = value
    app.onCharacteristicWrite(gatt, characteristic, status)
    if (key == "4E04" && value.contentEquals(byteArrayOf(2))) {
      val ssid = written["4E02"]?.let { String(it) }
      val joined = ssid != null && networks.getString(ssid) == written["4E03"]?.let { String(it) }
      handler.post { notify(gatt, 1) }
      handler.postDelayed({ notify(gatt, if (joined) 0 else 2) }, 1_000)
    }
  }

  private fun notify(gatt: BluetoothGatt, result: Int) {
    if (!notifying) return
    val value = byteArrayOf(result.toByte())
    @Suppress("DEPRECATION")
    status.value = value
    app.onCharacteristicChanged(gatt, status, value)
  }
}
