/*
 * Builds a scan setting that cannot be changed once built. The Builder gathers a timeout, an
 * ordered list of scan types without duplicates, and the bound-result flag, and build copies them
 * into a LeScanSetting. needBoundResult defaults to true and timeout to 0 unless set.
 */
package com.calverex.smart.android.ble.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A BLE operator scan: how long it runs (ms), the kinds of device it reports and whether devices
 * already bound to an account are reported too.
 */
public final class LeScanSetting {
    private final long timeout;
    private final List<ScanType> scanTypes;
    private final boolean needBoundResult;

    private LeScanSetting(Builder builder) {
        this.timeout = builder.timeout;
        // The list is copied and wrapped as unmodifiable, so later Builder calls and callers of
        // getScanTypes cannot change a built setting.
        this.scanTypes = Collections.unmodifiableList(new ArrayList<>(builder.scanTypes));
        this.needBoundResult = builder.needBoundResult;
    }

    public long getTimeout() {
        return timeout;
    }

    public List<ScanType> getScanTypes() {
        return scanTypes;
    }

    public boolean isNeedBoundResult() {
        return needBoundResult;
    }

    public static final class Builder {
        private long timeout;
        private final List<ScanType> scanTypes = new ArrayList<>();
        private boolean needBoundResult = true;

        public Builder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder addScanType(ScanType type) {
            // Null and repeated types are dropped, so adding SINGLE twice leaves one entry.
            if (type != null && !scanTypes.contains(type)) {
                scanTypes.add(type);
            }
            return this;
        }

        public Builder setNeedBoundResult(boolean needBoundResult) {
            this.needBoundResult = needBoundResult;
            return this;
        }

        public LeScanSetting build() {
            return new LeScanSetting(this);
        }
    }
}
