/*
 * Registers as the IThingLogPlugin component and writes each analytics event as one info line
 * under the tag ThingLog. init and dependencies do nothing.
 */
package com.calverex.smart.home.sdk.impl;

import android.app.Application;

import com.calverex.sdk.core.AbstractComponentService;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.components.annotation.ThingComponentsService;
import com.calverex.smart.interior.log.IThingLogPlugin;

import java.util.Map;
import java.util.TreeMap;

/**
 * The SDK's analytics log: each event is written to the log under its id.
 */
@ThingComponentsService(IThingLogPlugin.class)
public final class ThingLogPlugin extends AbstractComponentService implements IThingLogPlugin {

    @Override
    public void init(Application application) {
    }

    @Override
    public void dependencies() {
    }

    @Override
    public void event(String eventId, Map<String, Object> values) {
        // The TreeMap copy sorts the values by key, so an event's fields are logged in a fixed
        // order whatever order the caller's map keeps.
        L.i("ThingLog", eventId + " " + new TreeMap<>(values));
    }
}
