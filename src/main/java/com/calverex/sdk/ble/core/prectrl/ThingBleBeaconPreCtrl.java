/*
 * Wakes devices by briefly broadcasting a non-connectable, low-latency BLE advert. wake checks for
 * an advertiser and a valid MAC, builds the seven-byte payload, starts advertising and schedules
 * the stop on the main looper after durationMs. Each call registers its own advert and callback,
 * and only that callback is stopped later.
 */
package com.calverex.sdk.ble.core.prectrl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calverex.smart.android.base.ThingSmartSdk;
import com.calverex.smart.android.common.utils.L;

/**
 * Beacon adverts sent ahead of a connection. wake advertises, for the given time, the vendor's
 * manufacturer data (company 0x07D0): 0x01 then the target's six MAC bytes ("FFFFFFFFFFFF" wakes
 * every device).
 */
public enum ThingBleBeaconPreCtrl {
    INSTANCE;

    public static final int COMPANY_ID = 0x07D0;
    private static final String TAG = "ThingBleBeaconPreCtrl";

    /**
     * Main-looper handler that runs every scheduled stop; the enum's single instance shares it
     * across calls.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void wake(String mac, long durationMs) {
        BluetoothManager manager = (BluetoothManager) ThingSmartSdk.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // getBluetoothLeAdvertiser can also return null where the hardware cannot advertise, and
        // that is caught by the check below.
        final BluetoothLeAdvertiser advertiser = adapter == null || !adapter.isEnabled() ? null
                : adapter.getBluetoothLeAdvertiser();
        // Colons are stripped, so "AA:BB:CC:DD:EE:FF" and "AABBCCDDEEFF" both pass, while other
        // separators fail the twelve-hex-digit check.
        String hex = mac == null ? "" : mac.replace(":", "");
        if (advertiser == null || !hex.matches("[0-9A-Fa-f]{12}")) {
            L.w(TAG, "no wake advert for " + mac);
            return;
        }
        byte[] data = new byte[7];
        data[0] = 0x01;
        for (int i = 0; i < 6; i++) {
            // Two hex digits per byte: "A1" parses to 161 and is stored as the byte -95.
            data[i + 1] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        final AdvertiseCallback callback = new AdvertiseCallback() {
            // A failed start is only logged; nothing retries it, and the scheduled stop still
            // runs.
            @Override
            public void onStartFailure(int errorCode) {
                L.w(TAG, "wake advert failed: " + errorCode);
            }
        };
        try {
            advertiser.startAdvertising(new AdvertiseSettings.Builder()
                            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).setConnectable(false).build(),
                    new AdvertiseData.Builder().addManufacturerData(COMPANY_ID, data).build(), callback);
        } catch (SecurityException error) {
            // Nothing started, so no stop is scheduled.
            L.w(TAG, "wake advert not allowed: " + error.getMessage());
            return;
        }
        // The stop passes the same callback instance, because stopAdvertising identifies the
        // advert by it; a durationMs of zero or less runs the stop on the next loop pass.
        handler.postDelayed(() -> {
            try {
                advertiser.stopAdvertising(callback);
            } catch (SecurityException ignored) {
                // Stopping without the permission leaves the system to end it.
            }
        }, durationMs);
    }
}
