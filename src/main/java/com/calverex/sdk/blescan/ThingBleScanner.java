/*
 * Keeps one process-wide scanner whose list of active request slots is changed only through
 * onMain, so requests from any thread are queued onto the main thread. An add creates a numbered
 * slot, calls onScanStart, optionally arms a timeout and asks the arbiter for a low-latency scan.
 * Every way a request ends goes through end: it claims the slot once, delivers the matching
 * callback, and tells the arbiter to stop when the list becomes empty. The constructor connects
 * the arbiter to the driver, a main-handler scheduler, the boot clock, random jitter, health
 * events and config updates. It also registers a Bluetooth state receiver and activity lifecycle
 * callbacks.
 */
package com.calverex.sdk.blescan;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.calverex.sdk.blelib.search.reliability.ScanAppStateTracker;
import com.calverex.sdk.blelib.search.reliability.ScanHealthDispatcher;
import com.calverex.sdk.blescan.reliability.MainHandlerScanScheduler;
import com.calverex.sdk.blescan.reliability.ScanJitterSource;
import com.calverex.sdk.blescan.reliability.ScanReliabilityClock;
import com.calverex.sdk.blescan.reliability.ScanReliabilityConfig;
import com.calverex.sdk.blescan.reliability.ScanReliabilityConfigProvider;
import com.calverex.sdk.blescan.reliability.ScanRestartArbiter;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The SDK's BLE scanner. All requests share the process's one physical scan, which a
 * ScanRestartArbiter starts while any request is active and stops when none is; the arbiter hears
 * the attempt events, Bluetooth on/off, foreground changes, results and config changes. Each result
 * goes to every active request as a ScanLeBean; a request ends with onScanStop after its duration or
 * onScanCancel when removed, never while one of its results is being delivered.
 */
public final class ThingBleScanner implements IThingBleScanner {
    /**
     * Replaced by newInstance whenever it is called with a different application context.
     */
    private static ThingBleScanner instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Slots in the order they were added. Each slot pairs a generation number with its request,
     * and the slots are what end and onResult work on.
     */
    private final List<ScanRequestTerminalOwnership.Slot<ScanRequest>> active = new ArrayList<>();
    private final ThingBleScanDriver driver;
    private final ScanRestartArbiter arbiter;
    /**
     * Incremented before each new slot, so the first slot gets 1 and a request added again after
     * ending gets a fresh number.
     */
    private long generation;

