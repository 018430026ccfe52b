/*
 * Keeps per-device caches of beacon-wifi advertisement data and of the flash data (key and uuid)
 * fetched for it, plus one shared rcs object. process validates an advertisement, stores it under
 * the lower-cased address, and queues it when its random differs from the cached one. A
 * main-looper handler drains the queue in batches of up to ten, and each batch's callback starts
 * the next until the queue is empty. A failed entry is requeued at the front once. The rcs object
 * is fetched once, and callers arriving while that request runs are answered when it finishes. A
 * wake beacon is sent at most once per address until the record is reset.
 */
package com.calverex.sdk.ble.core.bw;

import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.ble.core.prectrl.ThingBleBeaconPreCtrl;
import com.calverex.sdk.bluetooth.BeaconWifiBusiness;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.common.utils.SafeHandler;
import com.calverex.smart.android.device.utils.ThingBleUtil;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.bean.BWAdvData;
import com.calverex.smart.sdk.bean.BWAuthData;
import com.calverex.smart.sdk.bean.BWFlashData;
import com.calverex.smart.sdk.bean.BWFlashPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

public enum BWAdvProcessor {

    INSTANCE;

    private static final String TAG = "BW_Act_AdvProcessor";

    /**
     * 唤醒广播总时长
     */
    private static final long WAKE_BEACON_ADV_TIME = 5_000L;

    /**
     * Handler 的 message 类型
     */
    private static final int LAUNCH_WHAT = 0;

    /**
     * Latest valid advertisement per lower-cased device address; its random decides whether a new
     * flash request is queued.
     */
    private final Map<String, BWAdvData> bwAdvDataMap = new ConcurrentHashMap<>();

    /**
     * Flash data per lower-cased device address, written only by a successful batch response
     * carrying a non-empty key.
     */
    private final Map<String, BWFlashData> bwFlashDataMap = new ConcurrentHashMap<>();

    /**
     * Macs that have already had their one retry queued; see tryRetry.
     */
    private final Set<String> retryRecord = new HashSet<>();

    private final BlockingDeque<BWAdvData> waitAuthQueue = new LinkedBlockingDeque<>();

    private JSONObject rcs;

    private final BeaconWifiBusiness business = new BeaconWifiBusiness();

    /**
     * True while the batch drive is running, so tryLaunchRequestDrive posts a start message only
     * once per drive.
     */
    private final AtomicBoolean launchFlag = new AtomicBoolean(false);

    /**
     * Marks an rcs request in flight; callers arriving meanwhile wait in rcsCallbacks.
     */
    private boolean isRequestRCS = false;

    private final List<IThingDataCallback<JSONObject>> rcsCallbacks = new ArrayList<>();

    /**
     * Copies and clears under the lock so callbacks run outside it, and a callback added
     * afterwards waits for the next request.
     */
    private List<IThingDataCallback<JSONObject>> takeRcsCallbacks() {
        synchronized (rcsCallbacks) {
            final List<IThingDataCallback<JSONObject>> waiting = new ArrayList<>(rcsCallbacks);
            rcsCallbacks.clear();
            return waiting;
        }
    }

