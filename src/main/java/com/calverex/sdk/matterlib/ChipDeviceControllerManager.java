/*
 * Keeps one Matter controller per fabric id in a concurrent map. The main controller belongs to
 * the current fabricInfo, and shared controllers are built on demand for other fabrics. Every
 * build goes through createController, which turns base64 certificates into controller params and,
 * if the native layer reports a full fabric table, closes all controllers, wipes the key-value
 * store and retries once. Each entry's released flag makes close run at most once, whether
 * releaseMainController or resetLocalStorage drops it. Constructing the singleton initialises the
 * static platform, and static helpers load csa_vid once and pick a discovered device's vendor id.
 */
package com.calverex.sdk.matterlib;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import chip.devicecontroller.ChipDeviceController;
import chip.devicecontroller.ChipDeviceControllerException;
import chip.devicecontroller.ControllerParams;
import chip.platform.AndroidBleManager;
import chip.platform.AndroidChipPlatform;
import chip.platform.AndroidNfcCommissioningManager;
import chip.platform.ChipMdnsCallbackImpl;
import chip.platform.DiagnosticDataProviderImpl;
import chip.platform.PreferencesConfigurationManager;

import com.calverex.sdk.matter.bean.FabricInfo;
import com.calverex.sdk.matter.discover.NsdManagerInstance;
import com.calverex.sdk.matter.discover.nsd.NsdResolver;
import com.calverex.sdk.matter.presenter.MatterNocChainIssuer;
import com.calverex.sdk.matter.util.OperationalKeypairDelegate;
import com.calverex.smart.android.base.ThingSmartSdk;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.ThingBaseSdk;
import com.calverex.smart.sdk.bean.DiscoveryResult;
import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Matter 本地 Controller 生命周期管理 + vendorId/csa_vid 解析 + AndroidChipPlatform 单例初始化。
 */

public class ChipDeviceControllerManager {

    public static final String LOG_TAG = "thing_matter  _ChipDeviceControllerManager";

    /** 3 分钟失败保护超时(秒) */
    public static final int FAILSAFE_TIMER_SECONDS = 3 * 60;

    /** CHIP 错误码 0x0B:fabric 表已满 */
    public static final long ERROR_CODE_FABRIC_FULL = 11L;

    /**
     * Matched as a substring of exception messages in isFabricTableFull, which catches errors that
     * carry the fabric-full code only in their text.
     */
    public static final String FABRIC_FULL_ERROR_MESSAGE = "CHIP Error 0x0000000B";

    /**
     * Map value pairing a controller with its compressed fabric id; shared marks entries from
     * createShareController, which createMainController will not reuse as the main controller.
     */
    public static class ControllerEntry {
        public boolean shared;
        public long compressedFabricId;
        public ChipDeviceController controller;

        /**
         * Set once the entry is closed or dropped; volatile so hasMainController reads it without
         * locking, and getMainDeviceController discards entries where it is set.
         */
        public volatile boolean released;

        public ControllerEntry(boolean shared, long compressedFabricId, ChipDeviceController controller) {
            this.shared = shared;
            this.compressedFabricId = compressedFabricId;
            this.controller = controller;
        }
    }

    /** Fabric IPK(16 字节) */
    public static final byte[] ipk = new byte[]{
            'I', 'P', 'K', '_', 'P', 'L', 'A', 'C',
            'E', 'H', 'O', 'L', 'D', 'E', 'R', '!'
    };
    /**
     * Static, and set by initPlatform only while null, so later instances and calls reuse the same
     * platform.
     */
    public static AndroidChipPlatform platform;

    /**Thing Matter需要的ID */
    public static final int VENDOR_ID = 4701;
    /**
     * Current fabric; the main controller is the map entry keyed by its fabricId, and most
     * instance methods return 0, null or false while it is null.
     */
    public FabricInfo fabricInfo;
    /**
     * Nonzero while a device is being commissioned; cleanSessions keeps sessions then, and
     * resetLocalStorage sets it back to 0.
     */
    public long commissioningNodeId = 0;


    /**
     * Set by markCommissioningCancelled; cleared when a nonzero commissioning node id is set or
     * clearCommissioningCancelled is called.
     */
    public final AtomicBoolean commissioningCancelled = new AtomicBoolean(false);

    /**
     * Returns 0 when the fabric has no entry, so 0 also means unknown.
     */
    public long getCompressedFabricId(long fabricId) {
        ControllerEntry e = controllers.get(fabricId);
        return e != null ? e.compressedFabricId : 0L;
    }

