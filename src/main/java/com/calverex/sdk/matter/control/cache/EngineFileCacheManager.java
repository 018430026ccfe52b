/*
 * Keeps a per-product cache of DP engine files fetched from the cloud. Each product id maps to a
 * file key, each file key to a local path, and each product id to a file version, held both in
 * memory maps and in a persistent key-value store. checkFile and checkDpFile collect products that
 * are neither recorded nor in flight, query the cloud in batches, and decide per result whether to
 * download. A finished download goes through putFilePath and then notifies ThingMatterController.
 * Two concurrent sets stop duplicate work: mProductIdSet holds products recorded by putFilePath,
 * and mProductIdCheckSet holds products whose query or download is running.
 */
package com.calverex.sdk.matter.control.cache;

import android.app.Application;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.matter.control.ThingMatterController;
import com.calverex.sdk.matterlib.DpEngineFileBusiness;
import com.calverex.sdk.matterlib.DpEngineFileStore;
import com.calverex.smart.android.base.ThingSmartSdk;
import com.calverex.smart.android.base.mmkv.manager.MMKVManager;
import com.calverex.smart.android.base.utils.PreferencesUtil;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.network.api.IDownloader;
import com.calverex.smart.android.network.util.OkHttpDownloader;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.bean.ProductCloudFileBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public enum EngineFileCacheManager {
    /**
     * Single shared instance; download callbacks write back through INSTANCE, so all state lives
     * in this one object.
     */
    INSTANCE;

    /**
     * Maps a file key to an absolute local path; in memory only, filled by putFilePath, with the
     * persistent store consulted on a miss.
     */
    private Map<String, String> mFilePathMap = new HashMap();
    /**
     * Maps a product id to its file key; empty after a process restart until putFilePath runs
     * again.
     */
    private Map<String, String> mFileKeyMap = new HashMap();
    /**
     * Product ids recorded by putFilePath in this process; checkDpFile skips them without asking
     * the cloud.
     */
    private Set<String> mProductIdSet = new CopyOnWriteArraySet();
    /**
     * Product ids with a cloud query or download in flight; added in checkDpFile and removed as
     * each outcome arrives, so the same id is not requested twice at once.
     */
    private Set<String> mProductIdCheckSet = new CopyOnWriteArraySet();
    private static String TAG = "dp_engine";
    private static final String PID_VERSION_TAG = "pid_ver";
    /**
     * One store holds three key kinds: product id to file key, file key to path, and product id
     * plus PID_VERSION_TAG to version, so product ids and file keys share a key space. Stays null
     * if creation fails in the constructor.
     */
    private MMKVManager mFileManager;

    /**
     * Resolves the download directory as the internal files directory plus "dp_engine" with a
     * trailing separator; the fixed "/sdcard/dp_engine" is used only when no internal directory is
     * found.
     */
    private static String getCacheDirectory() {
        String workDirectory = getThingCacheDirectory();
        if (TextUtils.isEmpty(workDirectory)) {
            return "/sdcard/dp_engine";
        }
        return workDirectory + File.separator + "dp_engine" + File.separator;
    }

    /**
     * Prefers a path remembered in preferences; otherwise takes the application's files directory
     * and remembers it so later calls skip the lookup. Returns an empty string when neither yields
     * a path.
     */
    private static String getThingCacheDirectory() {
        String internal_directory = PreferencesUtil.getString("thing_cache_internal_directory");

        if (!TextUtils.isEmpty(internal_directory)) {
            return internal_directory;
        }

        Application application = ThingSmartSdk.getApplication();
        String internal_path = application.getFilesDir().getAbsolutePath();
        if (!TextUtils.isEmpty(internal_path)) {
            PreferencesUtil.set("thing_cache_internal_directory", internal_path);
            return internal_path;
        }
        return "";
    }

    /**
     * Store creation errors are logged rather than thrown, so the enum constant still initialises.
     */
    EngineFileCacheManager() {
        try {
            mFileManager = DpEngineFileStore.create();
        } catch (Throwable e) {
            L.e("dp_engine", "init MMKVManager failed: " + e);
        }
    }

    /**
     * Looks in memory first, then in the persistent store, so a key saved before a restart is
     * still found. Returns null for an empty id or an unknown product.
     */
    public String getFileKey(String productId) {
        if (TextUtils.isEmpty(productId)) {
            return null;
        }

        String key = productId;
        String fileKey = mFileKeyMap.get(key);
        if (TextUtils.isEmpty(fileKey)) {
            fileKey = mFileManager.getString(key, null);
        }
        return fileKey;
    }

    /**
     * A directory at the path counts as absent.
     */
    private boolean isFileExist(String fullFileName) {
        if (TextUtils.isEmpty(fullFileName)) {
            return false;
        }
        File file = new File(fullFileName);
        return file.exists() && file.isFile();
    }

    /**
     * The argument is a file key as stored by putFilePath, not a path. It resolves the key the
     * same two-level way and returns the path only if a regular file exists there, so a deleted
     * download reads as null.
     */
    public String getFilePathByFileKey(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }

        String fileName = mFilePathMap.get(filePath);
        if (TextUtils.isEmpty(fileName)) {
            fileName = mFileManager.getString(filePath, null);
        }
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        boolean fileExist = isFileExist(fileName);
        if (fileExist) {
            return fileName;
        }
        return null;
    }

    /**
     * Writes up to three entries, each only when both of its parts are non-empty: file key to
     * path, product id to file key (which also marks the product as recorded), and product id to
     * version. Example: ("p1", "abc", "/x/abc", "1.2") stores abc→/x/abc, p1→abc and
     * "p1pid_ver"→1.2.
     */
    public void putFilePath(String key, String filePath, String path, String engineDpVersion) {
        if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(path)) {
            mFilePathMap.put(filePath, path);
            mFileManager.putString(filePath, path);
        }
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(filePath)) {
            mFileKeyMap.put(key, filePath);
            mFileManager.putString(key, filePath);
            mProductIdSet.add(key);
        }

        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(engineDpVersion)) {
            mFileManager.putString(key + PID_VERSION_TAG, engineDpVersion);
        }
    }

    /**
     * Empties the store and every in-memory record, so each product is queried again at its next
     * check.
     */
    public void clearCache() {
        if (mFileManager != null) {
            mFileManager.clear();
        }
        if (mFilePathMap != null) {
            mFilePathMap.clear();
        }
        if (mFileKeyMap != null) {
            mFileKeyMap.clear();
        }
        if (mProductIdSet != null) {
            mProductIdSet.clear();
        }
        if (mProductIdCheckSet != null) {
            mProductIdCheckSet.clear();
        }
    }

    /**
     * Entry point for one product. It skips ids already in flight and products whose file is still
     * on disk. Otherwise it sends a one-element batch.
     */
    public void checkFile(String pid) {
        if (TextUtils.isEmpty(pid)) {
            return;
        }
        if (mProductIdCheckSet.contains(pid)) {
            L.i(TAG, "checkFile The current device is checking");
            return;
        }

        if (!isFileMissing(pid)) {
            L.i(TAG, "checkFile The current device has been downloaded");
            return;
        }

        // checkDpFile ignores ids in mProductIdSet, so without this removal a product whose file
        // was deleted would never be downloaded again.
        boolean removed = mProductIdSet.remove(pid);
        if (removed) {
            L.w(TAG, "checkFile marked downloaded but file is missing, recheck: " + pid);
        }

        Set<String> pidSet = new CopyOnWriteArraySet<>();
        pidSet.add(pid);
        checkDpFile(pidSet);
    }

    /**
     * True when the product has no file key, the key has no stored path, or the file at that path
     * is gone.
     */
    private boolean isFileMissing(String pid) {
        if (TextUtils.isEmpty(pid)) {
            return true;
        }
        String fileKey = getFileKey(pid);
        if (TextUtils.isEmpty(fileKey)) {
            return true;
        }
        String path = getFilePathByFileKey(fileKey);
        return TextUtils.isEmpty(path);
    }

    /**
     * Synchronized so two callers cannot both pass the contains checks and request the same id
     * before either marks it.
     */
    public synchronized void checkDpFile(Set<String> pidSet) {
        L.d(TAG, "pid size: " + pidSet.size());
        if (pidSet.size() == 0) {
            return;
        }

        String dpEngineVersion = ThingMatterController.INSTANCE.getDpEngineVersion();
        JSONArray productIdInfoArray = new JSONArray();

        // Builds one request entry per id that is neither recorded nor in flight, and marks the id
        // in flight at once. Each entry carries the product id, the controller's engine version
        // and the cached file version, which is null when none was saved.
        for (String pid : pidSet) {
            if (!mProductIdSet.contains(pid) && !mProductIdCheckSet.contains(pid)) {
                mProductIdCheckSet.add(pid);
                String cacheDpFileVersion = mFileManager.getString(pid + PID_VERSION_TAG, null);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("productId", pid);
                jsonObject.put("engineVersion", dpEngineVersion);
                jsonObject.put("version", cacheDpFileVersion);
                productIdInfoArray.add(jsonObject);
            } else {
                L.i(TAG, "The json file of the current device has been downloaded or checking");
            }
        }

        int arraySize = productIdInfoArray.size();
        if (arraySize > 0) {
            // Query the cloud in batches of 20 products
            for (int startIndex = 0, endIndex; startIndex < arraySize; startIndex = endIndex) {
                // With 45 entries the loop sends entries 0–19, 20–39 and 40–44 as three requests;
                // Math.min keeps the last batch from reading past the end.
                endIndex = startIndex + 20;
                JSONArray jsonArray = new JSONArray();
                // The batch's ids travel with the request so each outcome can release exactly
                // these ids from the in-flight set.
                Set<String> pidGroup = new CopyOnWriteArraySet<>();
                for (int i = startIndex; i < Math.min(endIndex, arraySize); i++) {
                    JSONObject obj = productIdInfoArray.getJSONObject(i);
                    jsonArray.add(obj);
                    String productId = obj.getString("productId");
                    if (!TextUtils.isEmpty(productId)) {
                        pidGroup.add(productId);
                    }
                }
                L.d(TAG, "checkDpFileInfo: " + jsonArray.toJSONString());
                checkDpFileInfo(jsonArray.toJSONString(), pidGroup);
            }
        }
    }

    /**
     * Sends one batch and settles each id. An id is released from the in-flight set when nothing
     * needs downloading or the request fails; otherwise it is handed to startDownloadFile, whose
     * callbacks release it.
     */
    private void checkDpFileInfo(String productIdInfoArray, final Set<String> currentPidGroup) {
        if (TextUtils.isEmpty(productIdInfoArray)) {
            L.i(TAG, "productIdInfo is empty");
            mProductIdCheckSet.removeAll(currentPidGroup);
            return;
        }
        DpEngineFileBusiness dpFileCacheSetting = new DpEngineFileBusiness();
        dpFileCacheSetting.requestProductFiles(productIdInfoArray, new IThingDataCallback<ArrayList<ProductCloudFileBean>>() {
            @Override
            public void onSuccess(ArrayList<ProductCloudFileBean> result) {
                // An empty answer gives no file for any id in the batch, so all are released to
                // allow a later retry.
                if (result == null || result.isEmpty()) {
                    mProductIdCheckSet.removeAll(currentPidGroup);
                    return;
                }

                L.i(TAG, String.format("result=%s", JSONObject.toJSONString(result)));
                for (ProductCloudFileBean productFileInfo : result) {
                    if (productFileInfo == null) {
                        continue;
                    }
                    // Entries without a URL or name cannot be downloaded, so the id is released.
                    if (TextUtils.isEmpty(productFileInfo.getUrl()) || TextUtils.isEmpty(productFileInfo.getName())) {
                        mProductIdCheckSet.remove(productFileInfo.getProductId());
                        continue;
                    }

                    // The file key is the name up to its last underscore, so "abc_12" gives "abc".
                    String fileName = productFileInfo.getName().substring(0, productFileInfo.getName().lastIndexOf("_"));
                    String downloadUrl = productFileInfo.getUrl();
                    String productId = productFileInfo.getProductId();
                    String latestVersion = productFileInfo.getLatestVersion();

                    String cacheDpFileVersion = mFileManager.getString(productId + PID_VERSION_TAG, null);
                    // This consults the in-memory map, which is empty after a restart, and the local file.
                    // Persisted entries then fall through to the version and file check below.
                    if (!productFileInfo.isNeedUpgrade() && mFileKeyMap.get(productId) != null && !isFileMissing(productId)) {
                        L.d(TAG, "No need to update DP files");
                        mProductIdCheckSet.remove(productId);
                        continue;
                    }
                    boolean fileMissing = isFileMissing(productId);
                    L.d(TAG, String.format("latestVersion=%s, cacheDpFileVersion =%s, fileMissing=%s ", latestVersion, cacheDpFileVersion, fileMissing));
                    // Even when the cloud asks for an upgrade or the in-memory map is empty, a
                    // matching cached version with the file on disk skips the download. Example:
                    // latest "1.2" with cached "1.2" and the file present releases the id without
                    // downloading; a null cached version leads to a download.
                    if (TextUtils.equals(latestVersion, cacheDpFileVersion) && !fileMissing) {
                        mProductIdCheckSet.remove(productId);
                        continue;
                    }

                    L.d(TAG, "start download dp file，url： " + downloadUrl);
                    // The id stays in flight until a download callback removes it.
                    startDownloadFile(productId, fileName, downloadUrl, EngineFileCacheManager.getCacheDirectory(), productFileInfo.getSize(), latestVersion);
                }

                // Ids for which the cloud returned no entry are released here, so they are not
                // left blocked in the in-flight set.
                for (String productId : currentPidGroup) {
                    boolean found = false;
                    for (ProductCloudFileBean fileBean : result) {
                        if (fileBean != null && TextUtils.equals(productId, fileBean.getProductId())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        mProductIdCheckSet.remove(productId);
                    }
                }
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                L.d(TAG, String.format("errorCode=%s;errorMsg=%s", errorCode, errorMessage));
                mProductIdCheckSet.removeAll(currentPidGroup);
            }
        });
    }

    /**
     * Downloads into saveDir with the expected size. On success the returned path is recorded
     * through putFilePath, the id is released, and the controller is told the file is ready. On
     * error only the id is released, so a later check can retry.
     */
    private void startDownloadFile(final String productId, final String fileName, String downloadUrl, String saveDir, long fileSize, final String latestVersion) {
        OkHttpDownloader downloader = new OkHttpDownloader(ThingSmartSdk.getApplication());
        downloader.setListener(new IDownloader.OnDownloaderListener() {
            @Override
            public void onDownloadFinish(String filePath) {
                if (!TextUtils.isEmpty(filePath)) {
                    L.i(TAG, "filePath=" + filePath + " fileName= " + fileName + " latestVersion=" + latestVersion);
                    // putFilePath runs before the release and the notification, so the
                    // controller's callback can already resolve the file through getFileKey and
                    // getFilePathByFileKey.
                    INSTANCE.putFilePath(productId, fileName, filePath, latestVersion);
                    mProductIdCheckSet.remove(productId);
                    ThingMatterController.INSTANCE.onEngineFileReady(productId);
                }
            }

            @Override
            public void onDownloadError(int code, String error) {
                String s = "OkHttpDownloader Download FirmwareFile Error,code:" + code + ",msg:" + error;
                L.e(TAG, s);
                mProductIdCheckSet.remove(productId);
            }

            @Override
            public void onDownloadProgress(int progress) {
                String s = "OkHttpDownloader DownloadProgress:" + progress;
                L.d(TAG, s);
            }
        });
        downloader.download(downloadUrl, saveDir, fileSize);
    }

    private void clearCheckRecordCache() {
        L.d(TAG, "clearCheckRecordCache.");
        if (mProductIdCheckSet != null) {
            mProductIdCheckSet.clear();
        }
        if (mProductIdSet != null) {
            mProductIdSet.clear();
        }
    }
}