    /**
     * 记录已经发射过唤醒广播的设备地址。
     * key 为地址的小写（与 {@link ThingBleUtil#toLowMac(String)} 保持一致）。
     * <p>
     * 调用 {@link #resetWakeBeaconRecord()} 清空记录。
     */
    private final Set<String> wakedDeviceAddresses = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * 发射 wake beacon 广播。
     * 在调用 {@link #resetWakeBeaconRecord()} 之前，
     * 对每个 deviceAddress 只执行一次，后续重复调用直接跳过。
     */
    public void sendWakeBeacon(String deviceAddress) {
        // All empty addresses share one key, so only the first of them triggers a wake until the
        // record is reset.
        final String key = TextUtils.isEmpty(deviceAddress) ? "__anonymous__" : ThingBleUtil.toLowMac(deviceAddress);
        // Set.add returns false for a key already present, which is what makes the wake happen
        // once per address.
        if (!wakedDeviceAddresses.add(key)) {
            return;
        }
        L.i(TAG, "sendWakeBeacon, refresh adv window for new device: " + key + ", duration(ms) = " + WAKE_BEACON_ADV_TIME);
        // The same fixed target string is used for every device, not the device's own address.
        ThingBleBeaconPreCtrl.INSTANCE.wake("FFFFFFFFFFFF", WAKE_BEACON_ADV_TIME);
    }

    /**
     * 重置 wake beacon 记录
     */
    public void resetWakeBeaconRecord() {
        wakedDeviceAddresses.clear();
    }

    /**
     * 直接传入@{@link BWAdvData} 进行处理
     */
    public void process(BWAdvData data) {
        if (checkBWDataValid(data)) {
            putBWDataCache(data);
        }
    }

    /**
     * 取出对应设备地址的广播数据与 flash 数据
     */
    public BWFlashPackage getBWDataCache(String deviceAddress) {
        // Either part of the returned package may be null when nothing is cached for the address;
        // an empty address returns null.
        if (!TextUtils.isEmpty(deviceAddress)) {
            final BWFlashPackage bwfp = new BWFlashPackage();
            // Both maps are stored under lower-case keys, so the address is looked up lowered.
            bwfp.setBWAdvData(bwAdvDataMap.get(ThingBleUtil.toLowMac(deviceAddress)));
            bwfp.setBWFlashData(bwFlashDataMap.get(ThingBleUtil.toLowMac(deviceAddress)));
            return bwfp;
        }
        return null;
    }

    /**
     * 获取 rcs 数据，未缓存时发起请求
     */
    public void getRcs(IThingDataCallback<JSONObject> ret) {
        if (ret == null) {
            return;
        }
        // Any cached object is returned as is, even an empty one.
        if (rcs != null) {
            ret.onSuccess(rcs);
            return;
        }
        requestRCS(ret);
    }

    /**
     * 随机数，签名信息在Map中，说明已经请求过一次flashData
     */
    private boolean isContainBWAdvData(BWAdvData data) {
        if (data == null) {
            return false;
        }
        final String deviceAddress = ThingBleUtil.toLowMac(data.getAddress());
        final String random = data.getRandom();
        // A cached entry with the same random counts as already requested; a changed random means
        // new data and a new request.
        final BWAdvData cache = bwAdvDataMap.get(deviceAddress);
        if (cache == null) {
            return false;
        }
        // 随机数不同时，说明数据更新了，重新请求
        return TextUtils.equals(cache.getRandom(), random);
    }

    private void putBWDataCache(BWAdvData data) {
        if (!checkBWDataValid(data)) {
            return;
        }
        // 解析beacon广播的数据有效，触发rcs请求
        requestRCS(null);
        // Each valid advertisement also calls requestRCS(null), which returns at once if rcs is
        // cached or a request is running.
        final String deviceAddress = data.getAddress();
        final String mac = data.getMac();
        // Only new or changed data is queued; a repeat with the same random is ignored, so the
        // queue holds no duplicates of it.
        if (!isContainBWAdvData(data)) {
            bwAdvDataMap.put(ThingBleUtil.toLowMac(deviceAddress), data);
            // 发现了新的 bw 广播，清理旧的缓存数据
            removeBeaconFlashWifiData(data);
            // Stale flash data for the address has just been removed, so getBWDataCache returns no
            // key until the new response arrives.
            L.i(TAG, "put beacon wifi adv request task into queue:" + deviceAddress + ", mac:" + mac);
            waitAuthQueue.add(data);
            tryLaunchRequestDrive();
        }
    }

    private void removeBeaconFlashWifiData(BWAdvData data) {
        if (data == null) {
            return;
        }
        final String mac = data.getMac();
        final BWFlashData remove = bwFlashDataMap.remove(ThingBleUtil.toLowMac(data.getAddress()));
        if (remove != null) {
            L.d(TAG, "removeBeaconFlashWifiData:"+mac);
        }
    }

    /**
     * Only mac, random and sign must be non-empty; the address is not checked.
     */
    private static boolean checkBWDataValid(BWAdvData data) {
        if (data == null) {
            return false;
        }
        final String mac = data.getMac();
        final String random = data.getRandom();
        final String sign = data.getSign();
        return !(TextUtils.isEmpty(mac)
                || TextUtils.isEmpty(random)
                || TextUtils.isEmpty(sign));
    }

    private void tryLaunchRequestDrive() {
        if (launchFlag.compareAndSet(false, true)) {
            // Drops any pending start message so only one drain message is queued.
            safeHandler.removeMessages(LAUNCH_WHAT);
            safeHandler.sendEmptyMessage(LAUNCH_WHAT);
        }
    }

    /**
     * 试图触发重试任务：每个 mac 最多重试一次。
     * 首次失败时记录 mac 并放回队首；再次失败时清除记录，不再重试。
     * @param data bw广播数据
     */
    private void tryRetry(BWAdvData data) {
        if (data == null) {
            return;
        }
        final String mac = data.getMac();
        if (TextUtils.isEmpty(mac)) {
            return;
        }
        // Each mac gets one retry per failure cycle: the first failure records it and puts the
        // data back at the head, the second clears the record and drops it, so a third failure
        // would again be retried.
        if (!retryRecord.contains(mac)) {
            retryRecord.add(mac);
            waitAuthQueue.addFirst(data);
        } else {
            retryRecord.remove(mac);
        }
    }

    /**
     * 主线程 Handler，驱动批量请求
     */
    private final SafeHandler safeHandler = new SafeHandler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main looper, so each batch starts on the main thread.
            if (msg.what == LAUNCH_WHAT) {
                requestFlashDataBatch();
            }
            super.handleMessage(msg);
        }
    };

    private void requestFlashDataBatch() {
        if (!launchFlag.get()) {
            // With the drive flag down, the call posts itself again 1 ms later and returns,
            // repeating until the flag is raised.
            safeHandler.sendEmptyMessageDelayed(LAUNCH_WHAT, 1);
            return;
        }
        if (waitAuthQueue.isEmpty()) {
            L.d(TAG, "requestFlashDataBatch , waitAuthQueue is empty, shut down the launch driver");
            launchFlag.set(false);
            // After lowering the flag the queue is checked again: an item added between the first
            // check and the reset finds the flag still raised and posts nothing, so this call
            // reclaims the flag and carries on rather than leaving the item waiting.
            if (waitAuthQueue.isEmpty() || !launchFlag.compareAndSet(false, true)) {
                return;
            }
        }
        final List<BWAdvData> pending = new ArrayList<>();
        // At most ten entries go into one request; the rest stay queued for the next round started
        // from the callback.
        for (int i = 0; i < 10; ++i) {
            BWAdvData poll = waitAuthQueue.poll();
            if (poll == null) {
                break;
            }
            pending.add(poll);
        }
        if (!pending.isEmpty()) {
            L.d(TAG, "requestFlashDataBatch real request");
            // Both callbacks end by calling requestFlashDataBatch, which chains the batches until
            // the queue is empty.
            business.requestFlashData(transferAuthDataList(pending), new Business.ResultListener<String>() {
                @Override
                public void onFailure(BusinessResponse response, String result, String errorResponse) {
                    L.e(TAG, "requestFlashDataBatch onFailure , error:"+response.errorCode+",msg:"+response.errorMsg);
                    for (int i = 0; i < pending.size(); i++) {
                        final BWAdvData advData = pending.get(i);
                        if (advData == null) {
                            continue;
                        }
                        tryRetry(advData);
                    }
                    // Retried entries are at the head of the queue, so the next batch picks them
                    // up first.
                    requestFlashDataBatch();
                }

                @Override
                public void onSuccess(BusinessResponse response, String result, String errorResponse) {
                    try {
                        final JSONObject jsonObject = JSONObject.parseObject(result);
                        if (jsonObject != null) {
                            for (int i = 0; i < pending.size(); i++) {
                                final BWAdvData advData = pending.get(i);
                                if (advData == null) {
                                    continue;
                                }
                                final String mac = advData.getMac();
                                final String deviceAddress = advData.getAddress();
                                // The response object is keyed by mac, while results are stored
                                // under the device address.
                                final JSONObject item = jsonObject.getJSONObject(mac);
                                if (item == null) {
                                    tryRetry(advData);
                                    continue;
                                }
                                final String key = item.getString("key");
                                final String uuid = item.getString("uuid");
                                // An entry without a key is treated like a missing entry and goes
                                // through the retry rule.
                                if (!TextUtils.isEmpty(key)) {
                                    final BWFlashData bwFlashData = new BWFlashData();
                                    bwFlashData.setMac(mac);
                                    bwFlashData.setUuid(uuid);
                                    bwFlashData.setKey(key);
                                    L.i(TAG, "requestFlashDataBatch onSuccess, put bwFlashData into map, mac:"+mac+", address:"+deviceAddress+", uuid:"+uuid);
                                    // Stored under the lower-cased address so getBWDataCache finds
                                    // it by device address.
                                    bwFlashDataMap.put(ThingBleUtil.toLowMac(deviceAddress), bwFlashData);
                                } else {
                                    tryRetry(advData);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        for (BWAdvData advData : pending) {
                            if (advData != null && !bwFlashDataMap.containsKey(ThingBleUtil.toLowMac(advData.getAddress()))) {
                                // remove(key, value) drops only the same object that was sent, so
                                // a cache entry replaced meanwhile by newer data stays; once
                                // dropped, the same advertisement no longer matches and will be
                                // queued again if it arrives.
                                bwAdvDataMap.remove(ThingBleUtil.toLowMac(advData.getAddress()), advData);
                            }
                        }
                    } finally {
                        // Runs after success or parse failure alike, so a bad response does not
                        // stop the drive.
                        requestFlashDataBatch();
                    }
                }
            });
        }
    }

    /**
     * Copies random, sign and mac for each non-null entry; null or empty input gives an empty
     * list.
     */
    private static List<BWAuthData> transferAuthDataList(List<BWAdvData> data) {
        if (data != null && !data.isEmpty()) {
            final List<BWAuthData> ret = new ArrayList<>();
            for (int i = 0; i < data.size(); i++) {
                BWAdvData tmp = data.get(i);
                if (tmp == null) {
                    continue;
                }
                final BWAuthData bwAuthData = new BWAuthData();
                bwAuthData.setRandom(tmp.getRandom());
                bwAuthData.setSign(tmp.getSign());
                bwAuthData.setMac(tmp.getMac());
                ret.add(bwAuthData);
            }
            return ret;
        }
        return new ArrayList<>();
    }

    private void requestRCS(IThingDataCallback<JSONObject> ret) {
        // Only one request runs at a time. A callback passed in while one is in flight is answered
        // when that request completes.
        if (isRequestRCS) {
            if (ret != null) {
                synchronized (rcsCallbacks) {
                    rcsCallbacks.add(ret);
                }
            }
            return;
        }
        // An empty cached object does not count as cached here, so a new request is made.
        if (rcs != null && rcs.size() != 0) {
            if (ret != null) {
                ret.onSuccess(rcs);
            }
            return;
        }
        L.i(TAG, "start request rcs");
        // Set before the async call so callers arriving before the response queue up instead of
        // starting a second request.
        isRequestRCS = true;
        business.requestRcs(new Business.ResultListener<String>() {
            @Override
            public void onFailure(BusinessResponse response, String result, String errorResponse) {
                // The flag is cleared before callbacks run, so a callback may start a new request.
                isRequestRCS = false;
                final List<IThingDataCallback<JSONObject>> waiting = takeRcsCallbacks();
                if (ret != null) {
                    L.e(TAG, "request rcs failed");
                    ret.onError("-1", "request rcs failed");
                }
                for (IThingDataCallback<JSONObject> cb : waiting) {
                    cb.onError("-1", "request rcs failed");
                }
            }

            @Override
            public void onSuccess(BusinessResponse response, String result, String errorResponse) {
                isRequestRCS = false;
                final List<IThingDataCallback<JSONObject>> waiting = takeRcsCallbacks();
                try {
                    L.i(TAG, "rcs request success");
                    // The parsed result is cached for later getRcs calls; a parse exception
                    // reports "-2" to every waiting caller, while a network failure reports "-1".
                    rcs = JSONObject.parseObject(result);
                    if (ret != null) {
                        ret.onSuccess(rcs);
                    }
                    for (IThingDataCallback<JSONObject> cb : waiting) {
                        cb.onSuccess(rcs);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    L.e(TAG, "request rcs exception");
                    if (ret != null) {
                        ret.onError("-2", "request rcs exception!");
                    }
                    for (IThingDataCallback<JSONObject> cb : waiting) {
                        cb.onError("-2", "request rcs exception!");
                    }
                }

            }
        });
    }

}
