/*
 * A process-wide cache of scanned mesh beacons, keyed by normalized MAC, plus the pair credentials
 * and node ids tied to each beacon's "generation" string (normalized mac, auth code and device
 * rand joined by "|"). When a rescan of a known beacon carries a different generation,
 * addSearchDeviceBean drops that beacon's credential and its pre-request entries, so an old
 * pairKey is not reused. Callers fetch a key for a generation, then store it through
 * commitCredential or putCredentialIfCurrent, which reject it if the latest cached bean has since
 * changed. A separate pre-request area, keyed by meshId|generation, holds node ids and pair keys
 * fetched ahead of time; clearCache empties every map.
 */
package com.calverex.sdk.beacon.core.transfer;

import android.text.TextUtils;

import com.calverex.smart.android.blemesh.bean.SearchDeviceBean;
import com.calverex.smart.android.common.utils.L;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Single-constant enum, so INSTANCE is the one shared cache; the mutating methods synchronize on
 * it.
 */
public enum BeaconMeshScanCache {
    INSTANCE;

    private static final String TAG = "BeaconMeshScanCache";
    /**
     * Mesh id prefix used to rebuild pre-request keys when a generation is invalidated; null until
     * set, and empty after clearPreReqCache, in which case invalidation skips the pre-request
     * maps.
     */
    private String preReqMeshId;
    public final Map<String, SearchDeviceBean> searchDeviceBeanMap = new ConcurrentHashMap();
    /**
     * One credential per normalized mac, replaced whenever a newer generation is committed.
     */
    public final Map<String, PairCredential> credentialMap = new ConcurrentHashMap();
    public final Map<String, Integer> nodeIdMap = new ConcurrentHashMap();
    /**
     * Keys here and in preReqPairKeyMap are meshId|generation strings passed through normalizeMac,
     * so colons are stripped and letters upper-cased.
     */
    public final Map<String, Integer> preReqNodeIdMap = new ConcurrentHashMap();
    public final Map<String, String> preReqPairKeyMap = new ConcurrentHashMap();

    /**
     * Immutable record of the generation a pairKey was obtained for, the rand taken from it, and
     * the key.
     */
    public static final class PairCredential {
        public final String generation;
        public final String deviceRand;
        public final String pairKey;

        public PairCredential(String generation, String deviceRand, String pairKey) {
            this.generation = generation;
            this.deviceRand = deviceRand;
            this.pairKey = pairKey;
        }

        /**
         * Generation is not checked; only rand and key must be non-empty.
         */
        public boolean isComplete() {
            return !TextUtils.isEmpty(deviceRand) && !TextUtils.isEmpty(pairKey);
        }

        @Override
        public String toString() {
            // Only the generation is printed; rand and pairKey are left out of logs.
            return "PairCredential{generation='" + generation + "'}";
        }
    }

    /**
     * Returns true only when generation actually changed (old rand vs new rand both present).
     * Caller should re-fetch pairKey when true.
     */
    public synchronized boolean addSearchDeviceBean(SearchDeviceBean bean) {
        if (bean == null || TextUtils.isEmpty(bean.getMacAdress())) {
            L.e(TAG, "[addScanDeviceBean] bean is NULL!!!");
            return false;
        }
        String mac = normalizeMac(bean.getMacAdress());
        // put replaces the entry either way; a first sighting has nothing to compare against and
        // reports no change.
        SearchDeviceBean oldBean = searchDeviceBeanMap.put(mac, bean);
        if (oldBean == null) {
            return false;
        }
        // keep the previously known mesh address when the new bean has none
        if (bean.getMeshAddress() == 0 && oldBean.getMeshAddress() != 0) {
            bean.setMeshAddress(oldBean.getMeshAddress());
        }
        String oldGen = generationOf(oldBean);
        String newGen = generationOf(bean);
        // Both rands must be present, e.g. old rand "r1" and new rand "r2" give "AABB|x|r1" versus
        // "AABB|x|r2", so the result is true; a new bean with an empty rand keeps the credential
        // and returns false. A changed auth code with the same rand also counts.
        boolean randChanged = !TextUtils.isEmpty(oldBean.getDeviceRand())
                && !TextUtils.isEmpty(bean.getDeviceRand())
                && !TextUtils.equals(oldGen, newGen);
        if (randChanged) {
            L.i(TAG, "[addSearchDeviceBean] generation changed, mac:" + mac
                    + ", old rand:" + oldBean.getDeviceRand()
                    + ", new rand:" + bean.getDeviceRand()
                    + ", drop expired pairKey");
            // The old generation is passed so the pre-request entries built from the previous
            // beacon are the ones removed.
            invalidateCredential(mac, oldGen);
        }
        return randChanged;
    }

