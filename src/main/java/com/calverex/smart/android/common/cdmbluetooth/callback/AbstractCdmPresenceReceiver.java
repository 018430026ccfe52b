package com.calverex.smart.android.common.cdmbluetooth.callback;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calverex.smart.android.common.cdmbluetooth.CdmPresenceEventType;
import com.calverex.smart.android.common.utils.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * CDM (Companion Device Manager) Presence Event Abstract Broadcast Receiver
 *
 * <p>Parses CDM presence event broadcasts and converts them to semantic callbacks.</p>
 *
 * <p>Processing events:</p>
 * <ul>
 *   <li>BLE_APPEARED - BLE device appeared -> onDeviceAppeared()</li>
 *   <li>BLE_DISAPPEARED - BLE device no longer visible -> onDeviceDisappeared()</li>
 *   <li>BT_CONNECTED - Bluetooth device connected -> onDeviceConnected()</li>
 *   <li>BT_DISCONNECTED - Bluetooth device disconnected -> onDeviceDisconnected()</li>
 *   <li>SERVICE_WAKE_HINT - list of device addresses -> onServiceWakeHint()</li>
 * </ul>
 *
 * <p>Device identification: an event needs an address or an associationId; events carrying
 * neither are ignored. When only the associationId is present, the address passed to the
 * callbacks is an empty string.</p>
 */
public abstract class AbstractCdmPresenceReceiver extends BroadcastReceiver {

    private static final String TAG = "CdmPresenceReceiver";

    /**
     * Special identifier when association ID is unknown
     */
    public static final int ASSOCIATION_ID_UNKNOWN = -1;

    /**
     * CDM presence event broadcast Action
     */
    public static final String ACTION_CDM_PRESENCE_EVENT = "com.calverex.cdm.ACTION_PRESENCE_EVENT";

    /**
     * Extra key list
     */
    public static final String EXTRA_EVENT_TYPE = "cdm_event_type";
    public static final String EXTRA_ADDRESS = "cdm_address";
    public static final String EXTRA_ASSOCIATION_ID = "cdm_association_id";
    public static final String EXTRA_NAME = "cdm_name";
    public static final String EXTRA_ADDRESS_LIST = "cdm_address_list";

    /**
     * Final so subclasses only see parsed callbacks. A null intent or any other action is dropped
     * silently.
     */
    @Override
    public final void onReceive(@Nullable Context context, @Nullable Intent intent) {
        if (null == intent) {
            return;
        }

        if (!ACTION_CDM_PRESENCE_EVENT.equals(intent.getAction())) {
            return;
        }

        // A missing type extra reads as -1 and goes through the same lookup. Any value the lookup
        // does not map is dropped below.
        int typeValue = intent.getIntExtra(EXTRA_EVENT_TYPE, -1);
        CdmPresenceEventType eventType = CdmPresenceEventType.fromSystemValue(typeValue);

        if (eventType == null) {
            // Unrecognized event type - drop and warn
            L.w(TAG, "Received unknown CDM presence event type: " + typeValue);
            return;
        }

        // Callbacks get the application context when there is one, otherwise the context passed
        // in. With neither, the event is dropped.
        Context appContext = context != null ? context.getApplicationContext() : null;
        if (appContext == null) {
            appContext = context;
        }
        if (appContext == null) {
            L.w(TAG, "Received CDM presence event without context");
            return;
        }

        dispatchByType(appContext, intent, eventType);
    }

    /**
     * There is no default branch, so an event type not listed here is silently ignored.
     */
    private void dispatchByType(@NonNull Context context, @NonNull Intent intent,
                                @NonNull CdmPresenceEventType eventType) {
        switch (eventType) {
            case BLE_APPEARED:
            case BLE_DISAPPEARED:
            case BT_CONNECTED:
            case BT_DISCONNECTED:
                dispatchDeviceEvent(context, intent, eventType);
                break;
            case SERVICE_WAKE_HINT:
                dispatchServiceWakeHint(context, intent);
                break;
        }
    }

