package com.calverex.smart.android.common.cdmbluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.calverex.smart.android.common.cdmbluetooth.model.CdmBlePermissionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * CDM-Bluetooth Module - Permission Helper
 * 
 * <p>Utility class for checking BLE-related permissions and system state.</p>
 * <ul>
 *   <li>Permission checking based on Android API level</li>
 *   <li>Bluetooth state validation</li>
 *   <li>Support for Android 12+ (API 31+) new permissions</li>
 * </ul>
 */
public class CdmBlePermissionHelper {
    
    private static final String TAG = "CdmBlePermissionHelper";
    
    /** Minimum API level for CDM feature */
    public static final int MIN_API_LEVEL_CDM = 26;  // Android O
    
    /** Minimum API level for DevicePresence feature */
    public static final int MIN_API_LEVEL_PRESENCE = 31;  // Android S
    
    /**
     * Check all required permissions and system state
     *
     * @param context Application context
     * @return Permission check result containing status and missing permissions
     */
    @NonNull
    public static CdmBlePermissionResult checkPermissions(@NonNull Context context) {
        CdmBlePermissionResult.Builder builder = new CdmBlePermissionResult.Builder();

        // Check API level
        int apiLevel = Build.VERSION.SDK_INT;
        // Below API 26 the method returns at once with versionSupported false. The Bluetooth and
        // permission fields are left unset.
        boolean apiSupported = apiLevel >= MIN_API_LEVEL_CDM;

        builder.setCurrentApiLevel(apiLevel)
               .setMinApiLevel(MIN_API_LEVEL_CDM)
               .setVersionSupported(apiSupported);

        if (!apiSupported) {
            return builder
                    .setReady(false)
                    .setErrorMessage("System version not supported (requires API " + MIN_API_LEVEL_CDM + ")")
                    .build();
        }

        // Check Bluetooth availability
        BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // getSystemService may return null. No manager and no adapter are both reported as
        // Bluetooth not available.
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        boolean bluetoothAvailable = adapter != null;
        boolean bluetoothEnabled = bluetoothAvailable && adapter.isEnabled();

        builder.setBluetoothAvailable(bluetoothAvailable)
               .setBluetoothEnabled(bluetoothEnabled);

        // Checks run in order: version, availability, enabled, permissions. Only the first failure
        // sets the error message, and permissions are not checked while Bluetooth is off.
        if (!bluetoothAvailable) {
            return builder
                    .setReady(false)
                    .setErrorMessage("Bluetooth not available")
                    .build();
        }

        if (!bluetoothEnabled) {
            return builder
                    .setReady(false)
                    .setErrorMessage("Bluetooth is disabled")
                    .build();
        }

        // Check permissions
        List<String> missingPermissions = getMissingPermissions(context);
        builder.setMissingPermissions(missingPermissions);

        boolean ready = missingPermissions.isEmpty();
        builder.setReady(ready);

        if (!ready) {
            // The message carries only the count. The names are in missingPermissions.
            builder.setErrorMessage("Missing permissions: " + missingPermissions.size());
        }
        
        return builder.build();
    }
    
    /**
     * Get list of missing permissions
     *
     * @param context Application context
     * @return List of missing permission names
     */
    @NonNull
    public static List<String> getMissingPermissions(@NonNull Context context) {
        List<String> missing = new ArrayList<>();

        // From API 31 only SCAN and CONNECT are checked, with no location permission. On API 29
        // and 30 fine location is checked, on API 26 to 28 coarse location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ (API 31+)
            if (!hasPermission(context, Manifest.permission.BLUETOOTH_SCAN)) {
                missing.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (!hasPermission(context, Manifest.permission.BLUETOOTH_CONNECT)) {
                missing.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        } else {
            // Android 11 and below
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ uses fine location
                if (!hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
            } else {
                // Android 9 and below
                if (!hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
            }

            // Below API 31 the legacy BLUETOOTH and BLUETOOTH_ADMIN permissions are checked on top
            // of location.
            if (!hasPermission(context, Manifest.permission.BLUETOOTH)) {
                missing.add(Manifest.permission.BLUETOOTH);
            }
            if (!hasPermission(context, Manifest.permission.BLUETOOTH_ADMIN)) {
                missing.add(Manifest.permission.BLUETOOTH_ADMIN);
            }
        }
        
        return missing;
    }
    
    /**
     * Check if a specific permission is granted
     */
    public static boolean hasPermission(@NonNull Context context, @NonNull String permission) {
        return ContextCompat.checkSelfPermission(context, permission) 
                == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Check if all required permissions are granted
     */
    public static boolean hasAllPermissions(@NonNull Context context) {
        // Ignores API level and Bluetooth state, unlike checkPermissions.
        return getMissingPermissions(context).isEmpty();
    }
    
    /**
     * Check if Bluetooth adapter is available
     */
    public static boolean isBluetoothAvailable(@NonNull Context context) {
        BluetoothManager bluetoothManager = 
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager != null && bluetoothManager.getAdapter() != null;
    }
    
    /**
     * Check if Bluetooth is enabled
     */
    public static boolean isBluetoothEnabled(@NonNull Context context) {
        BluetoothManager bluetoothManager = 
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        return adapter != null && adapter.isEnabled();
    }
    
    /**
     * Check if device supports BLE
     */
    public static boolean isBleSupported(@NonNull Context context) {
        // Reports hardware capability only. Whether the adapter exists or is on is checked
        // separately.
        return context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
    
    /**
     * Check if DevicePresenceListener is supported
     */
    public static boolean isPresenceListenerSupported() {
        // Depends on API level alone, not on Bluetooth state or permissions.
        return Build.VERSION.SDK_INT >= MIN_API_LEVEL_PRESENCE;
    }
    
    /**
     * Get required permissions for current API level
     */
    @NonNull
    public static String[] getRequiredPermissions() {
        // This is the same set getMissingPermissions checks, listed in a different order. Keep the
        // two in step when changing either.
        List<String> permissions = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ (API 31+)
            permissions.add(Manifest.permission.BLUETOOTH_SCAN);
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            // Android 11 and below
            permissions.add(Manifest.permission.BLUETOOTH);
            permissions.add(Manifest.permission.BLUETOOTH_ADMIN);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            } else {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        }
        
        return permissions.toArray(new String[0]);
    }
}
