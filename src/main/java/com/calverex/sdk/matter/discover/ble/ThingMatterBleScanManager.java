/*
 * Runs a Matter BLE scan through ThingBleScanner and handles each advertisement that carries
 * CHIP_UUID service data. For each one it builds a copied ScanLeBean holding a ThingMatterLeBean
 * decoded from the private service data, then passes it with its 12-bit discriminator to the
 * registered ScanCallback. startScan stores the callback and adds a tagged request with the given
 * duration; onDeviceFounded and onScanStop report through that callback. stopScan clears the
 * callback, drops pending delayed deliveries and removes the request. Devices flagged as WiFi
 * gateways are delivered after a delay from GatewayDelayCalculator, posted on a main-thread
 * handler.
 */
package com.calverex.sdk.matter.discover.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.calverex.sdk.blescan.FilterTypeEnum;
import com.calverex.sdk.blescan.IThingBleScanner;
import com.calverex.sdk.blescan.LeScanResponse;
import com.calverex.sdk.blescan.ScanLeBean;
import com.calverex.sdk.blescan.ScanRequest;
import com.calverex.sdk.blescan.ThingBleScanner;
import com.calverex.sdk.matter.discover.ble.bean.ThingMatterLeBean;
import com.calverex.sdk.matterlib.GatewayDelayCalculator;
import com.calverex.sdk.matterlib.ScanCallback;
import com.calverex.sdk.sigmesh.bean.ScanRecord;
import com.calverex.smart.android.base.ThingSmartSdk;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.bean.ConnectResult;
import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

import java.nio.ByteBuffer;
import java.util.Map;

public enum ThingMatterBleScanManager implements LeScanResponse {
    INSTANCE;

    private static final String TAG = "thing_matter -ThingMatterBleManager";
    public final static String CHIP_UUID = "0000FFF6-0000-1000-8000-00805F9B34FB";
    /**
     * Created when the enum is first initialised, so ThingSmartSdk must already have its
     * application at that point.
     */
    private IThingBleScanner mThingBleScanner = ThingBleScanner.newInstance(ThingSmartSdk.getApplication());

    private ScanRequest mScanRequest;

    private ScanCallback mScanCallback;

    /**
     * Main-looper handler that holds delayed gateway deliveries until they run or stopScan clears
     * them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * 12-bit discriminator from bytes 1 and 2 of the service data.
     */
    private int getDiscoverDiscriminator(byte[] identifyKey) {
        // Little-endian read of bytes 1 and 2, masked to 12 bits. For example, bytes 0x34 and 0x12
        // give 0x1234, masked to 0x234, which is 564.
        int v0 = identifyKey[1] & 0xFF | ((identifyKey[2] & 0xFF) << 8);
        return v0 & 0xFFF;
    }

    /**
     * A zero return makes onDeviceFounded deliver at once; only gateway devices are ever delayed.
     */
    private long getGatewayDelayTime(boolean bleGateway, ScanLeBean result) {
        if (!bleGateway) {
            return 0L;
        } else {
            try {
                com.calverex.sdk.sigmesh.bean.ScanRecord scanRecord2 = ScanRecord.parseFromBytes(result.scanRecord);
                if (scanRecord2 == null) {
                    return 0L;
                }

                byte[] identifyKey = scanRecord2.getServiceData(ParcelUuid.fromString(CHIP_UUID));
                // Seven bytes are needed because productKey and modelId are read from indexes 3 to
                // 6.
                if (identifyKey.length < 7) {
                    return 0L;
                }

                // Both are little-endian 16-bit values. For example, bytes 3 and 4 of 0x01 and
                // 0x02 give 0x0201, which is 513.
                int productKey = (identifyKey[3] & 255) | ((identifyKey[4] & 255) << 8);
                int modelId = (identifyKey[5] & 255) | ((identifyKey[6] & 255) << 8);
                // Byte 0 goes in bits 16–23, above the little-endian value of bytes 1 and 2. For
                // example, 0x01, 0x34, 0x12 give 0x011234.
                int relationId = (identifyKey[0] & 0xFF) << 16 | ((identifyKey[1] & 0xFF) | ((identifyKey[2] & 0xFF) << 8));
                return GatewayDelayCalculator.getInstance().calculateDelay(productKey, modelId, relationId, ConnectResult.DiscoveryType.BLE);
            } catch (Exception e) {
                return 0L;
            }
        }
    }

