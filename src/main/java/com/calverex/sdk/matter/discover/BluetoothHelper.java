/*
 * Scans for BLE advertisements whose service data carries a matching discriminator, then opens a
 * GATT link to the chosen device and reports the outcome through callbacks on the main looper. A
 * scan installs a callback on MatterBleScanner and arms a one-shot timer. The first matching
 * device or a failure is delivered at most once, because delivery clears mBluetoothScanCallback. A
 * connect resets retry state, arms a watchdog and calls connectGatt; the wrapping GATT callback
 * forwards events to the CHIP BLE manager's callback, then drives discovery, an MTU request and,
 * on the C3 path, a characteristic read before resuming the caller. Failures, timeouts and retries
 * all end in dispatchConnectFailed, which reports at most once per session.
 */
package com.calverex.sdk.matter.discover;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import chip.platform.BleCallback;

import com.calverex.sdk.blescan.ScanLeBean;
import com.calverex.sdk.matter.api.MatterConnectCallback;
import com.calverex.sdk.matter.util.CertifiedUtil;
import com.calverex.sdk.matterlib.BleScanCallback;
import com.calverex.sdk.matterlib.ChipDeviceControllerManager;
import com.calverex.sdk.matterlib.PairStatus;
import com.calverex.sdk.matterlib.PermissionUtils;
import com.calverex.sdk.matterlib.ServiceInstanceUtils;
import com.calverex.smart.android.base.ThingSmartSdk;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.ThingBaseSdk;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * - 功能: 完成蓝牙真正的扫描与连接
 */
public enum BluetoothHelper implements BleCallback {
    /**
     * The single enum constant makes this a process-wide singleton, so every field below is shared
     * by all callers of scan and connect.
     */
    INSTANCE;

    private final String TAG = "thing_matter BluetoothManager";
    public static final String THING_CHIP_UUID = "0000FD50-0000-1000-8000-00805F9B34FB";
    public static final String CHIP_UUID = "0000FFF6-0000-1000-8000-00805F9B34FB";
    public static final String C3_UUID = "64630238-8772-45F2-B87D-748A83218F04";
    public static final String THING_C3_UUID = "00000103-0000-1001-8001-00805f9b07d0";
    /**
     * Error code handed to onScanFailed when the scan timer fires instead of a result.
     */
    public static final int TIMEOUT_ERROR_CODE = -1;

    /**
     * 默认扫描超时时间 10s
     */
    private static final long DEFAULT_SCAN_TIMEOUT = 10000L;
    /**
     * 单次 GATT connect 建链最大超时时间，超过则认为本次失败
     */
    private static final long GATT_CONNECT_TIMEOUT = 12000L;
    /**
     * connect 重试次数
     */
    private static int GATT_CONNECT_RETRY_MAX_COUNT = 3;


    /**
     * 扫描停止标志
     */
    private boolean isStop = false;
    /**
     * Caller of the current scan; it is cleared on first delivery, so a timer or scanner failure
     * arriving after a success finds null and reports nothing.
     */
    private BleScanCallback mBluetoothScanCallback;

    /**
     * Delay in milliseconds between a retryable disconnect and the next connectGatt attempt.
     */
    private final long START_GATT_DELAY = 1000;
    /**
     * The one open GATT handle; openGatt replaces it, closeGattSerice and
     * onNotifyChipConnectionClosed close it and set it to null.
     */
    private BluetoothGatt bleGatt;
    /**
     * Set just before requestMtu in onServicesDiscovered and cleared on a successful onMtuChanged,
     * so MTU changes this class did not request are not acted on.
     */
    private volatile boolean mIsMtuRequesting = false;

    /**
     * Reconnect attempts in the current session: connect resets it to 0, while the watchdog and
     * onDestroy set it to the maximum so connectDisconnect stops retrying.
     */
    volatile int retryCount = 0;

    /**
     * Timer that ends a scan; a new scan cancels the previous one.
     */
    private Timer mTimer;