    private ThingBleScanner(Context context) {
        this.context = context;
        driver = new ThingBleScanDriver(context, this);
        final Random random = new Random();
        arbiter = new ScanRestartArbiter(driver, new MainHandlerScanScheduler(handler),
                new ScanReliabilityClock() {
                    @Override
                    public long elapsedRealtime() {
                        return SystemClock.elapsedRealtime();
                    }
                },
                new ScanJitterSource() {
                    @Override
                    public double nextUnit() {
                        // Maps nextDouble's [0, 1) onto [-1, 1). For example, 0.25 becomes 0.5 - 1
                        // = -0.5.
                        return random.nextDouble() * 2d - 1d;
                    }
                },
                ScanReliabilityConfigProvider.get());
        ScanHealthDispatcher.getInstance().registerListener(arbiter);
        // The same call registers the listener and returns the current snapshot. That snapshot is
        // applied just below, so the arbiter starts from the present config and still hears later
        // changes.
        ScanReliabilityConfigProvider.Snapshot config = ScanReliabilityConfigProvider.registerListenerAndGetSnapshot(
                new ScanReliabilityConfigProvider.Listener() {
                    @Override
                    public void onScanReliabilityConfigChanged(ScanReliabilityConfig config, long revision) {
                        arbiter.updateConfig(config, revision);
                    }
                });
        arbiter.updateConfig(config.getConfig(), config.getRevision());
        BroadcastReceiver bluetoothState = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // ERROR is the default, so an intent without the extra matches neither branch. The
                // TURNING_ON and TURNING_OFF states are ignored as well.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) {
                    arbiter.onBluetoothStateChanged(true);
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    // The driver is told Bluetooth is off before the arbiter reacts to the same
                    // change.
                    driver.onBluetoothOff();
                    arbiter.onBluetoothStateChanged(false);
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // From API 33 the export flag is passed explicitly. Older platforms use the two-argument
        // overload.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(bluetoothState, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(bluetoothState, filter);
        }
        // Without an Application context no lifecycle callbacks are registered, so foreground
        // changes are never reported.
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(new ForegroundTracker());
        }
    }

    /** The application's scanner (one physical scan serves every caller). */
    public static synchronized IThingBleScanner newInstance(Context context) {
        Context application = context.getApplicationContext();
        // A new scanner is built only for the first call or when the application context differs.
        // Otherwise every caller shares the same physical scan.
        if (instance == null || instance.context != application) {
            instance = new ThingBleScanner(application);
        }
        return instance;
    }

    @Override
    public void addScanRequest(final ScanRequest request) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // Ignores a null request, a request without a response, and a request that is
                // already active. A duplicate add therefore gets no second onScanStart and no
                // second timeout.
                if (request == null || request.getResponse() == null
                        || ScanRequestTerminalOwnership.findActive(active, request) != null) {
                    return;
                }
                final ScanRequestTerminalOwnership.Slot<ScanRequest> slot =
                        new ScanRequestTerminalOwnership.Slot<>(++generation, request);
                active.add(slot);
                request.getResponse().onScanStart();
                // A duration of zero or less arms no timeout, so the request lasts until
                // removeScanRequest. The timeout runnable holds this exact slot and passes it to
                // end.
                if (request.getDuration() > 0L) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            end(slot, ScanRequestTerminalOwnership.Terminal.TIMEOUT_STOP);
                        }
                    }, request.getDuration());
                }
                // Called on every add, even when a scan is already running.
                arbiter.requestScan(ScanSettings.SCAN_MODE_LOW_LATENCY);
            }
        });
    }

    @Override
    public void removeScanRequest(final ScanRequest request) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // findActive yields null for a request that is not active, and end ignores null,
                // so removing an unknown or finished request does nothing.
                end(ScanRequestTerminalOwnership.findActive(active, request),
                        ScanRequestTerminalOwnership.Terminal.EXPLICIT_CANCEL);
            }
        });
    }

    /** A result of the physical scan, on the main thread: each active request gets its own bean. */
    void onResult(ScanResult result) {
        arbiter.onResultObserved();
        // Iterates over a copy because a callback may call removeScanRequest. On the main thread
        // onMain runs that inline and changes active during the loop.
        for (ScanRequestTerminalOwnership.Slot<ScanRequest> slot : new ArrayList<>(active)) {
            // Slots that beginExternal refuses get no bean for this result.
            if (!ScanRequestTerminalOwnership.beginExternal(slot)) {
                continue;
            }
            // Each request gets its own bean, so one listener changing fields cannot affect what
            // another sees.
            ScanLeBean bean = new ScanLeBean();
            bean.device = result.getDevice();
            bean.address = result.getDevice().getAddress();
            bean.rssi = result.getRssi();
            if (result.getScanRecord() != null) {
                bean.name = result.getScanRecord().getDeviceName();
                bean.scanRecord = result.getScanRecord().getBytes();
                bean.parseObject = result.getScanRecord();
            }
            // The finally block pairs every beginExternal with releaseExternal, even when
            // onDeviceFounded throws. Any delivery that releaseExternal returns is sent after the
            // callback.
            try {
                slot.getRequest().getResponse().onDeviceFounded(bean);
            } finally {
                deliver(ScanRequestTerminalOwnership.releaseExternal(slot));
            }
        }
    }

    private void end(ScanRequestTerminalOwnership.Slot<ScanRequest> slot,
            ScanRequestTerminalOwnership.Terminal terminal) {
        if (slot == null) {
            return;
        }
        // The terminal callback goes out before the arbiter is stopped.
        deliver(ScanRequestTerminalOwnership.claimOne(active, slot, terminal));
        // The physical scan is stopped only when the last request leaves.
        if (active.isEmpty()) {
            arbiter.stopAll();
        }
    }

    private static void deliver(ScanRequestTerminalOwnership.Delivery<ScanRequest> delivery) {
        if (delivery == null) {
            return;
        }
        LeScanResponse response = delivery.getRequest().getResponse();
        // A terminal whose usesStopCallback is true gets onScanStop; any other gets onScanCancel.
        if (delivery.getTerminal().usesStopCallback()) {
            response.onScanStop();
        } else {
            response.onScanCancel();
        }
    }

    private void onMain(Runnable runnable) {
        // On the main thread the work runs at once, so it takes effect before the call returns.
        // From other threads it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /** The app is in the foreground while one of its activities is started. */
    private final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
        /**
         * Number of started activities that have not yet stopped.
         */
        private int started;

        private void foreground(boolean value) {
            ScanAppStateTracker.getInstance().updateForeground(value);
            arbiter.onForegroundChanged(value);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Only the change from 0 to 1 reports foreground, so a second activity starting adds
            // no event.
            if (started++ == 0) {
                foreground(true);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The counter never goes below zero, for example when an activity that started before
            // registration stops. Only the change to 0 reports background.
            if (started > 0 && --started == 0) {
                foreground(false);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
