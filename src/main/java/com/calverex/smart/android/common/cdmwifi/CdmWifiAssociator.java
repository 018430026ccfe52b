/*
 * Pairs Wi-Fi devices through Android's CompanionDeviceManager and then lists, checks and removes
 * the app's associations. requestAssociation checks permissions, the Wi-Fi state and whether the
 * service is available, turns the request into a WifiDeviceFilter and an AssociationRequest, and
 * then takes either the API 33+ executor path or the older Activity-based path. Every result,
 * including errors caught before the system is called, reaches the callback through a Handler on
 * the main looper. The query and removal methods each check permissions first, choose between
 * id-based (API 33+) and address-based system calls, and catch exceptions so that they return an
 * empty list, false or -1 instead. The application context is used for services and checks, and a
 * weak reference to the original context lets older versions find an Activity.
 */
package com.calverex.smart.android.common.cdmwifi;

import android.app.Activity;
import android.companion.AssociationInfo;
import android.companion.AssociationRequest;
import android.companion.CompanionDeviceManager;
import android.companion.WifiDeviceFilter;
import android.content.Context;
import android.content.IntentSender;
import android.net.MacAddress;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.calverex.smart.android.common.cdmwifi.callback.ICdmAssociationCallback;
import com.calverex.smart.android.common.cdmwifi.model.CdmWifiDevice;
import com.calverex.smart.android.common.cdmwifi.model.CdmWifiError;
import com.calverex.smart.android.common.cdmwifi.request.CdmWifiAssociationRequest;
import com.calverex.smart.android.common.utils.L;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * WiFi CDM 配对执行器
 * <p>
 * 通过 Companion Device Manager 使用 WifiDeviceFilter 配对 WiFi 设备。
 * <p>
 * 支持的过滤条件：
 * <ul>
 *   <li>SSID 正则表达式</li>
 *   <li>BSSID MAC 地址（精确匹配，Android 11+）</li>
 *   <li>单设备模式</li>
 * </ul>
 * <p>
 * <b>注意事项：</b>
 * <ul>
 *   <li>配对前会检查权限及 WiFi 是否已开启，不满足时直接回调失败。</li>
 * </ul>
 */
public class CdmWifiAssociator {

    private static final String TAG = "CdmWifiAssociator";

    /**
     * The application context, so the associator can outlive the Activity it was created with
     * without keeping it alive; it is used for permission checks and the system service.
     */
    private final Context context;
    /**
     * Read only by resolveActivity, to find an Activity on versions below API 33; it returns null
     * once the original context has been garbage collected.
     */
    private final WeakReference<Context> originalContextRef;
    /**
     * Can be null; requestAssociation checks for that, while the query and removal methods call it
     * inside try blocks, so a null service ends as an empty list, false or -1.
     */
    private final CompanionDeviceManager companionDeviceManager;
    /**
     * Every callback to the caller is posted through this main-looper Handler.
     */
    private final Handler mainHandler;