    /** 单例持有者 */
    public static class InstanceHolder {
        /**
         * Built when the holder class is first used; its constructor runs initPlatform with the
         * SDK application.
         */
        public static ChipDeviceControllerManager INSTANCE = new ChipDeviceControllerManager();
    }

    public Map<Long, ControllerEntry> controllers = new ConcurrentHashMap<>();


    public ChipDeviceControllerManager(){
        initPlatform(ThingSmartSdk.getApplication());
    }

    public static ChipDeviceControllerManager getInstance() {
        return ChipDeviceControllerManager.InstanceHolder.INSTANCE;
    }

    /**
     * Stops commissioning on each controller without closing it and reports it to the tracker; a
     * failure on one entry is swallowed so the rest are still processed. Afterwards the map is
     * empty and the current fabric is forgotten.
     */
    public void clearControllers(){
        if (controllers != null && !controllers.isEmpty()) {
            for (Map.Entry<Long, ControllerEntry> entry : controllers.entrySet()) {
                try {
                    ChipDeviceController controller = entry.getValue().controller;
                    controller.shutdownCommissioning();
                    ControllerLifecycleTracker.getInstance().onControllerReleased(controller);
                } catch (Throwable throwable) {
                    // ignore and keep cleanup others
                }
            }
            controllers.clear();
        }
        fabricInfo = null;
    }


    /**
     * Stores fabricInfo first, so even a failed build leaves it as the current fabric. A cached
     * non-shared entry is kept; a shared one is replaced by a new main controller. Any exception,
     * a null argument included, is logged and swallowed, so callers must check the map afterwards.
     */
    public final void createMainController(FabricInfo fabricInfo){
        try {
            this.fabricInfo=fabricInfo;
            long fabricId = fabricInfo.fabricId;
            L.i(LOG_TAG, "Create main controller fabricId is: " + fabricId + " ,nodeId is: " + fabricInfo.nodeId);
            ControllerEntry mainController = controllers.get(fabricId);

            if (mainController != null && mainController.shared) {
                /*
                缓存条目标记为共享，不能作为主控制器使用，重新创建。
                 */
                controllers.remove(fabricId);
                mainController = null;
            }

            if (mainController==null){
                ChipDeviceController chipDeviceController=createController(fabricInfo);
                if (chipDeviceController==null){
                    L.e(LOG_TAG,"Create main controller failed.");
                    return ;
                }
            // Issuer and trust store are attached before the entry is put in the map, so map
            // lookups only return configured controllers.
            chipDeviceController.setNOCChainIssuer(MatterNocChainIssuer.INSTANCE);
            chipDeviceController.setAttestationTrustStoreDelegate(new MatterAttestationTrustStore(chipDeviceController));
            controllers.put(fabricId, new ControllerEntry(false, chipDeviceController.getCompressedFabricId(), chipDeviceController));
                L.i(LOG_TAG, "Main Controller create success.");
                return;
            }
            L.i(LOG_TAG,"Main Controller already created.");
        } catch (Throwable error) {
            L.e(LOG_TAG,"Create main device controller exception"+error);
        }
    }

    /**
     * Never creates anything, unlike getMainDeviceController; true only for a present, unreleased
     * entry with a controller.
     */
    public boolean hasMainController() {
        if (fabricInfo == null) {
            return false;
        }
        ControllerEntry entry = controllers.get(fabricInfo.fabricId);
        return entry != null && !entry.released && entry.controller != null;
    }

    public void setFabricInfo(FabricInfo fabricInfo){
        this.fabricInfo=fabricInfo;
    }

    /**
     * Synchronized lazy getter: a released cached entry is dropped and rebuilt through
     * createMainController, and null comes back when fabricInfo is unset or the build fails.
     * Example: after releaseMainController removes the entry, the next call finds nothing and
     * builds a new controller.
     */
    public synchronized ChipDeviceController getMainDeviceController(){
        ChipDeviceController chipDeviceController=null;
        ControllerEntry mainController=null;
        if (fabricInfo!=null){
            mainController=controllers.get(fabricInfo.fabricId);
            if (mainController != null && mainController.released) {
                L.w(LOG_TAG, "getMainDeviceController: cached controller already released, recreate");
                controllers.remove(fabricInfo.fabricId);
                mainController = null;
            }
            if (mainController==null){
                createMainController(fabricInfo);
                mainController=controllers.get(fabricInfo.fabricId);
            }
        }else {
            L.e(LOG_TAG,"Must initialize first.");
        }
        if (mainController!=null){
            chipDeviceController=mainController.controller;
        }
        return chipDeviceController;
    }

    /**
     * Both this and getFabricId return 0 while fabricInfo is null.
     */
    public long getNodeId() {
        long nodeId = 0;
        if (fabricInfo != null) {
            nodeId = fabricInfo.nodeId;
        }
        return nodeId;
    }

