// Part of the stand-in for the Matter controller library (chip): the BLE connections the stack commissions over, by connection id.
package chip.platform;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AndroidBleManager {
    private final Map<Integer, BluetoothGatt> connections = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(1);
    private BleCallback bleCallback;
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
    };

    /** The GATT callback the app forwards its connection's events to. */
    public BluetoothGattCallback getCallback() {
        return callback;
    }

    public void setBleCallback(BleCallback bleCallback) {
        this.bleCallback = bleCallback;
    }

    public int addConnection(BluetoothGatt gatt) {
        int id = ids.getAndIncrement();
        connections.put(id, gatt);
        return id;
    }

    public BluetoothGatt getConnection(int connId) {
        return connections.get(connId);
    }

    public void onCloseConnection(int connId) {
        BluetoothGatt gatt = connections.remove(connId);
        if (gatt != null) {
            gatt.close();
        }
        if (bleCallback != null) {
            bleCallback.onCloseBleComplete(connId);
        }
    }
}