    @Override
    public void onDeviceFounded(ScanLeBean scanLeBean) {
        // A copy is used so that replacing parseObject below does not alter the scanner's own
        // bean.
        final ScanLeBean beanScan = new ScanLeBean();
        beanScan.device = scanLeBean.device;
        beanScan.parseObject = scanLeBean.parseObject;
        byte[] originScanRecord = scanLeBean.scanRecord;
        beanScan.scanRecord = originScanRecord;
        beanScan.rssi = scanLeBean.rssi;
        beanScan.address = scanLeBean.address;
        beanScan.name = scanLeBean.name;

        com.calverex.sdk.sigmesh.bean.ScanRecord scanRecord2 = ScanRecord.parseFromBytes(originScanRecord);
        if (scanRecord2 == null) {
            L.d(TAG, "scanRecord is empty.");
            return;
        }
        final byte[] chip_scan_record = scanRecord2.getServiceData(ParcelUuid.fromString(CHIP_UUID));
        // At least three bytes are needed for the byte at index 0 and the discriminator in bytes
        // 1–2. Shorter or absent data is dropped without a log.
        if (chip_scan_record != null && chip_scan_record.length >= 3) {

            boolean isThing = false;
            boolean containBle = false;
            boolean bleActivated = false;
            MatterDeviceTypeEnum matterDeviceType = MatterDeviceTypeEnum.UN_KNOW;

            boolean bleGateway = false;

            int flag = 0;
            int msv = 0;
            int capability = 0;
            // Vendor private service data: feature flags, msv and capability
            ParcelUuid parcelUuidThingUuid = ParcelUuid.fromString("0000FD50-0000-1000-8000-00805F9B34FB");
            Map<ParcelUuid, byte[]> originMatterService = scanRecord2.getServiceData();
            if (originMatterService.containsKey(parcelUuidThingUuid)) {
                byte[] thingManufactureInfo = scanRecord2.getServiceData(parcelUuidThingUuid);
                if (thingManufactureInfo != null && thingManufactureInfo.length > 0) {
                    ByteBuffer buffer = ByteBuffer.wrap(thingManufactureInfo);

                    // The first byte holds the flags: bit 0 Thread, bit 1 WiFi, bit 2 WiFi
                    // gateway, bit 3 containBle and bit 7 bleActivated.
                    final byte featureCode = buffer.get();
                    flag = featureCode & 0xff;


                    final boolean containNetworkWiFi = ((flag >> 1) & 0b1) > 0;
                    final boolean containNetworkWiFiGateway = ((flag >> 2) & 0b1) > 0;
                    containBle = ((flag >> 3) & 0b1) > 0;
                    bleActivated = ((flag >> 7) & 0b1) > 0;
                    final boolean containNetworkThread = (featureCode & 0b1) > 0;

                    // Thread takes precedence over WiFi, and WiFi over gateway. Flag 0x06 gives
                    // WIFI without bleGateway because the WiFi branch wins first, while 0x04 gives
                    // WIFI with bleGateway set.
                    if (containNetworkThread) {
                        matterDeviceType = MatterDeviceTypeEnum.THREAD;
                    } else if (containNetworkWiFi) {
                        matterDeviceType = MatterDeviceTypeEnum.WIFI;
                    } else if (containNetworkWiFiGateway) {
                        matterDeviceType = MatterDeviceTypeEnum.WIFI;
                        bleGateway = true;
                    }

                    // msv and capability are optional following bytes; each reads as 0 when the
                    // data ends early.
                    msv = buffer.hasRemaining() ? buffer.get() & 0xff : 0;
                    L.i(TAG, "---- Thing device found ---- containBle " + containBle + ", bleActivated " + bleActivated
                            + ",matterDeviceType : " + matterDeviceType + ",bleGateway :" + bleGateway);

                    capability = buffer.hasRemaining() ? buffer.get() & 0xff : 0;
                    isThing = true;
                }
            }

            // 封装Bean针对Matter的设备
            ThingMatterLeBean mThingMatterLeBean = new ThingMatterLeBean();
            mThingMatterLeBean.setThingMatter(isThing);
            mThingMatterLeBean.setDeviceType(matterDeviceType);
            mThingMatterLeBean.featureInfo.flag = flag;
            mThingMatterLeBean.featureInfo.msv = msv;
            mThingMatterLeBean.featureInfo.capability = capability;
            // The config bit is set only for gateway devices, matching the only case that gets a
            // delay.
            if (bleGateway) {
                mThingMatterLeBean.featureInfo.setConfigBitEnable(1);
            }
            beanScan.parseObject = mThingMatterLeBean;
            final byte vid = chip_scan_record[0];
            final int deviceDiscriminator = getDiscoverDiscriminator(chip_scan_record);


            // Only a first byte of 0 or 1 is delivered; any other value is logged and dropped.
            if (vid == (byte) 0 || vid == (byte) 1) {
                L.d(TAG, "Scan success " + " isThing: " + isThing + ",  type:" + matterDeviceType + ",flag:" + flag + ",bleGateway: " + bleGateway);
                final long delay = getGatewayDelayTime(bleGateway, beanScan);
                if (delay > 0) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The callback is checked when the runnable runs, since stopScan may
                            // have cleared it after posting.
                            if (mScanCallback != null) {
                                L.d(TAG, "scan success callback");
                                mScanCallback.deliverResult(beanScan, deviceDiscriminator);
                            }
                        }
                    }, delay);
                } else {
                    if (mScanCallback != null) {
                        L.d(TAG, "scan success callback");
                        mScanCallback.deliverResult(beanScan, deviceDiscriminator);
                    }
                }
            } else {
                L.d(TAG, "Scan result not match.");
            }
        }
    }

    @Override
    public void onScanCancel() {
        L.d("ThingMatterBleManager", "onScanCancel");
    }

    @Override
    public void onScanStart() {
        L.d("thing_matter -ThingMatterBleManager", "onScanStart");
    }

    @Override
    public void onScanStop() {
        L.d("ThingMatterBleManager", "onScanStop");
        if (mScanCallback != null) {
            L.i("thing_matter -ThingMatterBleManager", "scan stop ");
            // Code 10001 is passed on every scan stop whenever a callback is still registered.
            mScanCallback.onScanFinished(10001);
        }

    }

    public void startScan(long timeout, ScanCallback scanCallback) {
        L.d("thing_matter -ThingMatterBleManager", "startScan: ");
        // Each call builds a new request and overwrites the stored one, so stopScan removes only
        // the latest request.
        mScanRequest = new ScanRequest.Builder()
                .setType(FilterTypeEnum.ADD)
                .setTag("Matter")
                .setDuration(timeout)
                .setResponse(this)
                .build();

        mScanCallback = scanCallback;

        mThingBleScanner.addScanRequest(mScanRequest);

    }

    public void stopScan() {
        if (mScanCallback != null) {
            mScanCallback = null;

        }
        // Passing null removes every pending runnable, so no delayed gateway delivery arrives
        // after the scan is stopped.
        mHandler.removeCallbacksAndMessages(null);
        if (mThingBleScanner != null) {
            mThingBleScanner.removeScanRequest(mScanRequest);
        }
    }
}
