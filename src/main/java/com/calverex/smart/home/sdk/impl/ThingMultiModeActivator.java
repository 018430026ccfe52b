/*
 * Runs at most one pairing session at a time, and all of its state lives on a main-looper handler.
 * startActivator opens a session, arms the timeout and connects. After that, each GATT callback is
 * re-posted to the handler and queues the next step: MTU request, service discovery, enabling
 * result notifications, writing the credentials. The device's one-byte answer either ends the
 * session or closes BLE and starts the cloud poll. Every end path goes through succeed or fail,
 * which capture the listener and then call stop. stop clears bean, so any callback or answer left
 * from that session finds no match and is dropped.
 */
package com.calverex.smart.home.sdk.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.config.report.FrequentProductReporter;
import com.calverex.sdk.config.service.activator.MultiModeCheckPid;
import com.calverex.smart.interior.device.bean.DeviceRespBean;
import com.calverex.smart.sdk.api.IMultiModeActivator;
import com.calverex.smart.sdk.api.IMultiModeActivatorListener;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.bean.MultiModeActivatorBean;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * Pairs one device. Over BLE it hands the device the Wi-Fi credentials and the activator token
 * through the vendor service 0xFD50: the JSON {"ssid", "pwd", "token"} is written to 0xFD51, and the
 * device notifies on 0xFD52 one byte: 0 it takes them and joins the Wi-Fi, 1 the Wi-Fi refused the
 * password, 2 it found no such network. Then the cloud is asked every two seconds for the device
 * that came online with the token, until the bean's timeout. Product info is fetched before and the
 * product id checked and reported after.
 */
final class ThingMultiModeActivator implements IMultiModeActivator {
    /**
     * Failure codes passed to onFailure. ERROR_BLUETOOTH covers every link-level step from the
     * adapter check to the credential write.
     */
    static final int ERROR_BLUETOOTH = 2001;
    static final int ERROR_UNSUPPORTED = 2002;
    static final int ERROR_PASSWORD = 2003;
    static final int ERROR_NETWORK = 2004;
    static final int ERROR_TIMEOUT = 2005;

