package com.calverex.smart.android.common.cdmwifi;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;

/**
 * What Wi-Fi companion association needs: the Wi-Fi permissions (nearby Wi-Fi devices from API 33,
 * fine location before) and Wi-Fi switched on.
 */
final class CdmWifiPermissionHelper {
    private CdmWifiPermissionHelper() {
    }

    static boolean hasAllPermissions(Context context) {
        String nearby = Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.NEARBY_WIFI_DEVICES : Manifest.permission.ACCESS_FINE_LOCATION;
        for (String permission : new String[] {Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, nearby}) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    static boolean isWifiEnabled(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi != null && wifi.isWifiEnabled();
    }
}
