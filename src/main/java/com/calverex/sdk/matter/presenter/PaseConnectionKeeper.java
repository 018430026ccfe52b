/*
 * Keeps a PASE session with a device under commissioning alive by periodically reading its vendor
 * and product ids on the main thread. startKeeper schedules the first read after 10 s. Each read
 * completion, success or error, schedules the next one 7.5 s later. The handler stops itself on
 * the third message. stopKeeper clears the node id, drops pending messages and releases the
 * handler, and init builds a new one on the next start.
 */
package com.calverex.sdk.matter.presenter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calverex.sdk.matter.clusters.MatterClustersOperate;
import com.calverex.sdk.matterlib.ChipDeviceControllerManager;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.home.sdk.callback.IThingResultCallback;

public enum PaseConnectionKeeper {

    INSTANCE;           //Singleton implementation

    private final static String TAG = "thing_matter  PaseConnectionKeeper";
    /**
     * Only messages with this code trigger a read. Any other code leaves the pointer at 0, so that
     * message schedules nothing.
     */
    private final static int WHAT = 0x0d;

    private final static int READ_INTERVAL = 7500; //read every 7.5s
    private final static int READ_DELAY = 10000;

    /**
     * Set to null by stopKeeper. The read callbacks check it so that a read finishing after a stop
     * does not reschedule.
     */
    private Handler handler = null;
    private long nodeId = 0;
    private int count = 0;

    private volatile boolean isStart = false;

    PaseConnectionKeeper() {
        init();
    }

    private void init() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // count is reset here and on each startKeeper, so a restart begins a new count.
                    count++;
                    // Trace: message 1 gives count 1 and a read, message 2 gives count 2 and a
                    // read, and message 3 gives count 3 and a stop. So each start performs at most
                    // two reads.
                    if (count > 2) {
                        count = 0;
                        L.d(TAG, "Running times is more than 2, stop the handler");
                        stopKeeper();
                        return;
                    }
                    // The pointer stays 0 when the node id was cleared or the lookup threw. No
                    // read is sent then, so nothing is rescheduled and the loop ends.
                    long commissioneePointer = 0;
                    if (msg.what == WHAT) {
                        commissioneePointer = currentCommissioneePointer();
                    }
                    if (commissioneePointer != 0) {
                        L.d(TAG, "Read vid and pid, keep the PASE connection.");
                        MatterClustersOperate.readVidAndPid(
                                ChipDeviceControllerManager.getInstance().getFabricId(),
                                commissioneePointer,
                                new IThingResultCallback<Integer>() {
                                    @Override
                                    public void onSuccess(Integer integer) {
                                        if (handler != null) {
                                            handler.sendEmptyMessageDelayed(WHAT, READ_INTERVAL);
                                        }
                                    }

                                    @Override
                                    public void onError(String errorCode, String error) {
                                        if (handler != null) {
                                            handler.sendEmptyMessageDelayed(WHAT, READ_INTERVAL);
                                        }
                                    }
                                });
                    } else {
                        L.d(TAG, "the handler was stop or commissionee gone, do nothing.");
                    }
                }
            };
        }
    }

    /**
     * Returns 0 to mean there is no live commissionee, either because no node id is set or because
     * the controller's lookup throws.
     */
    private long currentCommissioneePointer() {
        if (nodeId == 0) {
            return 0;
        }
        try {
            return ChipDeviceControllerManager.getInstance().getCommissioningDevicePointer(nodeId);
        } catch (Throwable t) {
            L.d(TAG, "commissionee gone: " + t);
        }
        return 0;
    }

    /**
     * Synchronized with stopKeeper. init recreates the handler if a previous stop released it.
     */
    public synchronized void startKeeper(long nodeId) {
        isStart = true;
        init();
        L.d(TAG, "startKeeper() called, nodeId=" + nodeId);
        this.nodeId = nodeId;
        count = 0;
        if (handler != null) {
            handler.sendEmptyMessageDelayed(WHAT, READ_DELAY);
        }
    }

    public synchronized void stopKeeper() {
        // Cleared even when the keeper was never started, so any message still pending finds no
        // node and does nothing.
        nodeId = 0;
        if (isStart) {
            isStart = false;
            L.d(TAG, "stopKeeper() called.");
            if (handler != null) {
                handler.removeMessages(WHAT);
                // Releasing the handler also stops callbacks from in-flight reads from
                // rescheduling.
                handler = null;
            }
        } else {
            L.d(TAG, "stopKeeper not start, no need to stop.");
        }

    }
}
