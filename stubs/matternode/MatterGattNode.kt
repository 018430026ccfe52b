// Part of the Matter node stand-in (see MatterNode): its side of a GATT connection, with the vendor service FD50
// whose identity characteristic (00000103-…) holds the node's identity, and the Matter service FFF6.
package matternode

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.alibaba.fastjson.JSONObject
import lan.GattPeer
import java.util.UUID

class MatterGattNode(config: JSONObject, app: BluetoothGattCallback) : GattPeer(app) {
  val service = BluetoothGattService(uuid("FD50"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
  val identity = BluetoothGattCharacteristic(UUID.fromString("00000103-0000-1001-8001-00805f9b07d0"),
    BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)

  init {
    @Suppress("DEPRECATION")
    identity.value = "${config.getString("uuid")}|${config.getIntValue("counter")}|${config.getString("encrypted") ?: ""}".toByteArray()
    service.addCharacteristic(identity)
  }

  override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
    app.onCharacteristicRead(gatt, characteristic, value, status)
}
