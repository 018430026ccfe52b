/*
 * Adapts IThingBleOperator to the request-based scanner. startLeScan replaces any running request
 * with a new one whose callback parses each advertisement, filters it by the setting and forwards
 * each device at most once; stopLeScan removes that request. Both methods are synchronized on the
 * operator, so a start and a stop cannot interleave over current.
 */
package com.calverex.sdk.blescan;

import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.os.ParcelUuid;

import com.calverex.smart.android.ble.api.BleScanResponse;
import com.calverex.smart.android.ble.api.IThingBleOperator;
import com.calverex.smart.android.ble.api.LeScanSetting;
import com.calverex.smart.android.ble.api.ScanDeviceBean;
import com.calverex.smart.android.ble.api.ScanType;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * The BLE operator, on ThingBleScanner. A device of kind SINGLE advertises service data for the
 * vendor service 0xFD50: a flags byte (bit 0 bound to an account, bit 1 paired onto Wi-Fi), its
 * device type, then its product id and its uuid, each as a length byte and ASCII. Each device is
 * reported once per scan.
 */
public final class ThingBleOperator implements IThingBleOperator {
    /**
     * The 16-bit UUID 0xFD50 expanded onto the Bluetooth base UUID, the form getServiceData looks
     * service data up by.
     */
    static final ParcelUuid VENDOR_SERVICE = ParcelUuid.fromString("0000FD50-0000-1000-8000-00805F9B34FB");

    private final IThingBleScanner scanner;
    private ScanRequest current;

    public ThingBleOperator(Context context) {
        this.scanner = ThingBleScanner.newInstance(context);
    }

    @Override
    public synchronized void startLeScan(final LeScanSetting setting, final BleScanResponse response) {
        // Only one request runs at a time, so the previous one is removed first.
        stopLeScan();
        // Addresses already reported in this scan; a new set is made per start, so a restart
        // reports devices again.
        final Set<String> reported = new HashSet<>();
        current = new ScanRequest.Builder()
                .setType(FilterTypeEnum.ADD)
                .setTag("BleOperator")
                .setDuration(setting.getTimeout())
                .setResponse(new LeScanResponse() {
                    @Override
                    public void onDeviceFounded(ScanLeBean bean) {
                        ScanDeviceBean device = parse(bean);
                        // Skips non-vendor adverts, scans that don't ask for SINGLE, bound devices
                        // unless bound results are wanted, and addresses already seen. add runs
                        // last, so a skipped device is not marked as reported.
                        if (device == null || !setting.getScanTypes().contains(ScanType.SINGLE)
                                || device.getIsbind() && !setting.isNeedBoundResult()
                                || !reported.add(device.getAddress())) {
                            return;
                        }
                        response.onResult(device);
                    }

                    @Override
                    public void onScanStart() {
                    }

                    @Override
                    public void onScanStop() {
                    }

                    @Override
                    public void onScanCancel() {
                    }
                })
                .build();
        scanner.addScanRequest(current);
    }

    @Override
    public synchronized void stopLeScan() {
        if (current != null) {
            scanner.removeScanRequest(current);
            current = null;
        }
    }

    /** The device a vendor advertisement describes, or null for any other advertisement. */
    static ScanDeviceBean parse(ScanLeBean bean) {
        ScanRecord record = bean.scanRecord == null ? null : ScanRecord.parseFromBytes(bean.scanRecord);
        byte[] data = record == null ? null : record.getServiceData(VENDOR_SERVICE);
        if (data == null || data.length < 3) {
            return null;
        }
        // A product length of 4 puts the uuid length at index 7, and 5 uuid bytes then need
        // data.length of at least 13; the check below rejects any shorter advert before a String
        // is built.
        int productLength = data[2] & 0xff;
        int uuidAt = 3 + productLength;
        if (uuidAt >= data.length || uuidAt + 1 + (data[uuidAt] & 0xff) > data.length) {
            return null;
        }
        ScanDeviceBean device = new ScanDeviceBean();
        device.setFlag(data[0] & 0xff);
        device.setIsbind((data[0] & 1) != 0);
        device.setConfigType((data[0] & 2) != 0 ? "config_type_wifi" : "config_type_single");
        device.setDeviceType(data[1] & 0xff);
        device.setProductId(new String(data, 3, productLength, StandardCharsets.US_ASCII));
        device.setUuid(new String(data, uuidAt + 1, data[uuidAt] & 0xff, StandardCharsets.US_ASCII));
        device.setName(bean.name);
        device.setAddress(bean.address);
        device.setMac(bean.address);
        return device;
    }
}
