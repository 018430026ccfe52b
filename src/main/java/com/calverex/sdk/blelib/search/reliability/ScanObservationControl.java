package com.calverex.sdk.blelib.search.reliability;

import com.calverex.sdk.blescan.reliability.ScanReliabilityConfigProvider;

/**
 * The global observation switch read by ScanTrace and ScanOperationLedger: the observation flag of
 * the process-wide reliability config, the same one the scan health service publishes by.
 */
public final class ScanObservationControl {
    private ScanObservationControl() {
    }

    public static boolean isEnabled() {
        return ScanReliabilityConfigProvider.get().isObservationEnabled();
    }
}