    public long getFabricId() {
        long fabricId = 0;
        if (fabricInfo != null) {
            fabricId = fabricInfo.fabricId;
        }
        return fabricId;
    }

    /**
     * On a fabric-full error, resetLocalStorage closes every cached controller and clears the
     * key-value store before the one retry. Any other error, or a second failure, gives null
     * instead of throwing.
     */
    public final ChipDeviceController createController(FabricInfo fabricInfo) {
        try {
            return newController(fabricInfo);
        } catch (Throwable error) {
            if (!isFabricTableFull(error)) {
                L.w(LOG_TAG, "Create ChipDeviceController failed.", error);
                return null;
            }

            L.w(LOG_TAG, "FabricTable is full, reset local Matter controller storage and retry once.", error);
            resetLocalStorage();
            try {
                return newController(fabricInfo);
            } catch (Throwable retryError) {
                L.w(LOG_TAG, "Retry create ChipDeviceController failed after reset local Matter storage.", retryError);
                return null;
            }
        }
    }

    public FabricInfo getFabricInfo(){
        return this.fabricInfo;
    }


    /*
    为共享 fabric 创建控制器
     */
    public final void createShareController(FabricInfo fabricInfo) {
        // Always builds a new controller and stores it under the fabric id with shared set;
        // getOrCreateController calls this only when no entry exists.
        try {
            long fabricId = fabricInfo.fabricId;
            L.i(LOG_TAG, "Create share controller, fabricId is: " + fabricId + " ,nodeId is: " + fabricInfo.nodeId);
            ChipDeviceController chipDeviceController=createController(fabricInfo);

            if (chipDeviceController==null){
                L.e(LOG_TAG,"Create share controller failed.");
                return;
            }

            chipDeviceController.setNOCChainIssuer(MatterNocChainIssuer.INSTANCE);
            chipDeviceController.setAttestationTrustStoreDelegate(new MatterAttestationTrustStore(chipDeviceController));
            controllers.put(fabricId, new ControllerEntry(true, chipDeviceController.getCompressedFabricId(), chipDeviceController));
            L.i(LOG_TAG, "Create share controller success.");
        } catch (Throwable error) {
            L.w(LOG_TAG,"Create share device controller exception"+error);
        }
    }
    public void markCommissioningCancelled() {
        commissioningCancelled.set(true);
        L.i(LOG_TAG, "markCommissioningCancelled");
    }

