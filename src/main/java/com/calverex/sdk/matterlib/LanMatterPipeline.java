/*
 * Sends Matter command payloads to a device over the local network through the hardware plugin,
 * and relays the device's later answers to the caller. The constructor picks the node that frames
 * are addressed to. That node is the device itself, or the gateway node from the cached response
 * bean when the device is a sub-device. sendCommand looks up that node's hardware record and local
 * key and wraps the payload in an extended-stream LAN frame. Once the plugin accepts the frame, it
 * registers this pipeline with ThingMatterCommandMonitor, whose later onSuccess or onError calls
 * go to the callback stored by the latest sendCommand.
 */
package com.calverex.sdk.matterlib;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.core.PluginManager;
import com.calverex.sdk.matter.business.ModuleBusiness;
import com.calverex.sdk.matter.presenter.pipeline.ThingMatterCommandMonitor;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.device.utils.SandRMap;
import com.calverex.smart.android.hardware.bean.HgwBean;
import com.calverex.smart.interior.api.IThingHardwarePlugin;
import com.calverex.smart.interior.device.bean.CommunicationEnum;
import com.calverex.smart.interior.device.bean.DeviceRespBean;
import com.calverex.smart.interior.device.confusebean.SandO;
import com.calverex.smart.interior.enums.ActiveEnum;
import com.calverex.smart.interior.enums.FrameTypeEnum;
import com.calverex.smart.interior.hardware.ThingLocalNormalControlBean;
import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.bean.DeviceBean;

public class LanMatterPipeline extends DevicePipeline implements IThingDataCallback<String> {
    /**
     * Node id used for the hardware lookup, the cache lookup and the frame address in sendCommand;
     * it equals deviceId unless the device is a sub-device with a cached response bean.
     */
    public String communicationNode;

    public LanMatterPipeline(String str) {
        super(str);
        boolean isSubDevice = ModuleBusiness.INSTANCE.isSubDevice(this.deviceId);
        this.communicationNode = this.deviceId;
        // Sub-devices are reached through their gateway node
        if (isSubDevice) {
            DeviceRespBean deviceRespBean = ModuleBusiness.INSTANCE.getDeviceRespBean(str);
            // Without a cached response bean, the sub-device keeps its own id as the node.
            if (deviceRespBean != null) {
                this.communicationNode = deviceRespBean.getCommunication().getCommunicationNode();
            }
        }
    }

    /**
     * Returns true only when the hardware plugin is present, the device bean exists, and the
     * hardware record found under the bean's communication id has type ACTIVED or LOCAL_ACTIVED;
     * any missing piece yields false.
     */
    public static boolean isDeviceActive(String devId) {
        HgwBean hgwBean = null;
        IThingHardwarePlugin iThingHardwarePlugin = PluginManager.service(IThingHardwarePlugin.class);
        if (iThingHardwarePlugin != null) {
            DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
            if (deviceBean != null) {
                hgwBean = iThingHardwarePlugin.getHardwareInstance().getDevId(deviceBean.getCommunicationId());
            }
        }
        if (hgwBean == null || !(ActiveEnum.ACTIVED.getType() == hgwBean.getActive() || ActiveEnum.LOCAL_ACTIVED.getType() == hgwBean.getActive())) {
            return false;
        }
        return true;
    }

    @Override
    public int getCommunicationType() {
        return CommunicationEnum.LAN.getType();
    }

    @Override
    public String getName() {
        return CommunicationEnum.LAN.name();
    }

    @Override
    public boolean isAvailable() {
        return isDeviceActive(this.deviceId);
    }

    /**
     * Returns the one SandO kept in the shared SandRMap for this device id, creating and storing
     * it on first use; SAdd runs on every acquire, including the one that creates it.
     */
    public final SandO acquireSandO() {
        SandO sandO = SandRMap.getInstance().get(this.deviceId);
        if (sandO == null) {
            sandO = new SandO();
            SandRMap.getInstance().put(this.deviceId, sandO);
        }
        sandO.SAdd();
        return sandO;
    }

