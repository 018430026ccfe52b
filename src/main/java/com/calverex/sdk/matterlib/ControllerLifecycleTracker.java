/*
 * Records released chip controllers so callers can refuse to use one again. Entries are weak keys,
 * so a released controller that is otherwise unreachable drops out of the set.
 */
package com.calverex.sdk.matterlib;

import chip.devicecontroller.ChipDeviceController;

import com.calverex.smart.android.common.utils.L;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** The controllers released so far (weakly held), so a released one is not used again. */
public final class ControllerLifecycleTracker {
    private static final ControllerLifecycleTracker INSTANCE = new ControllerLifecycleTracker();
    /**
     * Wrapped in a synchronized set because the weak map by itself is not thread-safe.
     */
    private final Set<ChipDeviceController> released = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<ChipDeviceController, Boolean>()));

    public static ControllerLifecycleTracker getInstance() {
        return INSTANCE;
    }

    public void onControllerReleased(ChipDeviceController controller) {
        // add returns false for a controller already recorded, so each controller is logged once;
        // null is ignored.
        if (controller != null && released.add(controller)) {
            L.i("thing_matter ControllerLifecycle", "controller released: " + controller);
        }
    }

    public boolean isReleased(ChipDeviceController controller) {
        // A null or never-released controller gives false.
        return released.contains(controller);
    }
}
