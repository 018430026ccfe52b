// Stand-in for a vendor device that pairs over BLE (a device): the GATT service one connection to it shows, fed by
// the "pairing" object of its entry in the vdb.ble.advertisers file (README):
// {"uuid": "…", "productId": "…", "networks": {"<ssid>": "<password>"}}.
// The host puts it between the phone's GATT connection and the app's callback. Given {"ssid", "pwd", "token"} on
// 0xFD51, once notifications on 0xFD52 are on it answers one byte: 0 when one of its networks takes that password,
// and a second later it comes online in the cloud stand-in with the token; 1 for a wrong password; 2 for an unknown
// network.
package vendordevice

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.os.Handler
import android.os.Looper
import cloud.Cloud
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import lan.GattPeer

class PairingDevice(
  private val config: JSONObject,
  private val address: String,
  private val name: String,
  app: BluetoothGattCallback,
) : GattPeer(app) {
  val service = BluetoothGattService(uuid("fd50"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
  val result = BluetoothGattCharacteristic(uuid("fd52"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
  private val networks = config.getJSONObject("networks") ?: JSONObject()

  init {
    result.addDescriptor(BluetoothGattDescriptor(uuid("2902"),
      BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
    service.addCharacteristic(BluetoothGattCharacteristic(uuid("fd51"), BluetoothGattCharacteristic.PROPERTY_WRITE,
      BluetoothGattCharacteristic.PERMISSION_WRITE))
    service.addCharacteristic(result)
  }

  override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
    @Suppress("DEPRECATION")
    val credentials = runCatching { JSON.parseObject(String(characteristic.value)) }.getOrNull()
    app.onCharacteristicWrite(gatt, characteristic, status)
    if (characteristic.uuid != uuid("fd51") || credentials == null || !notifying) return
    val known = networks.containsKey(credentials.getString("ssid"))
    val joined = known && networks.getString(credentials.getString("ssid")) == credentials.getString("pwd")
    val handler = Handler(Looper.getMainLooper())
    handler.post {
      val answer = byteArrayOf(if (joined) 0 else if (known) 1 else 2)
      @Suppress("DEPRECATION")
      result.value = answer
      app.onCharacteristicChanged(gatt, result, answer)
    }
    if (joined) {
      handler.postDelayed({
        // A token the cloud doesn't know leaves the device offline.
        runCatching { Cloud.activate(credentials.getString("token"), config.getString("uuid"), config.getString("productId"), address, name) }
      }, 1_000)
    }
  }
}