    /**
     * 创建配对执行器
     *
     * @param context 上下文
     */
    public CdmWifiAssociator(Context context) {
        // A null context throws here, because getApplicationContext is called on it straight away.
        this.context = context.getApplicationContext();
        this.originalContextRef = new WeakReference<>(context);
        this.companionDeviceManager = (CompanionDeviceManager)
                this.context.getSystemService(Context.COMPANION_DEVICE_SERVICE);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 请求配对（不传 Activity）
     * <p>
     * <b>注意：</b>Android 13 (API 33) 以下需要 Activity；此时仅当构造时传入的 Context
     * 是 Activity 才能配对，否则回调失败。可使用
     * {@link #requestAssociation(Activity, CdmWifiAssociationRequest, ICdmAssociationCallback)}
     * 传入 Activity。
     *
     * @param request  WiFi CDM 配对请求
     * @param callback 配对结果回调
     */
    public void requestAssociation(CdmWifiAssociationRequest request,
                                   ICdmAssociationCallback callback) {
        // With no Activity passed, versions below API 33 can only use the constructor's context,
        // and only if that context was an Activity.
        requestAssociation(null, request, callback);
    }

    /**
     * 请求配对（可传入 Activity）
     * <p>
     * Android 13 (API 33) 以下需要 Activity 才能发起配对。
     *
     * @param activity 用于配对的 Activity，可为 {@code null}；API 33 以下为 null 且构造 Context 不是 Activity 时回调失败
     * @param request  WiFi CDM 配对请求
     * @param callback 配对结果回调
     */
    public void requestAssociation(Activity activity,
                                   CdmWifiAssociationRequest request,
                                   ICdmAssociationCallback callback) {
        // The checks run in order (permission, Wi-Fi, service), and the first one that fails
        // reports its own error code and stops; nothing is thrown to the caller.
        if (!CdmWifiPermissionHelper.hasAllPermissions(context)) {
            notifyFailure(callback, CdmWifiError.PERMISSION_DENIED, "Permission denied");
            return;
        }

        if (!CdmWifiPermissionHelper.isWifiEnabled(context)) {
            notifyFailure(callback, CdmWifiError.WIFI_DISABLED, "Please enable WiFi");
            return;
        }

        if (companionDeviceManager == null) {
            notifyFailure(callback, CdmWifiError.UNSUPPORTED_VERSION,
                    "CompanionDeviceManager not available");
            return;
        }

        // Errors thrown while building the filter or starting the association are all turned into
        // callback failures. PatternSyntaxException must be caught before IllegalArgumentException
        // because it is a subclass of it, and IllegalStateException comes from
        // executeAssociationLegacy when no Activity is found.
        try {
            WifiDeviceFilter wifiFilter = buildWifiFilter(request);

            // The request carries only the one Wi-Fi filter; the single-device flag is copied from
            // the caller's request.
            AssociationRequest associationRequest = new AssociationRequest.Builder()
                    .addDeviceFilter(wifiFilter)
                    .setSingleDevice(request.isSingleDevice())
                    .build();

            L.i(TAG, "Requesting WiFi CDM association: " + request);
            executeAssociation(associationRequest, callback, activity);

        } catch (PatternSyntaxException e) {
            L.e(TAG, "Invalid SSID prefix format", e);
            notifyFailure(callback, CdmWifiError.INVALID_PARAMETER,
                    "Invalid SSID prefix: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            L.e(TAG, "Invalid parameter", e);
            notifyFailure(callback, CdmWifiError.INVALID_PARAMETER,
                    "Invalid parameter: " + e.getMessage());
        } catch (IllegalStateException e) {
            L.e(TAG, "Association requires Activity context", e);
            notifyFailure(callback, CdmWifiError.ASSOCIATION_FAILED, e.getMessage());
        } catch (Exception e) {
            L.e(TAG, "Association request failed", e);
            notifyFailure(callback, CdmWifiError.ASSOCIATION_FAILED,
                    "Association failed: " + e.getMessage());
        }
    }

    /**
     * 在主线程回调失败
     */
    private void notifyFailure(ICdmAssociationCallback callback,
                               CdmWifiError error,
                               String message) {
        // The failure is posted even when this runs on the main thread, so it always arrives after
        // requestAssociation has returned.
        mainHandler.post(() -> callback.onFailure(error, message));
    }

    /**
     * 构建 WiFi 设备过滤器
     * <p>
     * 根据请求中的 SSID 正则和 BSSID（需 Android 11+）构建 WifiDeviceFilter。
     *
     * @param request 配对请求
     * @return WiFi 设备过滤器
     */
    private WifiDeviceFilter buildWifiFilter(CdmWifiAssociationRequest request) {
        WifiDeviceFilter.Builder builder = new WifiDeviceFilter.Builder();

        // SSID 正则过滤
        Pattern ssidPattern = request.getSsidPattern();
        // With no SSID pattern, the filter places no limit on the network name.
        if (ssidPattern != null) {
            builder.setNamePattern(ssidPattern);
        }

        // BSSID 过滤（Android 11+）
        String bssid = request.getBssid();
        if (bssid != null && !bssid.isEmpty()) {
            // R is API 30. Below it, the BSSID is dropped with only a warning, so the filter then
            // matches on the SSID pattern alone, or matches anything if there is none.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    MacAddress macAddress = MacAddress.fromString(bssid);
                    builder.setBssid(macAddress);
                } catch (IllegalArgumentException e) {
                    L.w(TAG, "Invalid BSSID format: " + bssid, e);
                    // Rethrown as IllegalArgumentException, which requestAssociation reports as
                    // INVALID_PARAMETER; a string such as "zz:11" that MacAddress.fromString
                    // cannot parse leads here.
                    throw new IllegalArgumentException("Invalid BSSID format: " + bssid);
                }
            } else {
                L.w(TAG, "BSSID filter requires Android 11 (API 30) or higher");
            }
        }

        return builder.build();
    }

    /**
     * 执行配对请求
     * <p>
     * API 33+ 使用 Executor 版本的 associate，API 33 以下在 Activity 上调用 associate。
     *
     * @param request  已构建的 AssociationRequest
     * @param callback 配对结果回调
     * @param activity 可选 Activity，用于 API 33 以下
     */
    private void executeAssociation(AssociationRequest request,
                                    ICdmAssociationCallback callback,
                                    Activity activity) {
        // TIRAMISU is API 33, the first level where this class uses the Executor overload of
        // associate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            executeAssociationApi33(request, callback);
        } else {
            executeAssociationLegacy(request, callback, activity);
        }
    }

