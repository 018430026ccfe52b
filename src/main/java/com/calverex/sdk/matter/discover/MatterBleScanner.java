/*
 * Singleton BLE scanner. The caller sets a ScanCallback2 with setScanCallback, then calls
 * startScan. The platform callback leCallback passes results and failures on to whichever callback
 * is set at that moment. The scanning flag records whether stopScan needs to call the platform.
 */
package com.calverex.sdk.matter.discover;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import com.calverex.sdk.matterlib.PermissionUtils;
import com.calverex.smart.android.base.ThingSmartSdk;

import java.util.Collections;

/** Scans for Matter adverts (service data 0xFFF6) on the phone's BLE scanner, for one callback at a time. */
public enum MatterBleScanner {
    INSTANCE;

    /**
     * These SDK codes reach onScanFailed alongside the platform's own scan error codes.
     */
    public static final int ERROR_NO_SCANNER = 10002;
    public static final int ERROR_NO_PERMISSION = 10003;

    public interface ScanCallback2 {
        void onScanResult(boolean isSuccess, ScanRecord scanRecord, BluetoothDevice device);

        void onScanFailed(int errorCode);
    }

    /**
     * Volatile because the platform callback thread reads it while other threads may replace it.
     */
    private volatile ScanCallback2 callback;
    private volatile boolean scanning;

    private final android.bluetooth.le.ScanCallback leCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Copying to a local first means that if the callback is set to null after the check,
            // the call below cannot throw.
            ScanCallback2 current = callback;
            if (current != null) {
                current.onScanResult(true, result.getScanRecord(), result.getDevice());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // ALREADY_STARTED means an earlier scan is still running. The flag stays true so that
            // stopScan still stops that scan.
            if (errorCode != SCAN_FAILED_ALREADY_STARTED) {
                scanning = false;
            }
            ScanCallback2 current = callback;
            if (current != null) {
                current.onScanFailed(errorCode);
            }
        }
    };

    public BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager manager = (BluetoothManager) ThingSmartSdk.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public void setScanCallback(ScanCallback2 callback) {
        this.callback = callback;
    }

    public void startScan() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        ScanCallback2 current = callback;
        // Permission is checked before the scanner, so a missing permission reports 10003 even
        // when there is no scanner.
        if (PermissionUtils.lacksPermission(ThingSmartSdk.getApplication(), Manifest.permission.BLUETOOTH_SCAN)) {
            if (current != null) {
                current.onScanFailed(ERROR_NO_PERMISSION);
            }
            return;
        }
        if (scanner == null) {
            if (current != null) {
                current.onScanFailed(ERROR_NO_SCANNER);
            }
            return;
        }
        // Only adverts that carry service data under the 0xFFF6 UUID pass this filter.
        ScanFilter filter = new ScanFilter.Builder()
                .setServiceData(ParcelUuid.fromString("0000FFF6-0000-1000-8000-00805F9B34FB"), new byte[0]).build();
        scanner.startScan(Collections.singletonList(filter),
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), leCallback);
        // The flag is set only after startScan returns without throwing.
        scanning = true;
    }

    public void stopScan() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        // The platform call is skipped when no scan is recorded or Bluetooth gives no scanner.
        if (scanning && scanner != null) {
            try {
                scanner.stopScan(leCallback);
            } catch (SecurityException ignored) {
            }
        }
        // The flag is cleared in every case, including when stopScan threw SecurityException.
        scanning = false;
    }
}
