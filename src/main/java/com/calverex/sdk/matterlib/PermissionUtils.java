/*
 * Checks one runtime permission, and counts a null context as lacking it.
 */
package com.calverex.sdk.matterlib;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionUtils {
    private PermissionUtils() {
    }

    /** Whether the app lacks the permission. */
    public static boolean lacksPermission(Context context, String permission) {
        // Any state other than PERMISSION_GRANTED returns true.
        return context == null || context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
    }
}
