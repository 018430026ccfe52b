package com.calverex.smart.android.common.cdmbluetooth;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.calverex.smart.android.common.utils.L;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * CDM-Bluetooth Module - MAC Address Utility
 *
 * <p>Provides MAC address validation and normalization utilities.</p>
 * <ul>
 *   <li>Validate MAC address format</li>
 *   <li>Normalize MAC address to uppercase with colon separators</li>
 *   <li>LRU cache for frequently accessed addresses</li>
 * </ul>
 */
public final class MacAddressUtil {

    private static final String TAG = "MacAddressUtil";

    private static final int MAC_FORMATTED_LENGTH = 17;  // XX:XX:XX:XX:XX:XX
    private static final int MAC_HEX_LENGTH = 12;        // XXXXXXXXXXXX
    private static final int CACHE_MAX_SIZE = 100;

    /**
     * The access-ordered LinkedHashMap (third argument true) acts as an LRU. Reads move an entry
     * to the end, and the eldest is dropped once size exceeds 100. It is synchronized because the
     * cache is static and shared.
     */
    private static final Map<String, String> sCache = Collections.synchronizedMap(
            new LinkedHashMap<String, String>(CACHE_MAX_SIZE, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    return size() > CACHE_MAX_SIZE;
                }
            }
    );

    private MacAddressUtil() {
    }

    /**
     * Normalize MAC address to uppercase with colon separators.
     *
     * <p>Input formats supported:</p>
     * <ul>
     *   <li>{@code aa:bb:cc:dd:ee:ff}</li>
     *   <li>{@code AA-BB-CC-DD-EE-FF}</li>
     *   <li>{@code aabbccddeeff}</li>
     *   <li>{@code AABB.CCDD.EEFF}</li>
     * </ul>
     *
     * @param mac MAC address in any supported format
     * @return Normalized MAC address ({@code "AA:BB:CC:DD:EE:FF"}), or null if invalid
     */
    @Nullable
    public static String normalize(@Nullable String mac) {
        if (TextUtils.isEmpty(mac)) {
            return null;
        }

        // Fast path: cache hit
        String cached = sCache.get(mac);
        if (cached != null) {
            return cached;
        }

        // Remove all common separators (colon, hyphen, dot) and whitespace
        String cleaned = mac.trim()
                .replaceAll("\\s+", "")
                .replaceAll("[:\\-.]", "");

        // After separators are stripped, exactly 12 hex digits must remain. Separators may sit
        // anywhere, so "AABBCC-DDEEFF" passes, while "AA:BB:CC:DD:EE" with 10 digits fails.
        if (cleaned.length() != MAC_HEX_LENGTH || !cleaned.matches("[0-9A-Fa-f]{" + MAC_HEX_LENGTH + "}")) {
            L.w(TAG, "Invalid MAC address format: " + mac);
            return null;
        }

        // Convert to uppercase and format with colons
        cleaned = cleaned.toUpperCase(Locale.ROOT);

        StringBuilder sb = new StringBuilder(MAC_FORMATTED_LENGTH);
        // Takes two characters per step with a colon between pairs, so "aabbccddeeff" becomes
        // "AA:BB:CC:DD:EE:FF".
        for (int i = 0; i < MAC_HEX_LENGTH; i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(cleaned, i, i + 2);
        }

        String formatted = sb.toString();

        // Cache result
        sCache.put(mac, formatted);
        // Caching the formatted form too makes later calls with normalized input hit the cache.
        // One call can add two entries.
        if (!mac.equals(formatted)) {
            sCache.put(formatted, formatted);
        }

        return formatted;
    }

    /**
     * Validate MAC address.
     *
     * @param mac MAC address to validate
     * @return true if valid (can be normalized), false otherwise
     */
    public static boolean isValid(@Nullable String mac) {
        return normalize(mac) != null;
    }

    /**
     * Clear the internal cache.
     */
    public static void clearCache() {
        sCache.clear();
    }
}
