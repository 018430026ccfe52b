package com.calverex.sdk.core;

import android.app.Application;

import bleplugin.ThingBlePlugin;
import lanhardware.ThingHardwarePlugin;
import com.calverex.smart.ble.bs.scanhealth.ThingBleScanHealthService;
import com.calverex.smart.components.annotation.ThingComponentsService;
import com.calverex.smart.home.sdk.impl.ThingDevicePlugin;
import com.calverex.smart.home.sdk.impl.ThingLogPlugin;
import com.calverex.smart.sdk.ThingNfcPlugin;
import com.calverex.smart.sdk.ThingPhysicalNfcCardReaderPlugin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's component registry: each component class of the SDK is created once when the SDK starts
 * and registered under the interface its {@link ThingComponentsService} names.
 */
public final class PluginManager {
    private static final List<Class<? extends AbstractComponentService>> COMPONENTS =
            Arrays.<Class<? extends AbstractComponentService>>asList(
                    ThingBleScanHealthService.class, ThingDevicePlugin.class, ThingLogPlugin.class,
                    ThingNfcPlugin.class, ThingPhysicalNfcCardReaderPlugin.class, ThingBlePlugin.class,
                    ThingHardwarePlugin.class);

    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    private PluginManager() {
    }

    /** Creates and starts the components not started yet. */
    public static synchronized void init(Application application) {
        for (Class<? extends AbstractComponentService> type : COMPONENTS) {
            ThingComponentsService declared = type.getAnnotation(ThingComponentsService.class);
            if (declared == null || services.containsKey(declared.value())) {
                continue;
            }
            AbstractComponentService component;
            try {
                component = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("component " + type.getName(), exception);
            }
            component.dependencies();
            component.init(application);
            services.put(declared.value(), component);
        }
    }

    /** The component registered under {@code type}, or null before the SDK starts. */
    public static <T> T service(Class<T> type) {
        return type.cast(services.get(type));
    }
}
