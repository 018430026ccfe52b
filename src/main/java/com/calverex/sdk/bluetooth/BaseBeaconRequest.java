/*
 * Subclasses supply packets through forePlay and setSendData and react to heard adverts. This base
 * class owns the timing, the advertising and the listening. All timing runs through one
 * main-thread Handler owned by the instance, so finish can drop every pending packet, round and
 * timeout with a single removeCallbacksAndMessages. The setters write plain fields that are read
 * later: sendData in startSend, and the timeouts in start and round. They therefore need to be set
 * before start. running gates every scheduled step, and finish is the only place that clears it,
 * stops the current advert and withdraws the scan request.
 */
package com.calverex.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.calverex.sdk.blescan.FilterTypeEnum;
import com.calverex.sdk.blescan.LeScanResponse;
import com.calverex.sdk.blescan.ScanLeBean;
import com.calverex.sdk.blescan.ScanRequest;
import com.calverex.sdk.blescan.ThingBleScanner;
import com.calverex.smart.android.base.ThingSmartSdk;
import com.calverex.smart.android.common.utils.L;

/**
 * The engine of a request carried in BLE adverts. start runs rounds until the send timeout: each
 * round asks forePlay for the packets (which calls startSend), advertises them one after another,
 * each for the send interval, as the vendor's manufacturer data (company 0x07D0; a packet over 26
 * bytes goes as an extended advert), then waits the retry interval. A request that needs a response
 * hears the vendor's adverts (BeaconActInfo) through ThingBleScanner and hands each to
 * handleBeaconMessage until it answers 0 or the receive timeout, counted from start, passes.
 * Everything runs on the main thread.
 */
public abstract class BaseBeaconRequest {
    /**
     * Used both as the company id of outgoing manufacturer data and as the key read from heard
     * scan records.
     */
    public static final int COMPANY_ID = 0x07D0;
    public static final String RECEIVE_TYPE_BEACON = "beacon";

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * All four timings are in milliseconds.
     */
    private long sendInterval = 600L;
    private long sendTimeout = 6_000L;
    private long receiveTimeout = 8_000L;
    private long retryInterval = 1_500L;
    private boolean needResponse;
    private byte[][] sendData;
    private boolean running;
    private long startedAt;
    private BluetoothLeAdvertiser advertiser;
    /**
     * The callback of the advert in progress, of either callback type, kept as the handle
     * stopAdvertising needs. It is null when nothing is advertising.
     */
    private Object advertising;
    /**
     * The scan request while the request is listening for replies; null otherwise.
     */
    private ScanRequest listening;

