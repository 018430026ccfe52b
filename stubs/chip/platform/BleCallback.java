// Part of the stand-in for the Matter controller library (chip): told when the stack closes a BLE connection.
package chip.platform;

public interface BleCallback {
    void onCloseBleComplete(int connId);

    void onNotifyChipConnectionClosed(int connId);
}
