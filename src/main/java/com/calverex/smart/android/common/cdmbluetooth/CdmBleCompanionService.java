/*
 * Runs as the companion device service the system binds for associated devices, turning presence
 * callbacks into events that AbstractCdmPresenceReceiver forwards to the host. Several presence
 * callback signatures exist. The older overloads check the API level and return early, so newer
 * platforms forward only through the newest callback. Address and name lookups go through
 * CompanionDeviceManager, reached by its service name. On creation the service also sends the host
 * one wake hint listing every usable associated address, and lifecycle callbacks log the current
 * association list.
 */
package com.calverex.smart.android.common.cdmbluetooth;

import android.companion.AssociationInfo;
import android.companion.CompanionDeviceManager;
import android.companion.CompanionDeviceService;
import android.companion.DevicePresenceEvent;
import android.content.Intent;
import android.net.MacAddress;
import android.os.Build;

import com.calverex.smart.android.common.cdmbluetooth.callback.AbstractCdmPresenceReceiver;
import com.calverex.smart.android.common.utils.L;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class CdmBleCompanionService extends CompanionDeviceService {

    private static final String TAG = "CdmBleCompanionSvc";
    /**
     * Platform level from which presence arrives as DevicePresenceEvent; at or above it the
     * AssociationInfo overloads return without forwarding.
     */
    private static final int API_DEVICE_PRESENCE_EVENT = 36;

    /**
     * Immutable address and display-name pair returned by resolveDeviceInfo; address is an empty
     * string when unresolved, and name may be null.
     */
    private static final class ResolvedDevice {
        final String address;
        final String name;

        ResolvedDevice(String address, String name) {
            this.address = address;
            this.name = name;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        L.i(TAG, "CdmBleCompanionService created");
        L.d(TAG, "onCreate sdk=" + Build.VERSION.SDK_INT);
        logAssociationSnapshot("onCreate");
        // Any exception inside is caught and logged, so a failed lookup does not stop the service
        // from being created.
        dispatchServiceWakeHints();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        L.d(TAG, "onUnbind action=" + intent.getAction());
        logAssociationSnapshot("onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        L.d(TAG, "onRebind action=" + intent.getAction());
        logAssociationSnapshot("onRebind");
        super.onRebind(intent);
    }

    @Override
    public void onDevicePresenceEvent(DevicePresenceEvent event) {
        int eventType = event.getEvent();
        int associationId = event.getAssociationId();
        L.d(TAG, "onDevicePresenceEvent raw: event=" + eventType + ", associationId=" + associationId);
        // Resolves address and name before checking the event type, so the log line below shows
        // them even for unknown types; resolved is never null, and its address is empty when no
        // association matched.
        ResolvedDevice resolved = resolveDeviceInfo(associationId);
        CdmPresenceEventType presenceEventType = CdmPresenceEventType.fromSystemValue(eventType);
        L.i(TAG, "onDevicePresenceEvent: type="
                + (presenceEventType != null ? presenceEventType : "UNKNOWN(" + eventType + ")")
                + ", address=" + resolved.address
                + ", name=" + resolved.name
                + ", associationId=" + associationId);
        // Event codes that CdmPresenceEventType cannot map are logged and dropped rather than
        // forwarded as an unknown type.
        if (presenceEventType != null) {
            String address = (resolved.address != null) ? resolved.address : "";
            L.d(TAG, "Dispatching DevicePresenceEvent to host: address=" + resolved.address + ", id=" + associationId + ", type=" + presenceEventType);
            AbstractCdmPresenceReceiver.sendEventToHost(this,
                    address,
                    resolved.name,
                    presenceEventType,
                    associationId);
        } else {
            L.d(TAG, "Skip dispatch for DevicePresenceEvent: associationId=" + associationId + ", resolvedAddress=" + resolved.address + ", eventType=UNKNOWN");
        }
    }

    @Override
    public void onDeviceAppeared(AssociationInfo associationInfo) {
        if (Build.VERSION.SDK_INT >= API_DEVICE_PRESENCE_EVENT) {
            L.d(TAG, "Ignore AssociationInfo onDeviceAppeared on API " + Build.VERSION.SDK_INT
                    + ", DevicePresenceEvent is expected instead");
            return;
        }
        String address = getAddressFromAssociation(associationInfo);
        // AssociationInfo and its getId exist only from API 33, so older levels send -1 as the id;
        // the address is also null there, because getAddressFromAssociation needs API 33, and an
        // empty string is sent instead.
        int id = Build.VERSION.SDK_INT < 33 ? -1 : associationInfo.getId();
        if (Build.VERSION.SDK_INT >= 33) {
            L.i(TAG, "onDeviceAppeared (AssociationInfo): address=" + address + ", id=" + id);
        }
        L.d(TAG, "Dispatching AssociationInfo appeared to host: address=" + address + ", id=" + id);
        AbstractCdmPresenceReceiver.sendEventToHost(this,
                address != null ? address : "",
                null,
                CdmPresenceEventType.BLE_APPEARED,
                id);
    }

    @Override
    public void onDeviceDisappeared(AssociationInfo associationInfo) {
        if (Build.VERSION.SDK_INT >= API_DEVICE_PRESENCE_EVENT) {
            L.d(TAG, "Ignore AssociationInfo onDeviceDisappeared on API " + Build.VERSION.SDK_INT
                    + ", DevicePresenceEvent is expected instead");
            return;
        }
        String address = getAddressFromAssociation(associationInfo);
        int id = Build.VERSION.SDK_INT < 33 ? -1 : associationInfo.getId();
        if (Build.VERSION.SDK_INT >= 33) {
            L.i(TAG, "onDeviceDisappeared (AssociationInfo): address=" + address + ", id=" + id);
        }
        L.d(TAG, "Dispatching AssociationInfo disappeared to host: address=" + address + ", id=" + id);
        AbstractCdmPresenceReceiver.sendEventToHost(this,
                address != null ? address : "",
                null,
                CdmPresenceEventType.BLE_DISAPPEARED,
                id);
    }

    @Override
    public void onDeviceAppeared(String address) {
        // From API 33 the AssociationInfo overload handles appearances, so this one returns to
        // avoid forwarding the same change twice.
        if (Build.VERSION.SDK_INT >= 33) {
            L.d(TAG, "Ignore String onDeviceAppeared on API " + Build.VERSION.SDK_INT
                    + ", AssociationInfo callback is expected instead");
            return;
        }
        L.i(TAG, "onDeviceAppeared (String): address=" + address);
        L.d(TAG, "Dispatching String appeared to host: address=" + address);
        // This four-argument form passes no association id, since the address is the only
        // identifier this callback provides.
        AbstractCdmPresenceReceiver.sendEventToHost(this,
                address,
                null,
                CdmPresenceEventType.BLE_APPEARED);
    }

    @Override
    public void onDeviceDisappeared(String address) {
        // Returns early from API 33 for the same reason as the String onDeviceAppeared.
        if (Build.VERSION.SDK_INT >= 33) {
            L.d(TAG, "Ignore String onDeviceDisappeared on API " + Build.VERSION.SDK_INT
                    + ", AssociationInfo callback is expected instead");
            return;
        }
        L.i(TAG, "onDeviceDisappeared (String): address=" + address);
        L.d(TAG, "Dispatching String disappeared to host: address=" + address);
        AbstractCdmPresenceReceiver.sendEventToHost(this,
                address,
                null,
                CdmPresenceEventType.BLE_DISAPPEARED);
    }

    /**
     * Scans this app's associations in order for the matching id and takes the first hit. A
     * missing manager, no match or any exception leaves address null, which becomes an empty
     * string on return. name stays null unless the matched association has a display name.
     */
    private ResolvedDevice resolveDeviceInfo(int associationId) {
        String address = null;
        String name = null;
        try {
            // "companiondevice" is the value of Context.COMPANION_DEVICE_SERVICE, so the cast
            // yields the platform CompanionDeviceManager.
            CompanionDeviceManager cdm = (CompanionDeviceManager)
                    getSystemService("companiondevice");
            if (cdm != null) {
                List<AssociationInfo> associations = cdm.getMyAssociations();
                L.d(TAG, "resolveDeviceInfo associationId=" + associationId
                        + ", associationCount=" + associations.size());
                for (AssociationInfo info : associations) {
                    if (info.getId() == associationId) {
                        address = getAddressFromAssociation(info);
                        CharSequence displayName = info.getDisplayName();
                        name = displayName != null ? displayName.toString() : null;
                        L.d(TAG, "resolveDeviceInfo matched: associationId=" + associationId
                                + ", address=" + address + ", name=" + name);
                        break;
                    }
                }
            } else {
                L.d(TAG, "resolveDeviceInfo skipped: CompanionDeviceManager unavailable");
            }
        } catch (Exception e) {
            L.w(TAG, "Failed to resolve device info for associationId=" + associationId, e);
        }
        if (address == null) {
            L.d(TAG, "resolveDeviceInfo no match for associationId=" + associationId);
        }
        return new ResolvedDevice(address != null ? address : "", name);
    }

    /**
     * Returns the MAC address as uppercase text, so lowercase hex digits come back as capitals and
     * the form matches across callers; below API 33, when the association has no MAC, or when the
     * call throws, the result is null.
     */
    private String getAddressFromAssociation(AssociationInfo info) {
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                MacAddress macAddress = info.getDeviceMacAddress();
                if (macAddress != null) {
                    return macAddress.toString().toUpperCase();
                }
            }
        } catch (Exception e) {
            L.w(TAG, "Failed to get address via getDeviceMacAddress()", e);
        }
        return null;
    }

    /**
     * Sends at most one wake hint per call, listing each associated address once. From API 33 the
     * addresses come from AssociationInfo through getAddressFromAssociation and are uppercased;
     * below that, the legacy getAssociations strings are passed on as returned. Nothing is sent
     * when there are no associations or none has a usable address, and any exception is logged and
     * swallowed.
     */
    private void dispatchServiceWakeHints() {
        try {
            CompanionDeviceManager cdm = (CompanionDeviceManager)
                    getSystemService("companiondevice");
            if (cdm == null) {
                L.d(TAG, "dispatchServiceWakeHints skipped: cdm unavailable");
                return;
            }

            if (Build.VERSION.SDK_INT >= 33) {
                List<AssociationInfo> associations = cdm.getMyAssociations();
                if (associations == null || associations.isEmpty()) {
                    L.d(TAG, "dispatchServiceWakeHints skipped: no associations");
                    return;
                }
                // A LinkedHashSet drops duplicate addresses while keeping first-seen order, so
                // three associations where two share an address produce a two-entry list.
                LinkedHashSet<String> addressList = new LinkedHashSet<>();
                for (AssociationInfo info : associations) {
                    String address = getAddressFromAssociation(info);
                    if (address != null && !address.isEmpty()) {
                        addressList.add(address);
                        L.d(TAG, "dispatchServiceWakeHints collect: associationId=" + info.getId()
                                + ", address=" + address);
                    } else {
                        L.d(TAG, "dispatchServiceWakeHints skip empty address, associationId=" + info.getId());
                    }
                }
                if (addressList.isEmpty()) {
                    L.d(TAG, "dispatchServiceWakeHints skipped: no valid addresses");
                    return;
                }
                ArrayList<String> addressArray = new ArrayList<>(addressList);
                L.d(TAG, "Dispatching service wake hint once: addressList=" + addressArray);
                AbstractCdmPresenceReceiver.sendServiceWakeHintToHost(this, addressArray);
                // Returns here so the legacy branch below runs only below API 33.
                return;
            }

            // getAssociations returns address strings rather than AssociationInfo objects, so the
            // filtering below works on the strings directly.
            List<String> associations = cdm.getAssociations();
            if (associations == null || associations.isEmpty()) {
                L.d(TAG, "dispatchServiceWakeHints skipped: no legacy associations");
                return;
            }
            LinkedHashSet<String> addressList = new LinkedHashSet<>();
            for (String address : associations) {
                if (address != null && !address.isEmpty()) {
                    addressList.add(address);
                    L.d(TAG, "dispatchServiceWakeHints collect legacy: address=" + address);
                } else {
                    L.d(TAG, "dispatchServiceWakeHints skip empty legacy address");
                }
            }
            if (addressList.isEmpty()) {
                L.d(TAG, "dispatchServiceWakeHints skipped: no valid legacy addresses");
                return;
            }
            ArrayList<String> addressArray = new ArrayList<>(addressList);
            L.d(TAG, "Dispatching service wake hint once (legacy): addressList=" + addressArray);
            AbstractCdmPresenceReceiver.sendServiceWakeHintToHost(this, addressArray);
        } catch (Exception e) {
            L.w(TAG, "dispatchServiceWakeHints failed", e);
        }
    }

    /**
     * Diagnostic only: logs each association's id and address, or the legacy string list below API
     * 33, tagged with the calling lifecycle step; failures are logged at debug level and never
     * propagate.
     */
    private void logAssociationSnapshot(String tag) {
        try {
            CompanionDeviceManager cdm = (CompanionDeviceManager)
                    getSystemService("companiondevice");
            if (cdm == null) {
                L.d(TAG, tag + " associations: cdm unavailable");
                return;
            }
            if (Build.VERSION.SDK_INT >= 33) {
                List<AssociationInfo> associations = cdm.getMyAssociations();
                if (associations == null || associations.isEmpty()) {
                    L.d(TAG, tag + " associations: empty");
                    return;
                }
                StringBuilder sb = new StringBuilder();
                for (AssociationInfo info : associations) {
                    // Adds the separator before every entry except the first, giving output such
                    // as "id=1 addr=X, id=2 addr=Y".
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append("id=").append(info.getId())
                            .append(" addr=").append(getAddressFromAssociation(info));
                }
                L.d(TAG, tag + " associations(" + associations.size() + "): " + sb);
            } else {
                List<String> associations = cdm.getAssociations();
                L.d(TAG, tag + " associations(legacy): " + associations);
            }
        } catch (Exception e) {
            L.d(TAG, tag + " associations: query failed " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        L.d(TAG, "onDestroy");
        // Logged before super.onDestroy runs, so the snapshot reflects the associations just
        // before teardown.
        logAssociationSnapshot("onDestroy");
        super.onDestroy();
        L.i(TAG, "CdmBleCompanionService destroyed");
    }
}