    /**
     * Handle device events (BLE_APPEARED / BLE_DISAPPEARED / BT_CONNECTED / BT_DISCONNECTED)
     */
    private void dispatchDeviceEvent(@NonNull Context context, @NonNull Intent intent,
                                     @NonNull CdmPresenceEventType eventType) {
        // A sender that puts ASSOCIATION_ID_UNKNOWN explicitly looks the same as one that omits
        // the extra.
        String address = intent.getStringExtra(EXTRA_ADDRESS);
        int associationId = intent.getIntExtra(EXTRA_ASSOCIATION_ID, ASSOCIATION_ID_UNKNOWN);

        // An empty address counts as absent, the same as null.
        boolean addressProvided = address != null && !address.isEmpty();
        boolean associationIdProvided = associationId != ASSOCIATION_ID_UNKNOWN;
        if (!addressProvided && !associationIdProvided) {
            // Neither address nor associationId provided - drop and warn
            L.w(TAG, "Received CDM presence event with no identifier "
                    + "(address & id both empty), ignored");
            return;
        }
        String name = intent.getStringExtra(EXTRA_NAME);

        L.i(TAG, "CDM presence event: type=" + eventType
                + ", address=" + address
                + ", id=" + associationId
                + ", name=" + name);

        // Never null from here on. An empty string tells the four-argument hooks that only the
        // associationId is known.
        String deviceAddress = addressProvided ? address : "";

        switch (eventType) {
            case BLE_APPEARED:
                onDeviceAppeared(context, deviceAddress, name, associationId);
                break;
            case BLE_DISAPPEARED:
                onDeviceDisappeared(context, deviceAddress, name, associationId);
                break;
            case BT_CONNECTED:
                onDeviceConnected(context, deviceAddress, name, associationId);
                break;
            case BT_DISCONNECTED:
                onDeviceDisconnected(context, deviceAddress, name, associationId);
                break;
            default:
                // Not reached (SERVICE_WAKE_HINT is handled separately)
                break;
        }
    }

    /**
     * Handle SERVICE_WAKE_HINT
     */
    private void dispatchServiceWakeHint(@NonNull Context context, @NonNull Intent intent) {
        // When the extra is missing, an immutable empty list is passed, so onServiceWakeHint never
        // gets null and must not add to it.
        List<String> addressList = intent.getStringArrayListExtra(EXTRA_ADDRESS_LIST);
        if (null == addressList) {
            addressList = Collections.emptyList();
        }

        L.i(TAG, "CDM presence event: type=" + CdmPresenceEventType.SERVICE_WAKE_HINT
                + ", addressList=" + addressList);

        onServiceWakeHint(context, addressList);
    }

    /**
     * Called when an associated BLE device becomes visible
     *
     * @param context       Context
     * @param address       Device MAC address, empty when only the associationId is known
     * @param name          Device name (may be null)
     * @param associationId CDM association ID, {@link #ASSOCIATION_ID_UNKNOWN} when only the address is provided
     */
    public void onDeviceAppeared(@NonNull Context context, @NonNull String address,
                                 @Nullable String name, int associationId) {
        // Forwards to the three-argument hook only when the address is known, so id-only events
        // never reach it. An override that skips super also stops that forwarding.
        if (!address.isEmpty()) {
            onDeviceAppeared(context, address, name);
        }
    }

    /**
     * Called when an associated BLE device is no longer visible
     *
     * @param context       Context
     * @param address       Device MAC address, empty when only the associationId is known
     * @param name          Device name (may be null)
     * @param associationId CDM association ID, {@link #ASSOCIATION_ID_UNKNOWN} when only the address is provided
     */
    public void onDeviceDisappeared(@NonNull Context context, @NonNull String address,
                                    @Nullable String name, int associationId) {
        // Same forwarding rule as onDeviceAppeared: empty address means the three-argument hook is
        // not called.
        if (!address.isEmpty()) {
            onDeviceDisappeared(context, address, name);
        }
    }

    /**
     * Called when an associated Bluetooth device connects
     *
     * @param context       Context
     * @param address       Device MAC address, empty when only the associationId is known
     * @param name          Device name (may be null)
     * @param associationId CDM association ID, {@link #ASSOCIATION_ID_UNKNOWN} when only the address is provided
     */
    public void onDeviceConnected(@NonNull Context context, @NonNull String address,
                                  @Nullable String name, int associationId) {
        // Same forwarding rule as onDeviceAppeared.
        if (!address.isEmpty()) {
            onDeviceConnected(context, address, name);
        }
    }