    /**
     * Adds the bean only if no bean is cached yet for its mac.
     */
    public synchronized void addSearchDeviceBeanIfAbsent(SearchDeviceBean bean) {
        if (bean == null || TextUtils.isEmpty(bean.getMacAdress())) {
            return;
        }
        String mac = normalizeMac(bean.getMacAdress());
        // An existing bean is never overwritten here, so no generation comparison or mesh address
        // merge happens.
        if (searchDeviceBeanMap.containsKey(mac)) {
            return;
        }
        L.i(TAG, "[addSearchDeviceBeanIfAbsent] fill cache, mac:" + mac);
        searchDeviceBeanMap.put(mac, bean);
    }

    public SearchDeviceBean get(String deviceId) {
        // Normalizing lets "aa:bb:cc" and "AABBCC" reach the same entry.
        return searchDeviceBeanMap.get(normalizeMac(deviceId));
    }

    public void setPreReqMeshId(String meshId) {
        L.d(TAG, "[setPreReqMeshId] preReqMeshId:" + meshId);
        this.preReqMeshId = meshId;
    }

    public String getPreReqMeshId() {
        return this.preReqMeshId;
    }

    public synchronized void clearPreReqCache() {
        this.preReqMeshId = "";
        this.preReqNodeIdMap.clear();
        this.preReqPairKeyMap.clear();
        L.e(TAG, "[clearPreReqCache] ");
    }

    public synchronized void clearCache() {
        this.searchDeviceBeanMap.clear();
        this.credentialMap.clear();
        this.nodeIdMap.clear();
        // Nested call is fine because synchronized locks are reentrant on INSTANCE.
        clearPreReqCache();
        L.i(TAG, "[clearCache] ");
    }

    /**
     * Node ids and beans stay, so only pair keys must be fetched again.
     */
    public synchronized void clearPairKey() {
        this.credentialMap.clear();
    }

    /**
     * Pre-request entries are keyed differently and are left untouched.
     */
    public synchronized void remove(String mac) {
        this.searchDeviceBeanMap.remove(normalizeMac(mac));
        this.credentialMap.remove(normalizeMac(mac));
        this.nodeIdMap.remove(normalizeMac(mac));
    }

    public synchronized void removeReqCache(String deviceId) {
        this.preReqNodeIdMap.remove(normalizeMac(deviceId));
        this.preReqPairKeyMap.remove(normalizeMac(deviceId));
    }

    public String getLatestDeviceRand(String deviceId) {
        SearchDeviceBean bean = searchDeviceBeanMap.get(normalizeMac(deviceId));
        return bean == null ? null : bean.getDeviceRand();
    }

    /** Returns the generation of the latest cached bean, or null if it has no device rand. */
    public String latestGenerationOf(String mac) {
        SearchDeviceBean bean = searchDeviceBeanMap.get(normalizeMac(mac));
        // No rand means no usable generation, which isCredentialFresh treats as fresh.
        if (bean == null || TextUtils.isEmpty(bean.getDeviceRand())) {
            return null;
        }
        return generationOf(bean);
    }

    /** Whether the caller-held generation still matches the latest cached beacon. */
    public boolean isCredentialFresh(String mac, String generation) {
        String latest = latestGenerationOf(mac);
        // Lenient: when either side is unknown the credential is assumed current, unlike
        // putCredentialIfCurrent, which rejects an unknown latest generation.
        if (TextUtils.isEmpty(latest) || TextUtils.isEmpty(generation)) {
            return true;
        }
        return TextUtils.equals(latest, generation);
    }

    /** Stores pairKey and nodeId atomically, only if generation is still current. */
    public synchronized boolean commitCredential(String mac, String generation, String pairKey, int nodeId) {
        // The node id is stored only if the key was accepted, and both happen under one lock so
        // readers never see a node id for a rejected key.
        if (!putCredentialIfCurrent(mac, generation, pairKey)) {
            return false;
        }
        addNodeId(mac, nodeId);
        return true;
    }

    /** Stores pairKey only if generation matches the latest cached beacon. */
    public synchronized boolean putCredentialIfCurrent(String mac, String generation, String pairKey) {
        String normalized = normalizeMac(mac);
        if (TextUtils.isEmpty(pairKey) || TextUtils.isEmpty(generation)) {
            L.e(TAG, "[putCredentialIfCurrent] pairKey or generation is NULL, mac:" + normalized);
            return false;
        }
        String latest = latestGenerationOf(normalized);
        if (TextUtils.isEmpty(latest) || !TextUtils.equals(latest, generation)) {
            L.e(TAG, "[putCredentialIfCurrent] generation is stale, drop it. mac:" + normalized
                    + ", expected:" + generation + ", current:" + latest);
            return false;
        }
        // Rand is taken from the text after the last "|", e.g. "AABB|x|r1" gives "r1".
        String rand = deviceRandOfGeneration(generation);
        credentialMap.put(normalized, new PairCredential(generation, rand, pairKey));
        L.i(TAG, "[putCredentialIfCurrent] mac:" + normalized + ", generation:" + generation);
        return true;
    }

