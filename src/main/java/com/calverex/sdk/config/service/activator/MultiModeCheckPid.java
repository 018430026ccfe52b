/*
 * Keeps product info fetched during multi-mode activation and later logs whether it matches the
 * product id of the activated device. getProductInfo requests product info for an activator bean
 * unless a package is already cached under its uuid, mac or address. On success it stores the bean
 * together with the response under each of those keys. checkPid finds the package for a DeviceBean
 * by uuid, then by converted mac, and checkPidStat emits an analytics event comparing the two ids.
 * Both public entry points do nothing once the wall clock passes a fixed cutoff.
 */
package com.calverex.sdk.config.service.activator;

import android.text.TextUtils;

import com.calverex.sdk.core.PluginManager;
import com.calverex.sdk.hardware.ConfigProductInfoBusiness;
import com.calverex.smart.android.ble.api.ScanDeviceBean;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.device.utils.ThingBleUtil;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;
import com.calverex.smart.home.sdk.bean.ConfigProductInfoBean;
import com.calverex.smart.interior.api.IThingDevicePlugin;
import com.calverex.smart.interior.log.IThingLogPlugin;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.bean.MultiModeActivatorBean;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum MultiModeCheckPid {
    INSTANCE;

    private static final String TAG = "Act_MultiModeCheckPid";
    /**
     * 配网请求,用于拉取 productId 对应的产品信息
     */
    private final ConfigProductInfoBusiness configBusiness = new ConfigProductInfoBusiness();
    /**
     * 缓存多模配网的产品
     */
    private final Map<String, MultiModeActivatorPackage> macProductInfo = new ConcurrentHashMap<>();

    /**
     * Resolved once when the enum is initialized. If it is null, checkPidStat still computes the
     * comparison but emits neither the event nor its detailed log.
     */
    private final IThingLogPlugin mIThingLogPlugin = PluginManager.service(IThingLogPlugin.class);

    /**
     * Looks up by uuid first and falls back to the converted mac only when the uuid is empty or
     * not cached. The mac goes through the same ThingBleUtil.convertMac used when storing, so both
     * sides build the key in the same form.
     */
    private MultiModeActivatorPackage getMultiModeActivatorPackageByDeviceBean(DeviceBean deviceBean) {
        if (deviceBean == null) {
            return null;
        }
        if (macProductInfo.isEmpty()) {
            return null;
        }
        String uuid = deviceBean.getUuid();
        if (!TextUtils.isEmpty(uuid)) {
            MultiModeActivatorPackage multiModeActivatorPackage = macProductInfo.get(uuid);
            if (multiModeActivatorPackage != null) {
                return multiModeActivatorPackage;
            }
        }
        String mac = deviceBean.getMac();
        if (!TextUtils.isEmpty(mac)) {
            String convertMac = ThingBleUtil.convertMac(mac);
            if (!TextUtils.isEmpty(convertMac)) {
                return macProductInfo.get(convertMac);
            }
        }
        return null;
    }

    /**
     * Prefers the bean's own uuid; otherwise reads the device from the device data cache by devId.
     * Returns null when the plugin or the device is missing.
     */
    private String getUuid(MultiModeActivatorBean bean) {
        if (!TextUtils.isEmpty(bean.uuid)) {
            return bean.uuid;
        }
        IThingDevicePlugin devicePlugin = PluginManager.service(IThingDevicePlugin.class);
        if (devicePlugin == null) {
            return null;
        }
        DeviceBean dev = devicePlugin.newThingDeviceDataCacheManager().getDev(bean.devId);
        return dev == null ? null : dev.getUuid();
    }

    /**
     * Cache lookup that treats a null key as a miss.
     */
    private MultiModeActivatorPackage getCachedPackage(String key) {
        return key == null ? null : macProductInfo.get(key);
    }


    /**
     * Compares System.currentTimeMillis against a fixed epoch-millisecond cutoff and returns true
     * at or before it. After the cutoff, checkPid and getProductInfo return immediately, so
     * changing the device clock changes this behavior.
     */
    private boolean isNeedRequest() {
        long currentTimeMillis = System.currentTimeMillis();
        boolean isTimeRequest = currentTimeMillis <= 1714492800000L;//2024年5月1日0点0分
        L.i(TAG, "isNeedRequest,currentTimeMillis:" + currentTimeMillis);
        return isTimeRequest;
    }

    private void putMultiModeActivatorPackage(MultiModeActivatorPackage multiModeActivatorPackage) {
        if (multiModeActivatorPackage == null) {
            L.e(TAG, "putMultiModeActivatorPackage error, multiModeActivatorPackage is null. ");
            return;
        }
        /*
         * MultiModeActivatorBean为null时不缓存到列表
         */
        MultiModeActivatorBean multiModeActivatorBean = multiModeActivatorPackage.activatorBean;
        // Packages without an activator bean are dropped because every cache key comes from that
        // bean.
        if (multiModeActivatorBean == null) {
            L.e(TAG, "putMultiModeActivatorPackage error, multiModeActivatorBean is null. ");
            return;
        }
        if (!TextUtils.isEmpty(multiModeActivatorBean.mac)) {
            String convertMac = ThingBleUtil.convertMac(multiModeActivatorBean.mac);
            L.i(TAG, "putMultiModeActivatorPackage mac:" + convertMac);
            macProductInfo.put(convertMac, multiModeActivatorPackage);
        }
        // Mac and address can both be set; if they convert to the same key, the second put
        // overwrites it with the same package.
        if (!TextUtils.isEmpty(multiModeActivatorBean.address)) {
            String convertMac = ThingBleUtil.convertMac(multiModeActivatorBean.address);
            L.i(TAG, "putMultiModeActivatorPackage address:" + convertMac);
            macProductInfo.put(convertMac, multiModeActivatorPackage);
        }
        // getUuid runs twice here, so a uuid taken from the device cache is read twice. Unlike mac
        // and address, the uuid is used as a key without conversion.
        if (!TextUtils.isEmpty(getUuid(multiModeActivatorBean))) {
            String uuid = getUuid(multiModeActivatorBean);
            L.i(TAG, "putMultiModeActivatorPackage uuid:" + uuid);
            macProductInfo.put(uuid, multiModeActivatorPackage);
        }
    }

    /**
     * Removes colons and lowercases, so "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff". A null input
     * throws, which getMacAddress avoids by checking for empty first.
     */
    public static String toLowMacAddress(String macAddress) {
        return macAddress.replace(":", "").toLowerCase();
    }

    public void checkPid(DeviceBean deviceBean) {
        // The cutoff is checked before the null check, so after the cutoff even a null device logs
        // the expiry error.
        if (isNeedRequest() == false) {
            L.e(TAG, "The statute of limitations has expired！");
            return;
        }
        if (deviceBean == null) {
            return;
        }
        MultiModeActivatorPackage multiModeActivatorPackage = getMultiModeActivatorPackageByDeviceBean(deviceBean);
        checkPidStat(deviceBean,multiModeActivatorPackage);
    }
    public void getProductInfo(MultiModeActivatorBean multiModeActivatorBean) {
        if ((multiModeActivatorBean == null) || (isNeedRequest() == false)) {
            return;
        }
        /**
         * 不为null,表示已经缓存了,不需要在请求.
         */
        if (null == getCachedPackage(getUuid(multiModeActivatorBean))
                && null == getCachedPackage(ThingBleUtil.convertMac(multiModeActivatorBean.mac))
                && null == getCachedPackage(ThingBleUtil.convertMac(multiModeActivatorBean.address))) {
            // The request carries the bean's productId, its uuid, and a lowercase colon-free mac
            // that prefers address over mac. The cache is filled only in onSuccess, so a second
            // call made before the response arrives sends another request.
            configBusiness.getConfigProductInfo(multiModeActivatorBean.productId, getUuid(multiModeActivatorBean),
                    getMacAddress(multiModeActivatorBean), new Business.ResultListener<ConfigProductInfoBean>() {
                        @Override
                        public void onFailure(BusinessResponse bizResponse, ConfigProductInfoBean result, String errorMessage) {
                            /**
                             * 请求失败时只记录日志,不做其他处理
                             */
                            L.i(TAG, "getProductInfo onFailure");
                        }

                        @Override
                        public void onSuccess(BusinessResponse bizResponse, ConfigProductInfoBean result, String errorMessage) {

                            // The response is cached even if result is null. checkPidStat then
                            // logs that productInfo is null and leaves prePid empty, which makes
                            // isPidEquals false.
                            MultiModeActivatorPackage multiModeActivatorPackage =
                                    new MultiModeActivatorPackage(multiModeActivatorBean, result);
                            L.i(TAG, "getProductInfo onSuccess");
                            putMultiModeActivatorPackage(multiModeActivatorPackage);
                        }
                    });
        }
    }

    /**
     * Address wins over mac: with address "AA:BB:CC:DD:EE:FF" and any mac, the result is
     * "aabbccddeeff". Returns an empty string when neither is set.
     */
    private String getMacAddress(MultiModeActivatorBean multiModeActivatorBean) {
        if (multiModeActivatorBean == null) {
            return "";
        }
        if (!TextUtils.isEmpty(multiModeActivatorBean.address)) {
            return toLowMacAddress(multiModeActivatorBean.address);
        }
        if (!TextUtils.isEmpty(multiModeActivatorBean.mac)) {
            return toLowMacAddress(multiModeActivatorBean.mac);
        }
        return "";
    }

    private void checkPidStat(DeviceBean deviceBean, MultiModeActivatorPackage multiModeActivatorPackage) {
        // Each field starts as an empty string and is overwritten only when its source object is
        // present.
        String devId = "";
        String mac = "";
        String configPid = "";
        String scanProductId = "";
        String configName = "";
        String preName = "";
        String uuid = "";
        String prePid = "";
        if (deviceBean != null) {
            devId = deviceBean.devId;
            mac = deviceBean.getMac();
            configPid = deviceBean.getProductId();
            configName = deviceBean.getName();
            uuid = deviceBean.getUuid();
            L.i(TAG, "checkPidStat, deviceBean is not null, devId:" + devId
                    + ", mac:" + mac + ", configPid:" + configPid + ",configName:" + configName + ", uuid:" + uuid);

        } else {
            L.e(TAG, "checkPidStat, deviceBean is null");
        }
        if (multiModeActivatorPackage != null) {
            L.i(TAG, "checkPidStat, multiModeActivatorPackage is not null");
            ConfigProductInfoBean configProductInfoBean = multiModeActivatorPackage.productInfo;
            if (configProductInfoBean != null) {
                prePid = configProductInfoBean.getProductId();
                preName = configProductInfoBean.getName();
                L.i(TAG, "checkPidStat, configProductInfoBean is not null, prePid:" + prePid + ", preName:" + preName);
            } else {
                L.e(TAG, "checkPidStat, configProductInfoBean is null");
            }
            MultiModeActivatorBean multiModeActivatorBean = multiModeActivatorPackage.activatorBean;
            if (multiModeActivatorBean != null) {
                // The scanned device's product id is preferred; the activator bean's productId is
                // the fallback when there is no scan bean or its id is empty.
                ScanDeviceBean scanDeviceBean = multiModeActivatorBean.getScanDeviceBean();
                if (scanDeviceBean != null) {
                    scanProductId = scanDeviceBean.getProductId();
                }
                if (TextUtils.isEmpty(scanProductId)) {
                    scanProductId = multiModeActivatorBean.productId;
                }
                L.i(TAG, "checkPidStat, multiModeActivatorBean is not null, scanProductId:" + scanProductId);
            } else {
                L.e(TAG, "checkPidStat, multiModeActivatorBean is null");
            }
        }
        // True only when both ids are non-empty and equal. For example, prePid "p1" with configPid
        // "" gives false, as does a missing package.
        boolean isEquals = !TextUtils.isEmpty(prePid) && !TextUtils.isEmpty(configPid) && TextUtils.equals(prePid, configPid);
        if (mIThingLogPlugin != null) {
            Map<String, Object> event = new HashMap<>();
            event.put("devId", devId);
            event.put("mac", mac);
            event.put("scanProductId", scanProductId);
            event.put("uuid", uuid);
            event.put("prePid", prePid);
            event.put("preName", preName);
            event.put("configPid", configPid);
            event.put("configName", configName);
            event.put("isPidEquals", isEquals);
            mIThingLogPlugin.event("thing_0a7pprozbmvlor3tcgyhtj7bm07tkklm", event);
            L.i(TAG, "checkPidStat, " +
                    "\ndevId:" + devId + ", \nmac:" + mac + ", \nconfigPid:" + configPid +
                    ",\nconfigName:" + configName + ",\nisPidEquals:" + isEquals +
                    ",\nscanProductId:" + scanProductId + ",\nuuid:" + uuid +
                    ",\nprePid:" + prePid + ",\npreName :" + preName);
        }
    }

    /**
     * Pairs the activator bean that triggered the request with the product info the request
     * returned; the constructor stores both as given, including null.
     */
    public static class MultiModeActivatorPackage {
        public final MultiModeActivatorBean activatorBean;
        public final ConfigProductInfoBean productInfo;

        public MultiModeActivatorPackage(MultiModeActivatorBean activatorBean, ConfigProductInfoBean productInfo) {
            this.activatorBean = activatorBean;
            this.productInfo = productInfo;
        }
    }
}