    /**
     * Called when an associated Bluetooth device disconnects
     *
     * @param context       Context
     * @param address       Device MAC address, empty when only the associationId is known
     * @param name          Device name (may be null)
     * @param associationId CDM association ID, {@link #ASSOCIATION_ID_UNKNOWN} when only the address is provided
     */
    public void onDeviceDisconnected(@NonNull Context context, @NonNull String address,
                                     @Nullable String name, int associationId) {
        // Same forwarding rule as onDeviceAppeared.
        if (!address.isEmpty()) {
            onDeviceDisconnected(context, address, name);
        }
    }

    /**
     * Called when an associated BLE device becomes visible and its address is known
     * Convenience method: callers who only need the address can override this instead
     *
     * @param context Context
     * @param address Device MAC address
     * @param name    Device name (may be null)
     */
    public void onDeviceAppeared(@NonNull Context context, @NonNull String address,
                                 @Nullable String name) {
    }

    /**
     * Called when an associated BLE device is no longer visible and its address is known
     * Convenience method: callers who only need the address can override this instead
     *
     * @param context Context
     * @param address Device MAC address
     * @param name    Device name (may be null)
     */
    public void onDeviceDisappeared(@NonNull Context context, @NonNull String address,
                                    @Nullable String name) {
    }

    /**
     * Called when an associated Bluetooth device connects and its address is known
     * Convenience method: callers who only need the address can override this instead
     *
     * @param context Context
     * @param address Device MAC address
     * @param name    Device name (may be null)
     */
    public void onDeviceConnected(@NonNull Context context, @NonNull String address,
                                  @Nullable String name) {
    }

    /**
     * Called when an associated Bluetooth device disconnects and its address is known
     * Convenience method: callers who only need the address can override this instead
     *
     * @param context Context
     * @param address Device MAC address
     * @param name    Device name (may be null)
     */
    public void onDeviceDisconnected(@NonNull Context context, @NonNull String address,
                                     @Nullable String name) {
    }

    /**
     * Called for a SERVICE_WAKE_HINT event
     *
     * @param context     Context
     * @param addressList Device addresses carried by the event (empty if none)
     */
    public void onServiceWakeHint(@NonNull Context context, @NonNull List<String> addressList) {
    }

    /**
     * Send a device event broadcast to the receivers registered in the host app
     *
     * @param context   Context
     * @param address   Device MAC address
     * @param name      Device name (may be null)
     * @param eventType Event type
     */
    public static void sendEventToHost(@NonNull Context context, @NonNull String address,
                                       @Nullable String name, @NonNull CdmPresenceEventType eventType) {
        // Sends with no associationId, so the event is identified by address only. An empty
        // address here makes the receiving side drop it.
        sendEventToHost(context, address, name, eventType, ASSOCIATION_ID_UNKNOWN);
    }