    // 蓝牙真正 connect 动作是否在执行（用户主动触发且尚未结束 ，用于抛出到外部回调。
    private final AtomicBoolean mConnectSessionActive = new AtomicBoolean(false);
    // 当前是否有尚未被系统回调钉死的一次 connect 等待着（用于看门狗 ，防止系统抽风则回调状态乱。
    private final AtomicBoolean mAwaitingConnectState = new AtomicBoolean(false);
    /**
     * The pending watchdog, kept so cancelConnectTimeout can remove exactly that runnable from the
     * handler.
     */
    @Nullable
    private volatile Runnable mConnectTimeoutRunnable;
    /**
     * Main-looper handler: caller callbacks, the watchdog and retries run here, and checkRuntime
     * compares against its thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Calls getBluetoothAdapter once when the enum constant is created and discards the result.
     */
    BluetoothHelper() {
        MatterBleScanner.INSTANCE.getBluetoothAdapter();
    }

    /**
     * 进入系统 connectGatt 后的等待超时，避免长时间无 {@link BluetoothGattCallback#onConnectionStateChange} ; 超时后放弃该地址并回调失败。
     */
    private void armConnectTimeout(@NonNull BluetoothDevice device,
                                   @NonNull MatterConnectCallback callback) {
        // Any earlier watchdog is removed first, so only one is ever pending before the flag is
        // raised.
        cancelConnectTimeout();
        mAwaitingConnectState.set(true);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                mConnectTimeoutRunnable = null;
                // onConnectionStateChange clears the same flag on a binder thread; compareAndSet
                // lets only one of the two act, so a state change that won the race makes the
                // timeout do nothing.
                if (!mAwaitingConnectState.compareAndSet(true, false)) {
                    return;
                }
                L.w(TAG, "gatt connect timeout after " + GATT_CONNECT_TIMEOUT + "ms, address=" + device.getAddress()
                        + ", give up this address");
                // Setting the count to the maximum means a late failing state change for this
                // address reports instead of scheduling another retry.
                retryCount = GATT_CONNECT_RETRY_MAX_COUNT;
                closeGattSerice();
                // The handle is already closed, so no gatt is passed to the caller.
                notifyConnectFailed(null, callback);
            }
        };
        mConnectTimeoutRunnable = r;
        mHandler.postDelayed(r, GATT_CONNECT_TIMEOUT);
    }

    /**
     * The field is copied to a local before the null check because the watchdog itself may clear
     * it concurrently.
     */
    private void cancelConnectTimeout() {
        Runnable r = mConnectTimeoutRunnable;
        if (r != null) {
            mHandler.removeCallbacks(r);
            mConnectTimeoutRunnable = null;
        }
    }

    public static boolean isHighLollipop() {
        return true;
    }

    /**
     * Returns true, so in openGatt every device below API 26 takes the four-argument connectGatt
     * branch.
     */
    public static boolean isMarshmallow() {
        return true;
    }

    /**
     * Throws IllegalStateException off the main looper thread; since openGatt calls it, a connect
     * made from another thread ends in connect's catch block and a failure callback.
     */
    private void checkRuntime() {
        if (Thread.currentThread() != mHandler.getLooper().getThread()) {
            throw new IllegalStateException("Thread Context Illegal");
        }
    }

    /**
     * Formats with the default locale.
     */
    public static String format(String string, Object... args) {
        return String.format(Locale.getDefault(), string, args);
    }

    /**
     * Reads bytes 1 and 2 as a little-endian value and keeps the low 12 bits; for example bytes
     * 0x34 and 0xF5 give 0xF534, masked to 0x534, which is 1332. The caller guarantees at least
     * three bytes.
     */
    private int getDiscoverDiscriminator(byte[] serviceData) {
        return (((serviceData[1] & 0xff) | ((serviceData[2] & 0xff) << 8)) & 0xfff);
    }

    /**
     * synchronized serializes concurrent connect calls, so retry state and the watchdog belong to
     * one request at a time.
     */
    @SuppressLint("MissingPermission")
    public synchronized void connect(Context context, BluetoothDevice device, boolean isThingC3, @NonNull MatterConnectCallback callback) {
        try {
            // 新一轮连接前必须先清掉上次未结束连接的超时 ，防止上次的保留着已经释放时 connect 提前导致所有状态全部归零，为防御性。
            cancelConnectTimeout();
            // Clearing the flag also makes a watchdog that is already running return without
            // reporting.
            mAwaitingConnectState.set(false);

            if (!isBluetoothEnabled()) {
                L.e(TAG, "[connectDeviceByBle] Bluetooth is not available");
                // The session is marked active before failing because dispatchConnectFailed
                // reports only when this flag flips from true to false.
                mConnectSessionActive.set(true);
                postConnectFailed(callback);
                return;
            }
            if (PermissionUtils.lacksPermission(ThingBaseSdk.getApplication(), Manifest.permission.BLUETOOTH_CONNECT)) {
                L.i(TAG, "connectBleDevice no connect permission");
                mConnectSessionActive.set(true);
                postConnectFailed(callback);
                return;
            }

            // 每一次 connect request 前先重置循环次数
            retryCount = 0;
            // From here until resume or a reported failure, any failure path may deliver
            // invokeOnCancellation once.
            mConnectSessionActive.set(true);

            // The wrapper is built before connectGatt so the very first state change is routed
            // through it.
            BluetoothGattCallback gattCallback = getBluetoothGattCallback(device, isThingC3, callback);
            L.i(TAG, "Connecting...is auto connect: " + isThingC3);

            int bondState = device.getBondState();
            L.i(TAG, "current bond status is :" + bondState);
            // A bonded or bonding device gets its existing handle disconnected and closed;
            // otherwise the reference is dropped without closing it.
            if (bondState == BluetoothDevice.BOND_BONDED || bondState == BluetoothDevice.BOND_BONDING) {
                closeGattSerice();
            } else {
                if (bleGatt != null) {
                    bleGatt = null;
                }
            }

            // current pair status setup
            PairStatus.current = PairStatus.CONNECTING;
            L.i(TAG, "[PAIR_MATTER_ ] current status is: " + PairStatus.CONNECTING);

            // The watchdog is armed before connectGatt, so a failure is still reported after 12
            // seconds if the system never calls back.
            armConnectTimeout(device, callback);
            connectGattService(context, device, gattCallback);
        } catch (Exception e) {
            L.i(TAG, "Connect bluetooth gatt service exception " + e.getMessage());
            // On an exception the watchdog is disarmed so the only report comes from
            // postConnectFailed.
            mAwaitingConnectState.set(false);
            cancelConnectTimeout();
            postConnectFailed(callback);
        }
    }

    /**
     * 建链真正结果落地 ，避免与看门狗超时重复回调；结束后清除本轮对外建链上下文。
     */
    private void notifyConnectFailed(@Nullable final BluetoothGatt gatt, @Nullable final MatterConnectCallback callback) {
        // A null callback returns without touching the session flag.
        if (callback == null) {
            return;
        }
        // Runs inline when already on the main looper and posts otherwise, so the caller's
        // callback always runs on the main thread.
        if (Looper.myLooper() == mHandler.getLooper()) {
            dispatchConnectFailed(gatt, callback);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatchConnectFailed(gatt, callback);
                }
            });
        }
    }

    /**
     * 例如 {@link BluetoothAdapter} 未打开等分支，仍然必须 {@link MatterConnectCallback#invokeOnCancellation}。
     */
    private void postConnectFailed(@Nullable final MatterConnectCallback callback) {
        // Always posts, even from the main thread, so connect returns before the caller sees the
        // failure.
        if (callback == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dispatchConnectFailed(null, callback);
            }
        });
    }

    // 防重入：仅在建链会话仍活跃时回调一次失败。
    private void dispatchConnectFailed(@Nullable final BluetoothGatt gatt, @NonNull MatterConnectCallback callback) {
        // The first failure path to reach here wins; success paths clear the flag before resume,
        // so any later failure is silent.
        if (!mConnectSessionActive.compareAndSet(true, false)) {
            return;
        }
        callback.invokeOnCancellation(gatt);
    }

    /**
     * The field is set to null before disconnect and close, so a nested or repeated call sees null
     * and does nothing.
     */
    private synchronized void closeGattSerice() {
        BluetoothGatt gatt = this.bleGatt;
        if (gatt != null) {
            this.bleGatt = null;
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * Returns a per-request callback that logs and forwards events to the CHIP BLE manager's
     * callback, adding the connect sequence of discovery, MTU and, for C3, a characteristic read.
     */
    @NonNull
    private BluetoothGattCallback getBluetoothGattCallback(BluetoothDevice device, boolean isThingC3, MatterConnectCallback matterConnectCallback) {
        // ChipBleManager 的回调，用于转发系统 GATT 事件
        final BluetoothGattCallback delegate = ChipDeviceControllerManager.getInstance().initPlatform(ThingSmartSdk.getApplication()).getBLEManager().getCallback();
        return new BluetoothGattCallback() {
            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                L.d(TAG, ".onReadRemoteRssi: ->  status " + status);
                delegate.onReliableWriteCompleted(gatt, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                L.d(TAG, ".onReadRemoteRssi: -> " + rssi + " status " + status);
                delegate.onReadRemoteRssi(gatt, rssi, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                L.d(TAG, " onMtuChanged: connecting to CHIP device mtu: " + mtu + " status: " + status);
                super.onMtuChanged(gatt, mtu, status);
                CertifiedUtil.logStep(TAG, "onMtuChanged");
                // Acts only on an MTU change this class requested; a non-success status is ignored
                // here and the flag stays set.
                if (mIsMtuRequesting) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        mIsMtuRequesting = false;
                        L.i(TAG, "DionMtuChanged..");
                        delegate.onMtuChanged(gatt, mtu, status);
                        // C3 devices need a characteristic read before the link counts as ready;
                        // success is reported from onCharacteristicRead, while a missing service,
                        // missing characteristic or a read that does not start closes the link and
                        // fails.
                        if (isThingC3) {
                            BluetoothGattService service = gatt.getService(UUID.fromString(THING_CHIP_UUID));
                            if (service != null) {
                                BluetoothGattCharacteristic gattCharacteristic = service.getCharacteristic(UUID.fromString(THING_C3_UUID));
                                if (gattCharacteristic != null) {
                                    boolean b = gatt.readCharacteristic(gattCharacteristic);
                                    L.i(TAG, "read Characteristic 3 Result " + b);
                                    if (b) {
                                        return;
                                    }
                                }
                            }
                            closeGattSerice();
                            notifyConnectFailed(gatt, matterConnectCallback);
                        } else {
                            // Other devices are ready once the MTU is set; the flag is cleared
                            // before resume so a later disconnect does not also report a failure.
                            if (matterConnectCallback != null) {
                                // 此处已经完成连接，补充放行。此后不再回调失败。
                                mConnectSessionActive.set(false);
                                matterConnectCallback.resume(gatt);
                            }
                        }
                    }
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                L.d(TAG, ".onDescriptorWrite: " + descriptor.getUuid() + " status: " + status);
                delegate.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                L.d(TAG, ".onCharacteristicWrite: " + characteristic.getUuid() + " status: " + status);
                delegate.onCharacteristicWrite(gatt, characteristic, status);
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                L.d(TAG, ".onDescriptorRead: " + descriptor.getUuid() + " status: " + status);
                delegate.onDescriptorRead(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                L.d(TAG, ".onCharacteristicRead: " + characteristic.getUuid() + " status: " + status);
                // Only the C3 characteristic read is consumed here and not forwarded; resume is
                // called whatever the read status, and every other read goes to the delegate.
                if (isThingC3 && UUID.fromString(THING_C3_UUID).equals(characteristic.getUuid())) {
                    if (matterConnectCallback != null) {
                        // 此处已经完成连接，补充放行。此后不再回调失败。
                        mConnectSessionActive.set(false);
                        matterConnectCallback.resume(gatt);
                    }
                } else {
                    delegate.onCharacteristicRead(gatt, characteristic, status);
                }

            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                L.d(TAG, ".onCharacteristicChanged: " + characteristic.getUuid());
                delegate.onCharacteristicChanged(gatt, characteristic);
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                //blueTooth 回调
                L.i(TAG, gatt.getDevice().getAddress() + " , onConnectionStateChange status = " + status + ", newState= " + newState);
                // A state change has arrived, so the watchdog is disarmed; clearing the flag first
                // makes a timeout already running return.
                mAwaitingConnectState.set(false);
                cancelConnectTimeout();
                // The delegate sees every state change, failures included, before this class
                // reacts.
                delegate.onConnectionStateChange(gatt, status, newState);
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    CertifiedUtil.logStep(TAG, "connect success");
                    L.i(TAG, "Discovering Services...");
                    // Only a successful connection continues, with discovery leading to
                    // onServicesDiscovered.
                    gatt.discoverServices();
                } else {
                    L.i(TAG, "newState==BluetoothProfile.STATE_CONN");
                    // Passing this same callback lets a retry reuse the wrapper and its captured
                    // device and caller.
                    connectDisconnect(gatt, status, device, this, matterConnectCallback);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                delegate.onServicesDiscovered(gatt, status);
                // The MTU of 247 is requested only after a successful discovery; a failed
                // discovery starts no next step here.
                if (gatt != null && status == BluetoothGatt.GATT_SUCCESS) {
                    L.i(TAG, "onServicesDiscovered Services Discovered");
                    mIsMtuRequesting = true;
                    gatt.requestMtu(247);
                }
            }
        };
    }


    /**
     * Opens the link, then registers this object as the BLE manager's BleCallback so
     * connection-close notifications come back here.
     */
    private void connectGattService(Context context, @NonNull BluetoothDevice device, BluetoothGattCallback gattCallback) {
        openGatt(context, device, gattCallback);
        // 设置 ChipBleManager 的 BleCallback
        ChipDeviceControllerManager controllerManager = ChipDeviceControllerManager.getInstance();
        controllerManager.initPlatform(context).getBLEManager().setBleCallback(this);
    }

    /**
     * Retries only for status 62 or 133 while attempts remain: status 133 with retryCount 0
     * becomes 1 and reconnects after one second, and a failure with retryCount already 3 reports
     * instead.
     */
    private void connectDisconnect(BluetoothGatt gatt, int status, @NonNull BluetoothDevice device, @Nullable BluetoothGattCallback gattCallback, @NonNull MatterConnectCallback matterConnectCallback) {
        // 仅在 status 为 62 或 133 且未超过重试次数时重试
        if (!(status == 62 || status == 133) || retryCount >= GATT_CONNECT_RETRY_MAX_COUNT) {
            if (mConnectSessionActive.get()) {
                L.w(TAG, "gatt connect failed, status=" + status + ", retryCount=" + retryCount + ", address=" + device.getAddress());
            }
            notifyConnectFailed(gatt, matterConnectCallback);
        } else {
            // The count is raised before posting, so a failure that arrives before the delayed
            // retry already sees the higher value.
            retryCount++;

            // The retry runs on the main looper, which satisfies checkRuntime in refreshGattCache
            // and openGatt.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    L.i(TAG, "refresh Gatt cache" + refreshGattCache(gatt));
                    L.i(TAG, "retry GattService connect,count:" + retryCount);
                    // 朝 connectGatt 前必须重新 armConnectTimeout 重试阶段不能借用上一次的旧 connectGatt 没有超时在等。
                    armConnectTimeout(device, matterConnectCallback);
                    connectGattService(ThingSmartSdk.getApplication(), device, gattCallback);
                }
            }, START_GATT_DELAY);
        }
        // Both branches close the current handle, so a retry always starts with no open gatt.
        closeGattSerice();
    }

    /**
     * Only STATE_ON counts; turning on and turning off count as disabled.
     */
    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = MatterBleScanner.INSTANCE.getBluetoothAdapter();
        return adapter.getState() == BluetoothAdapter.STATE_ON;
    }

    /**
     * The timer is started first, so even if setup throws below, the caller later gets
     * TIMEOUT_ERROR_CODE.
     */
    public void getBluetoothDevice(final int pairDiscriminator, boolean pairFlag, long timeoutMills, BleScanCallback callback) {
        try {
            startTimeoutTimer(timeoutMills);

            mBluetoothScanCallback = callback;

            MatterBleScanner matterBleScanner = MatterBleScanner.INSTANCE;
            matterBleScanner.setScanCallback(new MatterBleScanner.ScanCallback2() {

                @Override
                public void onScanResult(boolean isSuccess, ScanRecord scanRecord, BluetoothDevice device) {
                    if (!isSuccess) {
                        return;
                    }
                    if (scanRecord == null) {
                        L.d(TAG, "scanRecord is empty.");
                        return;
                    }
                    ScanRecord record = scanRecord;
                    byte[] serviceData = record.getServiceData(ParcelUuid.fromString(CHIP_UUID));
                    // Shorter data is skipped because the discriminator reads indices 1 and 2.
                    if (serviceData == null || serviceData.length < 3) {
                        return;
                    }

                    byte data0 = serviceData[0];
                    int discriminator = getDiscoverDiscriminator(serviceData);

                    // A result is accepted only when the first byte is 0 or 1 and
                    // ServiceInstanceUtils.matchesScan accepts the discriminator.
                    if (!(data0 == 0 || data0 == 1) || !ServiceInstanceUtils.matchesScan(discriminator, pairDiscriminator, pairFlag)) {
                        L.d(TAG, "Scan result not match.");
                        return;
                    }

                    L.i(TAG, "Scan success ");
                    // Scanning stops on the first match, and the timer is left running; when it
                    // fires, postScanFailed finds a null callback and reports nothing.
                    MatterBleScanner.INSTANCE.stopScan();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            BleScanCallback scanCallback = mBluetoothScanCallback;
                            if (scanCallback != null) {
                                mBluetoothScanCallback = null;
                                L.i(TAG, "scan success callback");
                                ScanLeBean result = new ScanLeBean();
                                result.device = device;
                                scanCallback.onScanSuccess(result);
                            }
                        }
                    });
                }

                @Override
                public void onScanFailed(int errorCode) {
                    L.d(TAG, "Scan failed " + errorCode);
                    postScanFailed(errorCode);
                }
            });

            // The pairing status is set before startScan, so results arriving immediately see
            // SCANNING.
            PairStatus.current = PairStatus.SCANNING;
            L.i(TAG, "[PAIR_MATTER_ ] current status is: " + PairStatus.SCANNING);

            // start scan
            matterBleScanner.startScan();
        } catch (Exception e) {
            // Exceptions are only logged; the caller hears back only through the timer.
            L.i(TAG, " bluetooth scan exception " + e.getMessage());
        }
    }

    /**
     * Posts to the main looper and delivers only if no result was delivered before, clearing the
     * callback so it fires once.
     */
    private void postScanFailed(final int errorCode) {
        mHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        BleScanCallback scanCallback = mBluetoothScanCallback;
                        if (scanCallback != null) {
                            mBluetoothScanCallback = null;
                            L.i(TAG, "scan failed callback");
                            scanCallback.onScanFailed(errorCode);
                        }
                    }
                }
        );
    }

    /**
     * A timeout of zero or less falls back to the 10 second default; the task runs on the timer's
     * own thread, stops the scan there and posts the failure to the main looper.
     */
    private void startTimeoutTimer(long timeoutMills) {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                MatterBleScanner.INSTANCE.stopScan();
                L.i(TAG, "scan timeout");
                postScanFailed(TIMEOUT_ERROR_CODE);
            }
        };
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        if (timeoutMills > 0) {
            mTimer.schedule(task, timeoutMills);
        } else {
            mTimer.schedule(task, DEFAULT_SCAN_TIMEOUT);
        }
    }


    /**
     * Only logs; nothing is released here.
     */
    @Override
    public void onCloseBleComplete(int connId) {
        L.d(TAG, "onCloseBleComplete");
    }

    /**
     * Stops scanning, retries and callbacks, then closes the link; clearing the session flag first
     * means no failure reaches a caller during teardown.
     */
    public void onDestroy() {
        L.i(TAG, "--onDestroy--");
        if (mTimer != null) {
            mTimer.cancel();
        }
        // 销毁期间不再允许朝 connect 尾部进行重试
        retryCount = GATT_CONNECT_RETRY_MAX_COUNT;
        // 销毁后禁止再向上层回调
        mConnectSessionActive.set(false);
        mAwaitingConnectState.set(false);
        mConnectTimeoutRunnable = null;
        // 先于 closeGattSerice 清除待执行的超时与重试任务
        mHandler.removeCallbacksAndMessages(null);

        MatterBleScanner.INSTANCE.stopScan();
        mBluetoothScanCallback = null;

        closeGattSerice();
    }

    /**
     * Must run on the main looper; any previous handle is closed without disconnect, and
     * autoConnect is false on every branch.
     */
    public void openGatt(Context context, BluetoothDevice remoteDevice, BluetoothGattCallback callback) {
        checkRuntime();
        L.v(TAG, format("openGatt for %s", remoteDevice.getAddress()));
        if (bleGatt != null) {
            L.e(TAG, format("Previous gatt not closed"));
            bleGatt.close();
            bleGatt = null;
        }
        CertifiedUtil.logStep(TAG, "start BLE connect");
        try{
            if (Build.VERSION.SDK_INT >= 26) {
                // On API 26 and later the link asks for the LE 1M or 2M PHY.
                bleGatt = remoteDevice.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK | BluetoothDevice.PHY_LE_2M_MASK);
            } else if (isMarshmallow()) {
                bleGatt = remoteDevice.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
            } else if (isHighLollipop()) {
                bleGatt = connectGattApi21(context, remoteDevice, false, callback);
            } else {
                bleGatt = remoteDevice.connectGatt(context, false, callback);
            }
        }catch (Exception e){
            // The exception is only printed, so bleGatt may stay null and the watchdog is then
            // what reports the failure.
            e.printStackTrace();
        }
    }

    /**
     * Looks up the four-argument connectGatt by reflection and falls back to the three-argument
     * form; returns null only when both throw.
     */
    private BluetoothGatt connectGattApi21(Context context, BluetoothDevice remoteDevice, boolean autoConnect, BluetoothGattCallback callback) {
        try {
            Method method = remoteDevice.getClass().getMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
            L.w(TAG, "gatt = device.connectGatt(autoConnect = " + autoConnect + ", TRANSPORT_LE) (hidden)");
            return (BluetoothGatt) method.invoke(remoteDevice, context, autoConnect, callback, BluetoothDevice.TRANSPORT_LE);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                return remoteDevice.connectGatt(context, false, callback);
            } catch (Exception e2) {
                e2.printStackTrace();
                return null;
            }
        }
    }


    /**
     * Calls BluetoothGatt's non-public refresh method by reflection on the main looper; returns
     * false for a null gatt or any Throwable.
     */
    public boolean refreshGattCache(BluetoothGatt bluetoothGatt) {
        checkRuntime();
        boolean result = false;
        try {
            if (bluetoothGatt != null) {
                Method localMethod = BluetoothGatt.class.getMethod("refresh");
                if (localMethod != null) {
                    localMethod.setAccessible(true);
                    result = ((Boolean) localMethod.invoke(bluetoothGatt));
                }
            }
        } catch (Throwable e) {
            L.i(TAG, e.getMessage());
        }
        L.v(TAG, String.format("refreshDeviceCache return %b", result));
        return result;
    }


    /**
     * Closes the handle without a disconnect and clears the field so later closeGattSerice calls
     * do nothing.
     */
    @Override
    public void onNotifyChipConnectionClosed(int connId) {
        BluetoothGatt gatt = this.bleGatt;
        if (gatt != null) {
            gatt.close();
            this.bleGatt = null;
        }
        L.d(TAG, "onNotifyChipConnectionClosed");
    }

}