    private final Runnable receiveTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (running) {
                deliverReceiveTimeout();
            }
        }
    };

    private final Runnable roundTask = new Runnable() {
        @Override
        public void run() {
            round();
        }
    };

    public abstract String getTag();

    /** Requests with the same key address the same node. */
    public abstract String getRequestKey();

    /** Builds this round's packets and calls startSend; false ends the request. */
    public abstract boolean forePlay();

    /** A message heard: 0 when it answers the request, 1 to keep listening. */
    public abstract int handleBeaconMessage(String receiveType, BeaconMessage message);

    public void setSendInterval(long sendInterval) {
        this.sendInterval = sendInterval;
    }

    public void setSendTimeout(long sendTimeout) {
        this.sendTimeout = sendTimeout;
    }

    public void setReceiveTimeout(long receiveTimeout) {
        this.receiveTimeout = receiveTimeout;
    }

    public void setRetryInterval(long retryInterval) {
        this.retryInterval = retryInterval;
    }

    public void setNeedResponse(boolean needResponse) {
        this.needResponse = needResponse;
    }

    public void setSendData(byte[][] sendData) {
        this.sendData = sendData;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A start while running is ignored. Because finish clears running, the same object
                // can be started again after it ends.
                if (running) {
                    return;
                }
                running = true;
                // Rounds measure the send timeout from this moment, and the receive timeout is
                // posted from the same moment.
                startedAt = SystemClock.elapsedRealtime();
                if (needResponse) {
                    listen();
                    handler.postDelayed(receiveTimeoutTask, receiveTimeout);
                }
                round();
            }
        });
    }

    /** Advertises this round's packets, each for the send interval, then waits the retry interval. */
    public void startSend() {
        // Works on a snapshot of sendData, so a setSendData during this round affects only the
        // next one.
        final byte[][] packets = sendData;
        if (!running || packets == null || packets.length == 0) {
            return;
        }
        // Packet i starts at i times the send interval. With 3 packets and 600 ms they start at 0,
        // 600 and 1200 ms, each replacing the one before.
        for (int i = 0; i < packets.length; i++) {
            final byte[] packet = packets[i];
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    advertise(packet);
                }
            }, i * sendInterval);
        }
        // At 3 × 600 = 1800 ms the last advert is stopped, and the next round runs 1500 ms later,
        // at 3300 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopAdvertising();
                handler.postDelayed(roundTask, retryInterval);
            }
        }, packets.length * sendInterval);
    }

    private void round() {
        if (!running) {
            return;
        }
        // With the defaults, rounds start at 0, 3300 and 6600 ms, and the round at 6600 ms is past
        // the 6000 ms send timeout. A request that needs a response stops sending there but stays
        // running until the receive timeout at 8000 ms ends it.
        if (SystemClock.elapsedRealtime() - startedAt >= sendTimeout) {
            if (!needResponse) {
                deliverSuccess();
                deliverOver();
            }
            return;
        }
        // running is checked again because forePlay may already have ended the request, for
        // example through deliverError.
        if (!forePlay() && running) {
            L.e(getTag(), "nothing to send, request ends");
            finish();
        }
    }

    /**
     * Does nothing here. In the no-response path, deliverOver right after it is what ends the
     * request.
     */
    public void deliverSuccess() {
    }

    public void deliverError(String errorCode, String msg) {
        finish();
    }

    public void deliverOver() {
        finish();
    }

    public void deliverReceiveTimeout() {
        finish();
    }

    /**
     * Because the Handler belongs to this instance, removing all its callbacks cancels only this
     * request's pending packets, rounds and receive timeout.
     */
    private void finish() {
        running = false;
        handler.removeCallbacksAndMessages(null);
        stopAdvertising();
        if (listening != null) {
            // newInstance returns the shared application scanner, so this removes the same request
            // that listen added.
            ThingBleScanner.newInstance(ThingSmartSdk.getApplication()).removeScanRequest(listening);
            listening = null;
        }
    }

    private void listen() {
        // The scan's duration equals the receive timeout, so the scanner also ends its side on its
        // own if finish never runs.
        listening = new ScanRequest.Builder()
                .setType(FilterTypeEnum.ADD)
                .setTag(getTag())
                .setDuration(receiveTimeout)
                .setResponse(new LeScanResponse() {
                    @Override
                    public void onDeviceFounded(ScanLeBean bean) {
                        // Only results whose parsed object is a ScanRecord can carry the vendor
                        // data. Any other result yields no reply.
                        ScanRecord record = bean.parseObject instanceof ScanRecord ? (ScanRecord) bean.parseObject : null;
                        BeaconActInfo reply = record == null ? null
                                : BeaconActInfo.parse(record.getManufacturerSpecificData(COMPANY_ID));
                        // Adverts heard after finish, or that do not parse, are dropped.
                        if (running && reply != null) {
                            handleBeaconMessage(RECEIVE_TYPE_BEACON, reply);
                        }
                    }

                    @Override
                    public void onScanStart() {
                    }

                    @Override
                    public void onScanStop() {
                    }

                    @Override
                    public void onScanCancel() {
                    }
                })
                .build();
        ThingBleScanner.newInstance(ThingSmartSdk.getApplication()).addScanRequest(listening);
    }

    private void advertise(byte[] packet) {
        if (!running) {
            return;
        }
        // Only one advert runs at a time; the previous packet is stopped first.
        stopAdvertising();
        BluetoothManager manager = (BluetoothManager) ThingSmartSdk.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // The advertiser is looked up for each packet. It is null while Bluetooth is off, and that
        // packet is then skipped.
        advertiser = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            L.e(getTag(), "no advertiser");
            return;
        }
        AdvertiseData data = new AdvertiseData.Builder().addManufacturerData(COMPANY_ID, packet).build();
        try {
            // Packets longer than 26 bytes go through an extended, non-legacy advertising set.
            // Shorter ones use a legacy advert in low-latency mode.
            if (packet.length > 26) {
                AdvertisingSetCallback callback = new AdvertisingSetCallback() {
                    @Override
                    public void onAdvertisingSetStarted(AdvertisingSet set, int txPower, int status) {
                        if (status != ADVERTISE_SUCCESS) {
                            L.w(getTag(), "extended advert failed: " + status);
                        }
                    }
                };
                // The callback is stored before starting, so stopAdvertising can stop this advert
                // even before its start is confirmed.
                advertising = callback;
                advertiser.startAdvertisingSet(new AdvertisingSetParameters.Builder().setLegacyMode(false)
                        .setConnectable(false).build(), data, null, null, null, callback);
            } else {
                AdvertiseCallback callback = new AdvertiseCallback() {
                    @Override
                    public void onStartFailure(int errorCode) {
                        L.w(getTag(), "advert failed: " + errorCode);
                    }
                };
                advertising = callback;
                advertiser.startAdvertising(new AdvertiseSettings.Builder()
                        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).setConnectable(false).build(),
                        data, callback);
            }
        } catch (SecurityException error) {
            L.e(getTag(), "advert not allowed: " + error.getMessage());
        }
    }

    private void stopAdvertising() {
        Object current = advertising;
        // The field is cleared before stopping, so a second call does nothing. The cast below
        // follows the callback type stored in advertise.
        advertising = null;
        if (advertiser == null || current == null) {
            return;
        }
        try {
            if (current instanceof AdvertisingSetCallback) {
                advertiser.stopAdvertisingSet((AdvertisingSetCallback) current);
            } else {
                advertiser.stopAdvertising((AdvertiseCallback) current);
            }
        } catch (SecurityException ignored) {
            // Without the permission the system ends the advert.
        }
    }
}
