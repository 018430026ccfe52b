package com.calverex.sdk.matter.business;

import com.calverex.sdk.core.PluginManager;
import com.calverex.sdk.device.DeviceRespCache;
import com.calverex.sdk.matterlib.MatterDeviceCacheManager;
import com.calverex.smart.interior.api.IThingDevicePlugin;
import com.calverex.smart.interior.device.bean.DeviceRespBean;
import com.calverex.smart.sdk.bean.DeviceBean;

/** The SDK's device caches as the Matter code asks them. */
public enum ModuleBusiness {
    INSTANCE;

    public DeviceRespBean getDeviceRespBean(String devId) {
        return DeviceRespCache.getInstance().getDevRespBean(devId);
    }

    public DeviceBean getDeviceBean(String devId) {
        IThingDevicePlugin plugin = PluginManager.service(IThingDevicePlugin.class);
        return plugin == null ? null : plugin.getDevListCacheManager().getDev(devId);
    }

    /** A device whose frames another node (its gateway) carries. */
    public boolean isSubDevice(String devId) {
        DeviceRespBean bean = getDeviceRespBean(devId);
        return bean != null && bean.communication != null && bean.communication.communicationNode != null
                && !bean.communication.communicationNode.equals(devId);
    }

    /** A Matter device on one of the user's fabrics, whose pipeline is usable once it is discovered. */
    public boolean isSupportMultipleFabricPipelines(String devId) {
        return MatterDeviceCacheManager.getInstance().getMatterDeviceBean(devId) != null;
    }
}