    /**
     * API 33+ 配对执行（使用 Executor 版本）
     */
    private void executeAssociationApi33(AssociationRequest request,
                                         ICdmAssociationCallback callback) {
        // The system's callbacks run through the main Handler, and each one then posts again, so
        // the caller's callback runs on a later turn of the main loop.
        Executor mainExecutor = mainHandler::post;
        companionDeviceManager.associate(request, mainExecutor, new CompanionDeviceManager.Callback() {
            @Override
            public void onAssociationCreated(AssociationInfo associationInfo) {
                // When the association has no MAC, the caller gets an empty BSSID rather than
                // null; when there is no display name, the SSID is null. A MAC is upper-cased, so
                // aa:bb:cc:dd:ee:ff is passed on as AA:BB:CC:DD:EE:FF.
                String bssid = "";
                String ssid = null;

                MacAddress mac = associationInfo.getDeviceMacAddress();
                if (mac != null) {
                    bssid = mac.toString().toUpperCase();
                }

                CharSequence displayName = associationInfo.getDisplayName();
                if (displayName != null) {
                    ssid = displayName.toString();
                }

                L.i(TAG, "Association success: BSSID=" + bssid + ", SSID=" + ssid);

                final String finalBssid = bssid;
                final String finalSsid = ssid;
                mainHandler.post(() -> callback.onAssociationCreated(finalBssid, finalSsid));
            }

            @Override
            public void onAssociationPending(IntentSender chooserLauncher) {
                L.i(TAG, "Device found, showing system dialog");
                mainHandler.post(() -> callback.onAssociationPending(chooserLauncher));
            }

            @Override
            public void onFailure(CharSequence error) {
                // A null error becomes "Unknown error" before CdmWifiError.fromMessage maps the
                // text to an error code.
                String errorMsg = error != null ? error.toString() : "Unknown error";
                L.e(TAG, "Association failed: " + errorMsg);

                CdmWifiError errorCode = CdmWifiError.fromMessage(errorMsg);
                final String finalMsg = errorMsg;
                mainHandler.post(() -> callback.onFailure(errorCode, finalMsg));
            }
        });
    }

    /**
     * API 33 以下配对执行
     * <p>
     * 在 Activity 上获取 CompanionDeviceManager 并调用 associate，没有可用 Activity 时抛出 IllegalStateException。
     */
    private void executeAssociationLegacy(AssociationRequest request,
                                          ICdmAssociationCallback callback,
                                          Activity activity) {
        // An Activity passed in as an argument takes priority over the constructor's context.
        Activity targetActivity = resolveActivity(activity);
        if (targetActivity == null) {
            throw new IllegalStateException(
                    "CDM WiFi association on API 26-32 requires Activity context. "
                            + "Pass an Activity to CdmWifiManager or CdmWifiAssociator.");
        }

        // The service instance is taken from the Activity, not the stored application-context one.
        // If it is null, requestNonNull throws NullPointerException, which requestAssociation's
        // general catch reports as ASSOCIATION_FAILED.
        CompanionDeviceManager cdm = (CompanionDeviceManager)
                targetActivity.getSystemService(Context.COMPANION_DEVICE_SERVICE);
        Objects.requireNonNull(cdm, "CompanionDeviceManager not available from Activity context");

        // On this path the caller's callback only ever receives onAssociationPending or onFailure.
        cdm.associate(request, new CompanionDeviceManager.Callback() {
            @Override
            @SuppressWarnings("deprecation")
            public void onDeviceFound(IntentSender chooserLauncher) {
                L.i(TAG, "Device found, showing system dialog");
                mainHandler.post(() -> callback.onAssociationPending(chooserLauncher));
            }

            @Override
            public void onFailure(CharSequence error) {
                String errorMsg = error != null ? error.toString() : "Unknown error";
                L.e(TAG, "Association failed: " + errorMsg);

                CdmWifiError errorCode = CdmWifiError.fromMessage(errorMsg);
                final String finalMsg = errorMsg;
                mainHandler.post(() -> callback.onFailure(errorCode, finalMsg));
            }
        }, null);
    }

