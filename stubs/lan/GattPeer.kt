// Part of the BLE device stand-ins (P1 meter, pairing device): a device's side of one GATT connection, put between
// the phone's connection and the app's callback. It passes the connection's events on and notes whether the app
// turned notifications on.
package lan

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattDescriptor
import java.util.UUID

abstract class GattPeer(protected val app: BluetoothGattCallback) : BluetoothGattCallback() {
  protected var notifying = false

  override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
    app.onConnectionStateChange(gatt, status, newState)

  override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)

  override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

  override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
    @Suppress("DEPRECATION")
    notifying = descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
    app.onDescriptorWrite(gatt, descriptor, status)
  }

  /** A 16-bit Bluetooth UUID, e.g. "2902". */
  protected fun uuid(short: String): UUID = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
}
