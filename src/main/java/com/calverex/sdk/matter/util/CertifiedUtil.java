package com.calverex.sdk.matter.util;

import com.calverex.smart.android.base.utils.PreferencesUtil;
import com.calverex.smart.android.common.utils.L;

/**
 * The Matter log, and the certification mode (preference "matter_certification_mode" = "1") in which nodes are
 * reached on the standard port 5540; its steps are logged at info level.
 */
public final class CertifiedUtil {
    private CertifiedUtil() {
    }

    public static boolean isCertificationMode() {
        return "1".equals(PreferencesUtil.getString("matter_certification_mode"));
    }

    public static void d(String tag, String message) {
        L.d(tag, message);
    }

    public static void e(String tag, String message) {
        L.e(tag, message);
    }

    public static void e(String tag, String message, Throwable error) {
        L.e(tag, message, error);
    }

    /** A step of pairing. */
    public static void logStep(String tag, String message) {
        L.i(tag, "[step] " + message);
    }
}