    @Override
    public void sendCommand(final String action, final JSONObject jSONObject, final IThingDataCallback<String> iThingDataCallback) {
        // The device's answer comes back through the monitor to this pipeline's callback.
        this.callback = iThingDataCallback;
        HgwBean hgwBean;
        JSONObject jSONObject2 = jSONObject;
        // The callback field is replaced on each call, so answers still pending on this pipeline
        // reach whichever caller sent last; with no plugin, the method returns without calling
        // back.
        IThingHardwarePlugin iThingHardwarePlugin = PluginManager.service(IThingHardwarePlugin.class);
        if (iThingHardwarePlugin == null) {
            return;
        }
        // Looked up under communicationNode, so a sub-device's frame uses its gateway's record and
        // protocol version.
        hgwBean = iThingHardwarePlugin.getHardwareInstance().getDevId(this.communicationNode);
        if (hgwBean == null) {
            L.e("matter ThingPipeline", "hgwbean == null");
            if (iThingDataCallback != null) {
                iThingDataCallback.onError("3027", "device is not local online");
                return;
            }
            return;
        }
        DeviceRespBean deviceRespBean = ModuleBusiness.INSTANCE.getDeviceRespBean(this.communicationNode);
        if (deviceRespBean == null) {
            L.e("matter ThingPipeline", "deviceRespBean == null");
            if (iThingDataCallback != null) {
                iThingDataCallback.onError("3038", "The device " + this.communicationNode + " is not in cache.");
                return;
            }
            return;
        }
        // For a Thread network parameter request, the caller's payload is dropped and only
        // {"reqType": action} is sent.
        if (TextUtils.equals("thread_network_params_req", action)) {
            jSONObject2 = new JSONObject();
            jSONObject2.put("reqType", (Object) action);
        }
        ThingLocalNormalControlBean data = new ThingLocalNormalControlBean().setDevId(this.communicationNode).setData(jSONObject2);
        // The frame needs the protocol version from the hardware record and the local key from the
        // node's cached response bean, which is why both lookups above end the call early when
        // they fail.
        data.setLpv(hgwBean.getVersion()).setLocalKey(deviceRespBean.getLocalKey());
        data.setFrameTypeEnum(FrameTypeEnum.FRM_LAN_EXT_STREAM.getType());
        iThingHardwarePlugin.getHardwareInstance().normalControl(data, new IResultCallback() {
            @Override
            public void onError(String str, String str2) {
                L.e("matter ThingPipeline", String.format("sendCommand fail by lan code: %s, error: %s", str, str2));
                IThingDataCallback<String> callback = iThingDataCallback;
                if (callback != null) {
                    // Transport errors keep their code, but a trailing "#" is added to the
                    // message, so "timeout" arrives as "timeout#"; errors that arrive later
                    // through onError below pass on unchanged.
                    callback.onError(str, str2 + "#");
                }
            }

            @Override
            public void onSuccess() {
                L.d("matter ThingPipeline", "sendCommand success by lan");
                // The sequence number is read from the caller's original payload under data.seq,
                // even when a Thread request replaced the payload that was sent.
                String string = jSONObject.getJSONObject("data").getString("seq");
                // Thread parameter requests are answered under the device id instead of the sequence number
                ThingMatterCommandMonitor.INSTANCE.registerCommandListener(TextUtils.equals("thread_network_params_req", action) ? LanMatterPipeline.this.deviceId : string, LanMatterPipeline.this);
            }
        });
    }

    /**
     * Called by the monitor this pipeline registered with in sendCommand; the result is dropped
     * when no callback is stored.
     */
    @Override
    public void onError(String str, String str2) {
        IThingDataCallback<String> iThingDataCallback = this.callback;
        if (iThingDataCallback != null) {
            iThingDataCallback.onError(str, str2);
        }
    }

    @Override
    public void onSuccess(String str) {
        IThingDataCallback<String> iThingDataCallback = this.callback;
        if (iThingDataCallback != null) {
            iThingDataCallback.onSuccess(str);
        }
    }
}
