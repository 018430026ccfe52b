/*
 * Handles the result of a BLE connection started from an automatic scan. On success it registers
 * the GATT with the controller's BLE manager and reads uuid info from a characteristic of a
 * private GATT service. It then asks PairInfoRequester for the pairing passcode, whose answer goes
 * to PasscodeCallback. Every outcome reports to the manager's discoveryServiceListener and then
 * clears that field, so a listener hears at most once. Cancellation reports error 3036.
 */
package com.calverex.sdk.matter.discover.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.calverex.sdk.blescan.ScanLeBean;
import com.calverex.sdk.matter.activator.SetupPayload;
import com.calverex.sdk.matter.api.MatterConnectCallback;
import com.calverex.sdk.matter.discover.ble.bean.ThingMatterLeBean;
import com.calverex.sdk.matter.util.CertifiedUtil;
import com.calverex.sdk.matter.util.uuid.ThingMatterUUIDParser;
import com.calverex.sdk.matterlib.PairInfoRequester;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.api.IDiscoveryServiceListener;
import com.calverex.smart.sdk.bean.DiscoveryResult;
import com.calverex.smart.sdk.bean.UuidInfo;
import com.calverex.smart.sdk.enums.MatterDeviceTypeEnum;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class AutoScanConnectCallback implements MatterConnectCallback {
    public final BleServiceConnectManager manager;
    /**
     * Flag created fresh for each connect attempt in dealWithAutoScanResult. It is shared with
     * nothing else, so it only guards against repeated resume calls for this one attempt.
     */
    public final AtomicBoolean connected;
    public final ScanLeBean bean;

    /**
     * The same SetupPayload the caller passed in. PasscodeCallback writes the fetched passcode
     * into setupPinCode, so the caller sees it once onServiceConnected fires.
     */
    public final SetupPayload payload;

    public AutoScanConnectCallback(BleServiceConnectManager manager,
                            AtomicBoolean ab, ScanLeBean bean, SetupPayload payload) {
        this.manager = manager;
        this.connected = ab;
        this.bean = bean;
        this.payload = payload;
    }

    @Override
    public void invokeOnCancellation(BluetoothGatt bluetoothGatt) {
        // The listener is cleared after reporting so that no later callback for this attempt can
        // report a second time.
        IDiscoveryServiceListener listener = manager.discoveryServiceListener;
        if (listener != null) {
            listener.onError("3036", "BluetoothGatt invoke on cancellation");
            manager.discoveryServiceListener = null;
        }
    }

    @Override
    public void resume(BluetoothGatt value) {
        L.i("thing_matter ThingMatterConnect", "[dealWithAutoScanResult ] Bluetooth device connect success");

        // Only the call that moves the flag from false to true continues. A repeated resume
        // returns before a second connection is registered with the BLE manager.
        if (!connected.compareAndSet(false, true)) return;
        // Also stores the id in the manager, where releaseConnectResource later uses it to close
        // this connection.
        int bleConnectionId = manager.getBleConnectionId(value);
        // Any id other than 1 is only logged; the flow continues with whatever id came back.
        if (bleConnectionId != 1) {
            L.w("thing_matter ThingMatterConnect", "**bleConnectionId** " + bleConnectionId);
        }

        CertifiedUtil.logStep("thing_matter ThingMatterConnect", "【AutoDiscover active】 BLE connect success");

        DiscoveryResult.BleDiscoveryResult discoveryResult = new DiscoveryResult.BleDiscoveryResult(bleConnectionId);
        // Stays an empty UuidInfo if the service or characteristic is missing, the value is empty
        // or parsing throws. The uuid check below turns all of those cases into error 3014.
        UuidInfo uuidInfo = new UuidInfo();
        String charThingUuidStr = "0000FD50-0000-1000-8000-00805F9B34FB";

        BluetoothGattService mThingUUIDService = null;
        BluetoothGattCharacteristic mT0003Cha = null;

        // The C3 characteristic of the private service carries the device uuid info
        mThingUUIDService = value.getService(UUID.fromString(charThingUuidStr));
        if (mThingUUIDService != null) {
            mT0003Cha = mThingUUIDService.getCharacteristic(UUID.fromString("00000103-0000-1001-8001-00805f9b07d0"));
            if (mT0003Cha != null) {
                // getValue returns the value already cached on the characteristic; no read request
                // is issued here.
                byte[] updateValue = mT0003Cha.getValue();
                if (updateValue != null) {
                    L.i("thing_matter ThingMatterConnect", "【autoConnect】start read characteristic C3");
                    if (updateValue.length > 0) {
                        // The bytes are decoded with the platform default charset before being
                        // handed to the parser.
                        String staticKey = new String(updateValue);
                        L.i("thing_matter ThingMatterConnect", "【autoConnect】c3 value is: " + staticKey);
                        try {
                            uuidInfo = ThingMatterUUIDParser.INSTANCE.parseUuidInfo(staticKey);
                        } catch (Throwable err) {
                            L.e("thing_matter ThingMatterConnect", "parse thing uuid error：", err);
                        }
                    }
                } else {
                    L.e("thing_matter ThingMatterConnect", "【autoConnect】c3 value is null");
                }
            } else {
                L.e("thing_matter ThingMatterConnect", "【autoConnect】c3 value is null");
            }
        }

        // Without a uuid no passcode can be requested, so the listener hears the same 3014 as for
        // a missing passcode.
        if (uuidInfo == null || TextUtils.isEmpty(uuidInfo.uuid)) {
            L.w("thing_matter ThingMatterConnect",
                    String.format("Unable to obtain Thing private service information"));
            IDiscoveryServiceListener listener = manager.discoveryServiceListener;
            if (listener != null) {
                listener.onError("3014", "Unable to obtain Thing private service information");
                manager.discoveryServiceListener = null;
            }
            return;
        }

        // The result carries the uuid info to the listener when PasscodeCallback calls
        // onServiceConnected.
        discoveryResult.uuidInfo = uuidInfo;

        PairInfoRequester pairInfoRequester = new PairInfoRequester();
        Map<String, Object> map = new HashMap<>();
        // The request body is a one-element JSON array. A WiFi device yields
        // [{"uuid":…,"counter":…,"encryptedStr":…}]. A Thread device, or a null parseObject,
        // yields only [{"uuid":…}].
        map.put("uuid", uuidInfo.uuid);
        // The cast expects parseObject to hold a ThingMatterLeBean, as onDeviceFounded sets it.
        // Any other type throws ClassCastException.
        ThingMatterLeBean mThingMatterLeBean = (ThingMatterLeBean) bean.parseObject;
        if (mThingMatterLeBean != null && mThingMatterLeBean.getDeviceType() != MatterDeviceTypeEnum.THREAD) {
            L.d("thing_matter ThingMatterConnect", "The sub thread device not use encryptedStr");
            map.put("counter", uuidInfo.counter);
            map.put("encryptedStr", uuidInfo.encryptedData);
        }
        JSONArray jsonArray = new JSONArray();
        jsonArray.add(map);
        // The request is asynchronous, so resume returns before the passcode arrives. Completion
        // happens only in PasscodeCallback.
        pairInfoRequester.requestPairInfo(jsonArray.toJSONString(), new PasscodeCallback(this, discoveryResult));
    }
}