    /**
     * 解析用于 CDM 的 Activity：优先参数，其次从原始 Context 取
     */
    private Activity resolveActivity(Activity activity) {
        if (activity != null) {
            return activity;
        }
        Context orig = originalContextRef.get();
        if (orig instanceof Activity) {
            return (Activity) orig;
        }
        return null;
    }

    /**
     * 获取当前应用已配对的设备列表
     *
     * @return 已配对设备列表
     */
    public List<CdmWifiDevice> getAssociatedDevices() {
        // Never returns null: missing permissions or any exception gives an empty list.
        List<CdmWifiDevice> result = new ArrayList<>();

        if (!CdmWifiPermissionHelper.hasAllPermissions(context)) {
            return result;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                result = getAssociatedDevicesApi33();
            } else {
                result = getAssociatedDevicesLegacy();
            }
        } catch (Exception e) {
            L.e(TAG, "Failed to get associated devices", e);
        }

        return result;
    }

    /**
     * API 33+ 获取已配对设备
     * <p>
     * 仅包含带 MAC 地址的配对记录
     */
    @SuppressWarnings("deprecation")
    private List<CdmWifiDevice> getAssociatedDevicesApi33() {
        // Associations without a MAC address are left out, so the list can be shorter than
        // getMyAssociations.
        List<CdmWifiDevice> result = new ArrayList<>();

        try {
            List<AssociationInfo> associations = companionDeviceManager.getMyAssociations();

            for (AssociationInfo info : associations) {
                // 获取 MacAddress
                MacAddress mac = info.getDeviceMacAddress();
                if (mac != null) {
                    // Upper-cased to match the normalisation that isDeviceAssociated and
                    // getAssociationId apply to their input.
                    String bssid = mac.toString().toUpperCase();

                    // 获取设备名称（可能是 SSID）
                    CharSequence displayName = info.getDisplayName();
                    String ssid = displayName != null ? displayName.toString() : null;

                    // 获取 Association ID
                    int associationId = info.getId();

                    CdmWifiDevice device = new CdmWifiDevice.Builder()
                            .setBssid(bssid)
                            .setSsid(ssid)
                            .setAssociationId(associationId)
                            .build();

                    result.add(device);
                }
            }
        } catch (Exception e) {
            L.e(TAG, "Failed to get associated devices (API 33+)", e);
        }

        return result;
    }

    /**
     * Legacy 获取已配对设备
     */
    @SuppressWarnings({"deprecation", "MissingPermission"})
    private List<CdmWifiDevice> getAssociatedDevicesLegacy() {
        // The older API returns only address strings, so these devices have a BSSID but no SSID or
        // association id.
        List<CdmWifiDevice> result = new ArrayList<>();

        try {
            List<String> associations = companionDeviceManager.getAssociations();

            for (String address : associations) {
                if (address != null && !address.isEmpty()) {
                    CdmWifiDevice device = new CdmWifiDevice.Builder()
                            .setBssid(address.toUpperCase())
                            .build();
                    result.add(device);
                }
            }
        } catch (Exception e) {
            L.e(TAG, "Failed to get associated devices (Legacy)", e);
        }

        return result;
    }

    /**
     * 检查指定地址是否已配对
     * <p>
     * 匹配地址时忽略大小写并去除首尾空格。
     *
     * @param address 目标地址 (BSSID)
     * @return true 表示已配对
     */
    public boolean isDeviceAssociated(String address) {
        if (!CdmWifiPermissionHelper.hasAllPermissions(context)) {
            return false;
        }

        try {
            // Input is trimmed and upper-cased, so " aa:bb:cc:dd:ee:ff " matches
            // AA:BB:CC:DD:EE:FF; a null address throws here and, once caught, the method returns
            // false.
            String normalizedAddress = address.trim().toUpperCase();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                List<AssociationInfo> infos = companionDeviceManager.getMyAssociations();
                for (AssociationInfo info : infos) {
                    MacAddress mac = info.getDeviceMacAddress();
                    if (mac != null) {
                        String macStr = mac.toString().toUpperCase();
                        if (macStr.equals(normalizedAddress)) {
                            return true;
                        }
                    }
                }
            } else {
                List<String> addresses = companionDeviceManager.getAssociations();
                for (String addr : addresses) {
                    // Stored addresses are upper-cased but not trimmed before they are compared.
                    if (addr != null && addr.toUpperCase().equals(normalizedAddress)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            L.e(TAG, "Failed to check association status", e);
        }

        return false;
    }

    /**
     * 获取指定地址的 Association ID
     * <p>
     * 忽略大小写并去除首尾空格进行匹配。
     *
     * @param address 目标地址 (BSSID)
     * @return Association ID，未找到返回 -1
     */
    public int getAssociationId(String address) {
        if (!CdmWifiPermissionHelper.hasAllPermissions(context)) {
            return -1;
        }

        try {
            String normalizedAddress = address.trim().toUpperCase();
            // getMyAssociations exists only on API 33+, so older versions return -1 here. Inside
            // this class it is reached only from the API 33+ branch of disassociate.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return -1;
            }
            // The id of the first association with a matching MAC is returned.
            for (AssociationInfo info : companionDeviceManager.getMyAssociations()) {
                MacAddress mac = info.getDeviceMacAddress();
                if (mac != null && mac.toString().toUpperCase().equals(normalizedAddress)) {
                    return info.getId();
                }
            }
        } catch (Exception e) {
            L.e(TAG, "Failed to get association ID", e);
        }

        return -1;
    }

    /**
     * 解除配对
     *
     * @param address 设备地址 (BSSID)
     * @return true 表示解除成功
     */
    public boolean disassociate(String address) {
        if (!CdmWifiPermissionHelper.hasAllPermissions(context)) {
            return false;
        }

        // On API 33+, removal is by id first; if no id is found (-1), it falls back to the
        // address-based call, which is also the only path on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int id = getAssociationId(address);
            if (id >= 0) {
                return disassociateById(id);
            }
            L.w(TAG, "Failed to get association ID, fallback to legacy method");
        }

        // Reports success whenever the system call returns without throwing.
        return disassociateLegacy(address);
    }

    /**
     * Legacy 按地址解除配对
     */
    @SuppressWarnings({"deprecation", "MissingPermission"})
    private boolean disassociateLegacy(String address) {
        try {
            // Uses the deprecated removal by address string, the only option when no association
            // id is available.
            companionDeviceManager.disassociate(address);
            L.i(TAG, "Device disassociated (legacy): " + address);
            return true;
        } catch (Exception e) {
            L.e(TAG, "Failed to disassociate: " + address, e);
            return false;
        }
    }

    /**
     * 根据 Association ID 解除配对
     *
     * @param associationId Association ID
     * @return true 表示成功
     */
    public boolean disassociateById(int associationId) {
        if (!CdmWifiPermissionHelper.hasAllPermissions(context)) {
            return false;
        }

        try {
            // Removes the association whose system id matches, as returned by getAssociationId or
            // listed in getAssociatedDevices.
            companionDeviceManager.disassociate(associationId);
            L.i(TAG, "Device disassociated: ID=" + associationId);
            return true;
        } catch (Exception e) {
            L.e(TAG, "Failed to disassociate: ID=" + associationId, e);
            return false;
        }
    }

    /**
     * 解除所有配对
     *
     * @return 成功解除的数量
     */
    public int disassociateAll() {
        int count = 0;
        // Works on a snapshot list. Each disassociate call checks permissions again and, on API
        // 33+, looks up the id again, so only devices with a true result are counted: three
        // devices with one failure return 2 and log "2/3".
        List<CdmWifiDevice> devices = getAssociatedDevices();

        for (CdmWifiDevice device : devices) {
            if (disassociate(device.getBssid())) {
                count++;
            }
        }

        L.i(TAG, "Disassociated all: " + count + "/" + devices.size());
        return count;
    }
}