    /** Drops the credential of the normalized mac and the pre-request cache of the given generation. */
    private void invalidateCredential(String mac, String generation) {
        credentialMap.remove(mac);
        if (TextUtils.isEmpty(preReqMeshId) || TextUtils.isEmpty(generation)) {
            return;
        }
        // Rebuilds the same meshId|generation form that buildPreReqKey produces for the old bean;
        // removeReqCache normalizes it.
        removeReqCache(preReqMeshId + SEP + generation);
    }

    public PairCredential getCredential(String mac) {
        return credentialMap.get(normalizeMac(mac));
    }

    public String getPairKey(String mac) {
        PairCredential credential = credentialMap.get(normalizeMac(mac));
        if (credential == null) {
            return null;
        }
        return credential.pairKey;
    }

    /**
     * A missing entry returns 0, which callers cannot tell apart from a stored 0.
     */
    public int getNodeId(String deviceId) {
        String macAddress = normalizeMac(deviceId);
        Integer nodeId = nodeIdMap.get(macAddress);
        if (nodeId == null) {
            L.e(TAG, "[getNodeId] not nodeId cache:" + deviceId);
            return 0;
        }
        L.i(TAG, "[getNodeId] mac:" + deviceId + ", nodeId:" + nodeId);
        return nodeId;
    }

    public synchronized void addNodeId(String deviceId, int nodeId) {
        L.i(TAG, "[addNodeId] mac:" + deviceId + ", nodeId:" + nodeId);
        this.nodeIdMap.put(normalizeMac(deviceId), nodeId);
    }

    public synchronized void addPreReqNodeId(String cacheId, int nodeId) {
        L.i(TAG, "[addPreReqNodeId] key:" + cacheId + ", nodeId:" + nodeId);
        // cacheId is normalized like a mac, so the get methods must be given the same raw key to
        // match.
        this.preReqNodeIdMap.put(normalizeMac(cacheId), nodeId);
    }

    public synchronized void addPreReqPairKey(String cacheId, String pairKey) {
        this.preReqPairKeyMap.put(normalizeMac(cacheId), pairKey);
    }

    public String getPreReqPairKey(String cacheId) {
        return this.preReqPairKeyMap.get(normalizeMac(cacheId));
    }

    public int getPreReqNodeId(String cacheId) {
        String macAddress = normalizeMac(cacheId);
        Integer nodeId = this.preReqNodeIdMap.get(macAddress);
        if (nodeId == null) {
            L.e(TAG, "[getPreReqNodeId] not nodeId cache:" + cacheId);
            return 0;
        }
        L.i(TAG, "[getPreReqNodeId] key:" + cacheId + ", nodeId:" + nodeId);
        return nodeId;
    }

    private static final String SEP = "|";

    public static String buildPreReqKey(String meshId, String mac, String authCode, String deviceRand) {
        // Both overloads build the same key for the same mac, auth code and rand, since the
        // generation is derived identically.
        return meshId + SEP + generationOf(mac, authCode, deviceRand);
    }

    public static String buildPreReqKey(String meshId, SearchDeviceBean bean) {
        return meshId + SEP + generationOf(bean);
    }

    public static String normalizeMac(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return "";
        }
        // "aa:bb:cc" becomes "AABBCC"; empty or null input becomes "", so all such calls share the
        // "" key.
        return mac.replaceAll(":", "").toUpperCase();
    }

    public static String generationOf(String mac, String authCode, String deviceRand) {
        // Null parts are concatenated as "null", e.g. mac "aa:bb", auth null, rand "r" gives
        // "AABB|null|r".
        return normalizeMac(mac) + SEP + authCode + SEP + deviceRand;
    }

    public static String generationOf(SearchDeviceBean bean) {
        if (bean == null) {
            return null;
        }
        // A bean with no mac still yields a generation, with an empty mac part.
        return generationOf(bean.getMacAdress(), bean.getAuth(), bean.getDeviceRand());
    }

    private static String deviceRandOfGeneration(String generation) {
        if (TextUtils.isEmpty(generation)) {
            return null;
        }
        int i = generation.lastIndexOf(SEP);
        if (i < 0) {
            return null;
        }
        return generation.substring(i + 1);
    }
}
