package com.calverex.sdk.core;

import android.app.Application;

/**
 * A component of the SDK, created by PluginManager when the SDK starts and found through the
 * interface its {@code @ThingComponentsService} names.
 */
public abstract class AbstractComponentService {

    /** Called once, after dependencies, with the application the SDK was started with. */
    public abstract void init(Application application);

    /** Called before init: the component asks for the components it needs. */
    public abstract void dependencies();
}