    /**
     * Walks the cause chain, returning true at the first link whose ChipDeviceControllerException
     * code is 11 or whose message contains the fabric-full text; e.g. a wrapper whose cause has
     * code 11 matches on the second step.
     */
    public final boolean isFabricTableFull(Throwable throwable){
        for (Throwable current = throwable; current != null; current = current.getCause()) {

            /*CHIP 错误码 0x0000000B 表示 fabric 表已满*/
            if (current instanceof ChipDeviceControllerException) {
                ChipDeviceControllerException exception = (ChipDeviceControllerException) current;
                if (exception.errorCode == ERROR_CODE_FABRIC_FULL) {
                    return true;
                }
            }
            String message = current.getMessage();
            if (!TextUtils.isEmpty(message) && message.contains(FABRIC_FULL_ERROR_MESSAGE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized on the manager like getMainDeviceController, so a rebuild cannot interleave
     * with the wipe.
     */
    public final synchronized void resetLocalStorage() {
        if (controllers != null && !controllers.isEmpty()) {
            for (ControllerEntry entry : controllers.values()) {
                shutdownEntry(entry);
                // Read before the flag is set, so an entry released earlier is not closed twice or
                // reported again.
                boolean alreadyReleased = entry.released;
                entry.released = true;
                if (!alreadyReleased && entry.controller != null) {
                    try {
                        entry.controller.close();
                    } catch (Throwable t) {
                        L.e(LOG_TAG, "resetLocalStorage: close failed", t);
                    }
                    ControllerLifecycleTracker.getInstance().onControllerReleased(entry.controller);
                }
            }
            controllers.clear();
        }
        // Both the stored Matter key-value data and its in-memory cache are cleared, and the
        // commissioning node id is reset, so the retried controller starts from empty storage.
        MatterKeyValueStore.getInstance().clear();
        MatterKeyValueStore.getInstance().clearCache();
        commissioningNodeId = 0;
    }



    /**
     * Guards loadCsaVid's double-checked locking; volatile so the unlocked first check sees the
     * write made inside the lock.
     */
    public static volatile boolean csaVidLoaded;

    /**
     * 需要的vendorID
     * */
    public static int getCsaVid() {
        // Loads the resource value once, then asks the common config for the CSA vid, passing
        // VENDOR_ID.
        loadCsaVid();
        return ThingBaseSdk.getFunCommonConfig().getMatterCSAVid(VENDOR_ID);
    }



    /**
     * Returns whatever entry is cached for the fabric, main or released ones included; only when
     * none exists does it build a shared controller, returning null if that fails.
     */
    public ChipDeviceController getOrCreateController(FabricInfo fabricInfo) {
        synchronized (this) {
            ControllerEntry controllerEntry = controllers.get(fabricInfo.fabricId);
            if (controllerEntry == null) {
                createShareController(fabricInfo);
                controllerEntry = controllers.get(fabricInfo.fabricId);
            }
            return controllerEntry == null ? null : controllerEntry.controller;
        }
    }

    /**
     * Root and operational certificates must be base64 strings; the intermediate certificate is
     * optional and skipped when empty. Decode errors reach createController.
     */
    public final ChipDeviceController newController(FabricInfo fabricInfo){
        ControllerParams.Builder params = ControllerParams.newBuilder();
        String rcac = fabricInfo.rcac;
        String icac = fabricInfo.icac;
        String noc = fabricInfo.noc;
        params.setKeypairDelegate(OperationalKeypairDelegate.INSTANCE);
        params.setRootCertificate(Base64.decode(rcac, Base64.NO_WRAP));
        if (!TextUtils.isEmpty(icac)) {
            params.setIntermediateCertificate(Base64.decode(icac, Base64.NO_WRAP));
        }
        params.setOperationalCertificate(Base64.decode(noc, Base64.NO_WRAP));
        params.setIpk(ipk);
        params.setFabricId(fabricInfo.fabricId);
        params.setAdminSubject(fabricInfo.nodeId);
        params.setFailsafeTimerSeconds(FAILSAFE_TIMER_SECONDS);
        params.setControllerVendorId(VENDOR_ID);
        // nextInt(10000) gives 0 to 9999, so a draw of 7342 becomes port 27342; each controller
        // draws its own port.
        int randomPort = 20000 + new SecureRandom().nextInt(10000);
        /** 随机 UDP 监听端口(20000-29999) */
        params.setUdpListenPort(randomPort);
        return new ChipDeviceController(params.build());
    }

    /**
     * Returns 0 when no main controller can be had; the first getMainDeviceController call may
     * create it.
     */
    public long getCommissioningDevicePointer(long nodeId) {
        if (getMainDeviceController() == null) {
            return 0;
        }
        long presenter = getMainDeviceController().getDeviceBeingCommissionedPointer(nodeId);
        return presenter;
    }

    public void setCommissioningNodeId(long commissioningNodeId){
        // A nonzero id starts a new commissioning, so an earlier cancel mark is cleared; setting 0
        // leaves the flag as it is.
        if (commissioningNodeId != 0) {
            clearCommissioningCancelled();
        }
        this.commissioningNodeId=commissioningNodeId;
    }

    public void clearCommissioningCancelled() {
        // compareAndSet clears and logs only when the flag was set, so repeated calls stay silent.
        if (commissioningCancelled.compareAndSet(true, false)) {
            L.i(LOG_TAG, "clearCommissioningCancelled");
        }
    }

    public long getCommissioningNodeId(){
        return this.commissioningNodeId;
    }

    /**
     * Plain lookup that never creates a controller.
     */
    public ChipDeviceController getControllerByFabric(long fabricId) {
        ControllerEntry controllerEntry = controllers.get(fabricId);
        return controllerEntry == null ? null : controllerEntry.controller;
    }

    /**
     * Reads the csa_vid string resource by name and stores its number as the Matter CSA vid. A
     * missing resource, a non-numeric value or any other error leaves the config unchanged. The
     * loaded flag is set even after a failure, so the lookup is not retried, but a null
     * application returns before setting it, allowing a later attempt.
     */
    public static void loadCsaVid() {
        if (!csaVidLoaded) {
            synchronized (ChipDeviceControllerManager.class) {
                if (!csaVidLoaded) {
                    Context application = ThingBaseSdk.getApplication();
                    if (application == null) {
                        return;
                    }

                    try {
                        int configId = application.getResources().getIdentifier("csa_vid", "string", application.getPackageName());
                        if (configId != 0) {
                            String vidString = application.getResources().getString(configId);
                            int vid = Integer.parseInt(vidString);
                            ThingBaseSdk.getFunCommonConfig().setMatterCSAVid(vid);
                        }
                    } catch (NumberFormatException parseError) {
                        L.e("DeviceControllerManager", "parse csa_vid resource error", parseError);
                    } catch (Throwable loadError) {
                        L.e("DeviceControllerManager", "load csa_vid resource error", loadError);
                    }

                    csaVidLoaded = true;
                }
            }
        }

    }

    /**
     * Stops any ongoing commissioning without closing the controller; null entries or controllers
     * are ignored and failures swallowed.
     */
    public final void shutdownEntry(ControllerEntry entry) {
        if (entry == null || entry.controller == null) {
            return;
        }

        try {
            entry.controller.shutdownCommissioning();
        } catch (Throwable ignored) {
        }
    }



    /**
     * VENDOR_ID is used only for non-Thread devices flagged isThingMatter with msv below 1; all
     * others get getCsaVid. Example: msv 0, flagged, not Thread gives VENDOR_ID, while the same
     * device with msv 1 gets the CSA vid.
     */
    public static int resolveVendorId(DiscoveryResult discoveryResult) {
        int msv = discoveryResult.featureInfo.msv;
        MatterDeviceTypeEnum matterDeviceTypeEnum = discoveryResult.deviceType;
        return (msv < 1 && matterDeviceTypeEnum != MatterDeviceTypeEnum.THREAD && discoveryResult.isThingMatter) ? VENDOR_ID : ChipDeviceControllerManager.getCsaVid();
    }


    /**
     * Loads the native library and builds the platform from BLE, NFC, key-value store,
     * preferences, NSD resolver and browser, mDNS callback and diagnostics; with a null context
     * the platform stays null and null is returned.
     */
    public AndroidChipPlatform initPlatform(Context context){

        if (platform==null&&context!=null){

            /*加载本地库*/
            ChipDeviceController.loadJni();

            AndroidBleManager bleManager=new AndroidBleManager();

            PreferencesConfigurationManager configurationManager=new PreferencesConfigurationManager(context);

            platform=new AndroidChipPlatform(
                    bleManager,
                    new AndroidNfcCommissioningManager(),
                    MatterKeyValueStore.getInstance(),
                    configurationManager,
                    NsdResolver.getInstance(),
                    NsdManagerInstance.INSTANCE.getNsdManagerServiceBrowser(context),
                    new ChipMdnsCallbackImpl(),
                    new DiagnosticDataProviderImpl(context)
            );

        }

        return platform;
    }

    /**
     * Touches only the main controller, and only when it is cached and unreleased. While
     * commissioning is open, the session cache and controller sessions are kept so the device in
     * progress is not cut off, but the BLE connection is closed either way; errors are logged, not
     * thrown.
     */
    public void cleanSessions(){
        try {
            L.i(LOG_TAG,"clean  all session of controller.");
            if (fabricInfo!=null){
                ControllerEntry mainController=controllers.get(fabricInfo.fabricId);
                if (mainController != null && !mainController.released) {
                    L.d(LOG_TAG,"start clear session");
                    if (commissioningNodeId != 0) {
                        /*配网进行中，不清理会话*/
                        L.w(LOG_TAG, "cleanSession skipped: commissioning still open, nodeId=" + commissioningNodeId);
                    } else {
                        MatterSessionCache.getInstance().clear();
                        mainController.controller.cleanSession();
                    }
                    mainController.controller.closeBLEConnection();
                }
            }

            L.i(LOG_TAG,"clean all session success.");
        }catch (Throwable e) {
            L.e(LOG_TAG,"clean all session failed.",e);
        }
    }

    /**
     * Removes the main entry before closing, so the next getMainDeviceController builds a fresh
     * one; the tracker is notified even when the entry was already released.
     */
    public synchronized void releaseMainController(String reason) {
        if (fabricInfo == null) {
            L.w(LOG_TAG, "releaseMainController: no fabric, skip. reason=" + reason);
            return;
        }
        ControllerEntry entry = controllers.remove(fabricInfo.fabricId);
        if (entry == null) {
            L.i(LOG_TAG, "releaseMainController: nothing to release. reason=" + reason);
            return;
        }
        // The entry flag tracks the lifecycle so close() runs at most once per entry.
        boolean alreadyReleased = entry.released;
        entry.released = true;
        L.i(LOG_TAG, "releaseMainController: reason=" + reason
                + ", alreadyReleased=" + alreadyReleased);
        if (entry.controller != null) {
            if (!alreadyReleased) {
                try {
                    entry.controller.close();
                } catch (Throwable t) {
                    L.e(LOG_TAG, "releaseMainController: close failed", t);
                }
            }
            ControllerLifecycleTracker.getInstance().onControllerReleased(entry.controller);
        }
    }
}