    /**
     * Send a device event broadcast to the receivers registered in the host app (with associationId)
     *
     * <p>Carries address and associationId together; each receiver chooses whether to use the associationId.</p>
     *
     * @param context       Context
     * @param address       Device MAC address, may be empty when only associationId is known
     * @param name          Device name (may be null)
     * @param eventType     Event type
     * @param associationId CDM association ID, {@link #ASSOCIATION_ID_UNKNOWN} indicates unknown
     */
    public static void sendEventToHost(@NonNull Context context, @NonNull String address,
                                       @Nullable String name, @NonNull CdmPresenceEventType eventType,
                                       int associationId) {
        L.d(TAG, "sendEventToHost start: eventType=" + eventType
                + ", address=" + address
                + ", id=" + associationId
                + ", name=" + name
                + ", package=" + context.getPackageName());

        Intent hintIntent = new Intent(ACTION_CDM_PRESENCE_EVENT);
        // The receiver decodes this through fromSystemValue, so the system value, not the enum
        // ordinal, is what travels in the intent.
        hintIntent.putExtra(EXTRA_EVENT_TYPE, eventType.getSystemValue());
        // Always put, even when empty. The receiver treats an empty address as absent.
        hintIntent.putExtra(EXTRA_ADDRESS, address);
        hintIntent.putExtra(EXTRA_ASSOCIATION_ID, associationId);
        // Left out when null, so the receiver reads a null name.
        if (name != null) {
            hintIntent.putExtra(EXTRA_NAME, name);
        }

        // Limits resolution to receivers inside this app's own package.
        hintIntent.setPackage(context.getPackageName());

        // Any exception from lookup or sending is logged and swallowed; callers get no failure
        // signal.
        try {
            PackageManager pm = context.getPackageManager();
            // Only receivers declared in the manifest are resolved; receivers registered at
            // runtime with registerReceiver are not reached.
            List<ResolveInfo> resolveInfos = pm.queryBroadcastReceivers(hintIntent, PackageManager.GET_RESOLVED_FILTER);

            if (null == resolveInfos || resolveInfos.isEmpty()) {
                L.w(TAG, "No registered AbstractCdmPresenceReceiver found in host app");
                return;
            }

            L.d(TAG, "sendEventToHost resolved " + resolveInfos.size() + " receiver(s)");
            for (ResolveInfo resolveInfo : resolveInfos) {
                if (resolveInfo.activityInfo == null) {
                    L.d(TAG, "sendEventToHost skip receiver: empty activityInfo");
                    continue;
                }
                L.d(TAG, "sendEventToHost -> " + resolveInfo.activityInfo.packageName + "/" + resolveInfo.activityInfo.name);
                // Each receiver gets its own explicit copy with the component set, since an
                // explicit intent reaches a manifest receiver directly.
                Intent explicitIntent = new Intent(hintIntent);
                explicitIntent.setComponent(new ComponentName(
                        resolveInfo.activityInfo.packageName,
                        resolveInfo.activityInfo.name));
                context.sendBroadcast(explicitIntent);
            }

            // The count includes entries skipped for a missing activityInfo.
            L.d(TAG, "CDM event dispatched to " + resolveInfos.size()
                    + " receiver(s): " + eventType + " address=" + address);

        } catch (Exception e) {
            L.e(TAG, "Failed to send CDM presence event broadcast", e);
        }
    }

    /**
     * Send a SERVICE_WAKE_HINT broadcast to the receivers registered in the host app
     *
     * @param context     Context
     * @param addressList Device addresses to carry
     */
    public static void sendServiceWakeHintToHost(@NonNull Context context,
                                                 @NonNull List<String> addressList) {
        L.d(TAG, "sendServiceWakeHintToHost start: addressList=" + addressList
                + ", package=" + context.getPackageName());

        Intent hintIntent = new Intent(ACTION_CDM_PRESENCE_EVENT);
        hintIntent.putExtra(EXTRA_EVENT_TYPE, CdmPresenceEventType.SERVICE_WAKE_HINT.getSystemValue());
        // Copied into a new ArrayList because the extra needs that type. Later changes to the
        // caller's list do not reach the intent.
        hintIntent.putStringArrayListExtra(EXTRA_ADDRESS_LIST, new ArrayList<>(addressList));

        // Same package restriction and per-receiver explicit delivery as sendEventToHost.
        hintIntent.setPackage(context.getPackageName());

        try {
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> resolveInfos = pm.queryBroadcastReceivers(hintIntent, PackageManager.GET_RESOLVED_FILTER);

            if (null == resolveInfos || resolveInfos.isEmpty()) {
                L.w(TAG, "No registered AbstractCdmPresenceReceiver found in host app");
                return;
            }

            L.d(TAG, "sendServiceWakeHintToHost resolved " + resolveInfos.size() + " receiver(s)");
            for (ResolveInfo resolveInfo : resolveInfos) {
                if (resolveInfo.activityInfo == null) {
                    L.d(TAG, "sendServiceWakeHintToHost skip receiver: empty activityInfo");
                    continue;
                }
                L.d(TAG, "sendServiceWakeHintToHost -> " + resolveInfo.activityInfo.packageName + "/" + resolveInfo.activityInfo.name);
                Intent explicitIntent = new Intent(hintIntent);
                explicitIntent.setComponent(new ComponentName(
                        resolveInfo.activityInfo.packageName,
                        resolveInfo.activityInfo.name));
                context.sendBroadcast(explicitIntent);
            }

            L.d(TAG, "CDM service wake hint dispatched to " + resolveInfos.size()
                    + " receiver(s): addressList=" + addressList);

        } catch (Exception e) {
            L.e(TAG, "Failed to send CDM service wake hint broadcast", e);
        }
    }
}
