/*
 * Singleton that opens BLE connections through BluetoothHelper for Matter discovery and holds the
 * single listener that connect callbacks report to. dealWithAutoScanResult hands off to
 * AutoScanConnectCallback, which fetches a passcode before reporting. dealWithScanResult reports
 * onServiceConnected as soon as the GATT is registered, with an empty UuidInfo.
 * registerConnectServiceListener has to be called before an outcome arrives, since callbacks drop
 * results while the listener is null and clear it after their first report. releaseConnectResource
 * closes the recorded controller connection or, when none is recorded, tears down BluetoothHelper.
 */
package com.calverex.sdk.matter.discover.ble;

import chip.platform.AndroidChipPlatform;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.calverex.sdk.blescan.ScanLeBean;
import com.calverex.sdk.matter.activator.SetupPayload;
import com.calverex.sdk.matter.api.MatterConnectCallback;
import com.calverex.sdk.matter.discover.BluetoothHelper;
import com.calverex.sdk.matter.util.CertifiedUtil;
import com.calverex.sdk.matterlib.ChipDeviceControllerManager;
import com.calverex.smart.android.base.ThingSmartSdk;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.api.IDiscoveryServiceListener;
import com.calverex.smart.sdk.bean.DiscoveryResult;
import com.calverex.smart.sdk.bean.UuidInfo;

import java.util.concurrent.atomic.AtomicBoolean;

public enum BleServiceConnectManager {
    INSTANCE;

    private static final String TAG = "thing_matter ThingMatterConnect";

    /**
     * Zero means no controller connection is currently recorded. releaseConnectResource uses that to
     * choose which teardown path runs.
     */
    private int mConnectionId = 0;

    /**
     * Package-private so AutoScanConnectCallback and PasscodeCallback can read and clear it. Null
     * means nobody is waiting or the result was already delivered.
     */
    IDiscoveryServiceListener discoveryServiceListener;


    /**
     * Each call overwrites mConnectionId, so releaseConnectResource closes only the most recently
     * registered connection.
     */
    final int getBleConnectionId(BluetoothGatt bluetoothGatt) {
        mConnectionId = ChipDeviceControllerManager
                .getInstance()
                .initPlatform(ThingSmartSdk.getApplication())
                .getBLEManager()
                .addConnection(bluetoothGatt);

        return mConnectionId;
    }

    private int getConnection() {
        return mConnectionId;
    }


    public void dealWithAutoScanResult(ScanLeBean bean, final SetupPayload payload) {
        // A new flag per attempt lets each connection report once, independent of earlier
        // attempts.
        final AtomicBoolean connected = new AtomicBoolean(false);

        BluetoothDevice mDevice = bean.device;

        BluetoothHelper.INSTANCE.connect(ThingSmartSdk.getApplication(), mDevice, true, new AutoScanConnectCallback(this, connected, bean, payload));
    }

    public void dealWithScanResult(BluetoothDevice device) {
        final AtomicBoolean connected = new AtomicBoolean(false);
        BluetoothHelper.INSTANCE.connect(ThingSmartSdk.getApplication(), device, false, new MatterConnectCallback() {
            @Override
            public void invokeOnCancellation(BluetoothGatt gatt) {
                if (discoveryServiceListener != null) {
                    discoveryServiceListener.onError("3036", "BluetoothGatt invoke on cancellation");
                    discoveryServiceListener = null;
                }
            }

            @Override
            public void resume(BluetoothGatt gatt) {
                L.i(TAG, "[dealWithScanResult ] Bluetooth device connect success");
                // Only the first successful resume for this attempt registers a connection and
                // reports; later calls do nothing.
                if (!connected.get()) {
                    connected.set(true);
                    int bleConnectionId = getBleConnectionId(gatt);
                    if (bleConnectionId != 1) {
                        L.w(TAG, "**bleConnectionId** " + bleConnectionId);
                    }

                    CertifiedUtil.logStep(TAG, "BLE connect success");

                    DiscoveryResult.BleDiscoveryResult discoveryResult = new DiscoveryResult.BleDiscoveryResult(bleConnectionId);
                    UuidInfo uuidInfo = new UuidInfo();
                    // No characteristic is read on this path, so the listener receives an empty
                    // UuidInfo with the connection id.
                    discoveryResult.uuidInfo = uuidInfo;

                    if (discoveryServiceListener != null) {
                        discoveryServiceListener.onServiceConnected(discoveryResult);
                        discoveryServiceListener = null;
                    }
                }
            }
        });

    }

    public void registerConnectServiceListener(IDiscoveryServiceListener listener) {
        discoveryServiceListener = listener;
    }

    public void releaseConnectResource() {
        int connectionId = getConnection();
        // Example: after getBleConnectionId returned 1, the first release closes connection 1 and
        // resets the field to 0. A second release then takes the BluetoothHelper.onDestroy branch.
        if (connectionId != 0) {
            L.i(TAG, "releaseConnectResource: connectionId" + connectionId);
            AndroidChipPlatform platform = ChipDeviceControllerManager
                    .getInstance()
                    .initPlatform(ThingSmartSdk.getApplication());
            platform.getBLEManager().onCloseConnection(connectionId);
            mConnectionId = 0;
        }else{
            BluetoothHelper.INSTANCE.onDestroy();
        }
    }
}