    private static final UUID SERVICE = UUID.fromString("0000fd50-0000-1000-8000-00805f9b34fb");
    private static final UUID CREDENTIALS = UUID.fromString("0000fd51-0000-1000-8000-00805f9b34fb");
    private static final UUID RESULT = UUID.fromString("0000fd52-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor; writing it enables
     * notifications on the result characteristic.
     */
    private static final UUID NOTIFICATIONS = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Cloud poll interval. The first poll also runs this long after the device answers 0.
     */
    private static final long POLL_MS = 2_000L;

    private final Context context;
    private final ThingDevicePlugin devices;
    /**
     * Every state change runs in tasks posted to this handler, so the fields below are read and
     * written on the main thread only.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while a session runs. stop clears it, and poll answers compare against it to
     * drop answers that belong to an older session.
     */
    private MultiModeActivatorBean bean;
    private IMultiModeActivatorListener listener;
    /**
     * The current link. Callbacks ignore any connection that is not this one, so events from a
     * closed link do nothing.
     */
    private BluetoothGatt gatt;
    /**
     * Wall-clock end of the session. retry uses it to skip a poll that would start too close to
     * the timeout.
     */
    private long deadline;

    ThingMultiModeActivator(Context context, ThingDevicePlugin devices) {
        this.context = context;
        this.devices = devices;
    }

    @Override
    public void startActivator(final MultiModeActivatorBean request, final IMultiModeActivatorListener result) {
        handler.post(() -> {
            // A new start first ends any running session without telling its listener, because
            // stop clears the listener before fail or succeed could reach it.
            stop();
            bean = request;
            listener = result;
            deadline = System.currentTimeMillis() + request.timeout;
            // deadline and the timeout runnable use the same span. For example, a timeout of
            // 120000 ms means fail(ERROR_TIMEOUT) runs 120 s later unless succeed or fail removes
            // it first.
            handler.postDelayed(timeout, request.timeout);
            // Product info is requested before any BLE work, whatever the Bluetooth outcome turns
            // out to be.
            MultiModeCheckPid.INSTANCE.getProductInfo(request);
            try {
                BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
                if (adapter == null || !adapter.isEnabled()) {
                    fail(ERROR_BLUETOOTH, "bluetooth off");
                    return;
                }
                BluetoothDevice device = adapter.getRemoteDevice(request.address);
                // autoConnect is false, so this is a single direct attempt; the flow continues in
                // callback.
                gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
                if (gatt == null) {
                    fail(ERROR_BLUETOOTH, "no connection");
                }
            } catch (RuntimeException exception) {
                fail(ERROR_BLUETOOTH, String.valueOf(exception.getMessage()));
            }
        });
    }

    @Override
    public void stopActivator(String uuid) {
        handler.post(() -> {
            // A null uuid stops whatever session is running; otherwise only a session for that
            // uuid is stopped. No listener is told.
            if (bean != null && (uuid == null || uuid.equals(bean.uuid))) {
                stop();
            }
        });
    }

    private final Runnable timeout = () -> fail(ERROR_TIMEOUT, "the device did not come online");

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // Captures the session, so an answer that arrives after a stop or a new start can be
            // recognised and dropped.
            final MultiModeActivatorBean asked = bean;
            if (asked == null) {
                return;
            }
            SdkBusiness.INSTANCE.request("activator.result", SdkBusiness.params("token", asked.token), JSONObject.class,
                    new SdkBusiness.Answer<JSONObject>((code, message) -> retry(asked)) {
                        @Override
                        void onAnswer(JSONObject answer) {
                            if (asked != bean) {
                                return;
                            }
                            List<DeviceRespBean> paired = answer.getJSONArray("devices").toJavaList(DeviceRespBean.class);
                            for (DeviceRespBean device : paired) {
                                // With no uuid in the request, the first device returned for the
                                // token is taken; otherwise only the device with the same uuid is
                                // taken.
                                if (asked.uuid == null || asked.uuid.equals(device.uuid)) {
                                    succeed(ThingHome.toDeviceBean(device, asked.homeId));
                                    return;
                                }
                            }
                            retry(asked);
                        }
                    });
        }
    };

    private void retry(MultiModeActivatorBean asked) {
        // Polls again only for the same session, and only if the next poll starts before the
        // deadline. For example, with 10000 ms left, now + 2000 < deadline, so a poll is queued.
        // With 1500 ms left, none is queued and the timeout runnable ends the session.
        if (asked == bean && System.currentTimeMillis() + POLL_MS < deadline) {
            handler.postDelayed(poll, POLL_MS);
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt connection, int status, int state) {
            // The callback may arrive on another thread, so it is re-posted to read gatt and bean
            // on the handler's thread.
            handler.post(() -> {
                if (connection != gatt) {
                    return;
                }
                // Once closeGatt has cleared gatt, the disconnect of that link fails the check
                // above, so it does not end the polling.
                if (status != BluetoothGatt.GATT_SUCCESS || state == BluetoothProfile.STATE_DISCONNECTED) {
                    fail(ERROR_BLUETOOTH, "disconnected");
                } else if (state == BluetoothProfile.STATE_CONNECTED && !connection.requestMtu(247)) {
                    fail(ERROR_BLUETOOTH, "mtu");
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt connection, int mtu, int status) {
            handler.post(() -> {
                // Discovery starts on any MTU answer, whatever its status or value.
                if (connection == gatt && !connection.discoverServices()) {
                    fail(ERROR_BLUETOOTH, "discovery");
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt connection, int status) {
            handler.post(() -> {
                if (connection != gatt) {
                    return;
                }
                BluetoothGattService service = connection.getService(SERVICE);
                BluetoothGattCharacteristic result = service == null ? null : service.getCharacteristic(RESULT);
                BluetoothGattDescriptor descriptor = result == null ? null : result.getDescriptor(NOTIFICATIONS);
                // The device must have both characteristics and the result's notification
                // descriptor; otherwise it is reported as unsupported rather than as a link
                // failure.
                if (descriptor == null || service.getCharacteristic(CREDENTIALS) == null) {
                    fail(ERROR_UNSUPPORTED, "no pairing service");
                    return;
                }
                // Notifications are switched on locally and on the device before the credentials
                // go out, so the one-byte answer is not missed. Completion of the descriptor write
                // drives the next step.
                if (!connection.setCharacteristicNotification(result, true)
                        || connection.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                        != BluetoothGatt.GATT_SUCCESS) {
                    fail(ERROR_BLUETOOTH, "notifications");
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt connection, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> {
                if (connection != gatt || bean == null) {
                    return;
                }
                // The credentials are written from the descriptor-write completion rather than
                // right after enabling notifications, which keeps GATT operations one at a time.
                JSONObject credentials = new JSONObject();
                credentials.put("ssid", bean.ssid);
                credentials.put("pwd", bean.pwd);
                credentials.put("token", bean.token);
                BluetoothGattCharacteristic write = connection.getService(SERVICE).getCharacteristic(CREDENTIALS);
                // A failed descriptor write is caught here too and ends the session as a write
                // failure.
                if (status != BluetoothGatt.GATT_SUCCESS || connection.writeCharacteristic(write,
                        credentials.toJSONString().getBytes(StandardCharsets.UTF_8),
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) != BluetoothGatt.GATT_SUCCESS) {
                    fail(ERROR_BLUETOOTH, "write");
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt connection, BluetoothGattCharacteristic characteristic,
                byte[] value) {
            // The bytes are copied before posting, so the posted task reads them as received
            // whatever happens to the array afterwards.
            final byte[] answer = value.clone();
            handler.post(() -> {
                // Only the first byte counts. A value other than 0, 1 or 2 is ignored as well,
                // which leaves the timeout to end the session.
                if (connection != gatt || !RESULT.equals(characteristic.getUuid()) || answer.length == 0) {
                    return;
                }
                if (answer[0] == 1) {
                    fail(ERROR_PASSWORD, "the Wi-Fi refused the password");
                } else if (answer[0] == 2) {
                    fail(ERROR_NETWORK, "no such Wi-Fi network");
                } else if (answer[0] == 0) {
                    // The credentials are handed over: BLE is done, the cloud tells the rest.
                    closeGatt();
                    // The timeout keeps running, and polls continue until a matching device
                    // appears or the deadline passes.
                    handler.postDelayed(poll, POLL_MS);
                }
            });
        }
    };

    private void succeed(DeviceBean device) {
        // The listener is captured before stop clears it, so the result still reaches this
        // session's listener.
        IMultiModeActivatorListener result = listener;
        stop();
        // The paired device is stored, its product id checked and the product reported, all before
        // the listener hears of it.
        devices.put(device);
        MultiModeCheckPid.INSTANCE.checkPid(device);
        FrequentProductReporter.getInstance().reportDeviceSafely(device, "multi_mode_activator");
        if (result != null) {
            result.onSuccess(device);
        }
    }

    private void fail(int code, String message) {
        IMultiModeActivatorListener result = listener;
        stop();
        if (result != null) {
            result.onFailure(code, message, null);
        }
    }

    /**
     * Cancels both pending runnables, closes the link and clears bean, so any poll answer still in
     * flight is dropped.
     */
    private void stop() {
        handler.removeCallbacks(timeout);
        handler.removeCallbacks(poll);
        closeGatt();
        bean = null;
        listener = null;
    }

    /**
     * gatt is cleared before disconnecting, so any callback raised by the disconnect fails the
     * connection != gatt check.
     */
    private void closeGatt() {
        BluetoothGatt connection = gatt;
        gatt = null;
        if (connection != null) {
            try {
                connection.disconnect();
                connection.close();
            } catch (RuntimeException ignored) {
                // Closing a link that already dropped changes nothing.
            }
        }
    }
}
