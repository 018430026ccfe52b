/*
 * Holds immutable scan reliability settings. A Builder collects defaults and overrides, and the
 * private constructor copies each value while checking its range, so a bad setting fails at
 * build() with IllegalArgumentException instead of later at use. Counts and windows must be
 * positive, delays non-negative, and jitter ratios within [0, 1] inclusive. The two delay
 * schedules must be non-empty with positive entries, and they are cloned both when built and on
 * every getter. SessionVariant pairs an interval with an hourly budget, and a null variant becomes
 * DISABLED.
 */
package com.calverex.sdk.blescan.reliability;

import java.util.Arrays;

/**
 * 扫描可靠性配置（不可变，通过 Builder 构建）。
 * <p>
 * 默认开启观测（metrics/日志）；门闩、熔断、时序判断与维护探测默认关闭。
 */
public final class ScanReliabilityConfig {
    private final boolean observationEnabled;

    // 门闩/熔断执行开关
    private final boolean gateEnforced;
    private final boolean circuitEnforced;

    // 时序判断开关
    private final boolean timingPolicyEnabled;

    // 维护探测开关
    private final boolean maintenanceEnabled;
    private final boolean noResultMaintenanceEnabled;
    private final boolean maintenanceBudgetEnforced;
    private final boolean backgroundMaintenanceEnabled;

    // 次数、时长与抖动参数
    private final int callbackGateMaxStarts;
    private final long callbackGateWindowMs;
    private final long circuitEvidenceWindowMs;
    private final long fastRetryDelayMs;
    private final double fastRetryJitterRatio;
    private final long timeoutRetryDelayMs;
    private final long internalErrorRetryDelayMs;
    private final long internalErrorCooldownMs;
    private final long bluetoothOnSettleMs;
    private final long restartSettleMs;
    private final long stopRetryDelayMs;
    /**
     * Array owned by this instance; no getter returns it directly, only a clone.
     */
    private final long[] probeDelaysMs;
    private final long[] noResultDelaysMs;
    private final double noResultJitterRatio;
    private final int maintenanceBudgetMaxStarts;
    private final long maintenanceBudgetWindowMs;
    /**
     * Never null after construction, because the constructor maps a null builder value to
     * DISABLED.
     */
    private final SessionVariant sessionVariant;

    /**
     * Checks run in field order, so the exception names the first bad field in this list. For
     * example, callbackGate(0, -1) reports callbackGateMaxStarts even though the window is also
     * invalid.
     */
    private ScanReliabilityConfig(Builder builder) {
        this.observationEnabled = builder.observationEnabled;
        this.gateEnforced = builder.gateEnforced;
        this.circuitEnforced = builder.circuitEnforced;
        this.timingPolicyEnabled = builder.timingPolicyEnabled;
        this.maintenanceEnabled = builder.maintenanceEnabled;
        this.noResultMaintenanceEnabled = builder.noResultMaintenanceEnabled;
        this.maintenanceBudgetEnforced = builder.maintenanceBudgetEnforced;
        this.backgroundMaintenanceEnabled = builder.backgroundMaintenanceEnabled;
        // The builder field is an int, so this uses the int overload of requirePositive.
        this.callbackGateMaxStarts = requirePositive(builder.callbackGateMaxStarts, "callbackGateMaxStarts");
        this.callbackGateWindowMs = requirePositive(builder.callbackGateWindowMs, "callbackGateWindowMs");
        this.circuitEvidenceWindowMs = requirePositive(builder.circuitEvidenceWindowMs, "circuitEvidenceWindowMs");
        this.fastRetryDelayMs = requireNonNegative(builder.fastRetryDelayMs, "fastRetryDelayMs");
        this.fastRetryJitterRatio = requireRatio(builder.fastRetryJitterRatio, "fastRetryJitterRatio");
        this.timeoutRetryDelayMs = requireNonNegative(builder.timeoutRetryDelayMs, "timeoutRetryDelayMs");
        this.internalErrorRetryDelayMs = requireNonNegative(builder.internalErrorRetryDelayMs, "internalErrorRetryDelayMs");
        this.internalErrorCooldownMs = requireNonNegative(builder.internalErrorCooldownMs, "internalErrorCooldownMs");
        this.bluetoothOnSettleMs = requireNonNegative(builder.bluetoothOnSettleMs, "bluetoothOnSettleMs");
        this.restartSettleMs = requireNonNegative(builder.restartSettleMs, "restartSettleMs");
        this.stopRetryDelayMs = requireNonNegative(builder.stopRetryDelayMs, "stopRetryDelayMs");
        // Cloning here means edits to the array the builder received no longer reach this config
        // once build() has returned.
        this.probeDelaysMs = copyPositiveArray(builder.probeDelaysMs, "probeDelaysMs");
        this.noResultDelaysMs = copyPositiveArray(builder.noResultDelaysMs, "noResultDelaysMs");
        this.noResultJitterRatio = requireRatio(builder.noResultJitterRatio, "noResultJitterRatio");
        this.maintenanceBudgetMaxStarts = requirePositive(builder.maintenanceBudgetMaxStarts, "maintenanceBudgetMaxStarts");
        this.maintenanceBudgetWindowMs = requirePositive(builder.maintenanceBudgetWindowMs, "maintenanceBudgetWindowMs");
        this.sessionVariant = builder.sessionVariant == null ? SessionVariant.DISABLED : builder.sessionVariant;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Uses the builder's defaults. Observation, no-result maintenance and the maintenance budget
     * start on, while gate, circuit, timing, maintenance and background maintenance start off.
     */
    public static ScanReliabilityConfig defaults() {
        return builder().build();
    }

    /**
     * Clones first and then checks the copy, so the stored values are exactly the ones validated.
     * A null or zero-length array is rejected; {60_000, 0} fails with "must be > 0" under the same
     * argument name.
     */
    private static long[] copyPositiveArray(long[] values, String argName) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException(argName + " must not be empty");
        }
        long[] copied = values.clone();
        for (long value : copied) {
            requirePositive(value, argName);
        }
        return copied;
    }

    /**
     * Zero is allowed, so a delay of 0 ms passes this check.
     */
    private static long requireNonNegative(long value, String argName) {
        if (value < 0L) {
            throw new IllegalArgumentException(argName + " must be >= 0");
        }
        return value;
    }

    /**
     * Unlike requireNonNegative, this rejects zero, because these values are counts and window
     * lengths.
     */
    private static long requirePositive(long value, String argName) {
        if (value <= 0L) {
            throw new IllegalArgumentException(argName + " must be > 0");
        }
        return value;
    }

    private static int requirePositive(int value, String argName) {
        if (value <= 0) {
            throw new IllegalArgumentException(argName + " must be > 0");
        }
        return value;
    }

    /**
     * Both ends are inclusive: 0 and 1 pass, while 1.01 or -0.1 throw.
     */
    private static double requireRatio(double value, String argName) {
        if (value < 0d || value > 1d) {
            throw new IllegalArgumentException(argName + " must be in [0, 1]");
        }
        return value;
    }

    public boolean isObservationEnabled() {
        return observationEnabled;
    }

    public boolean isGateEnforced() {
        return gateEnforced;
    }

    public boolean isCircuitEnforced() {
        return circuitEnforced;
    }

    public boolean isTimingPolicyEnabled() {
        return timingPolicyEnabled;
    }

    public boolean isMaintenanceEnabled() {
        return maintenanceEnabled;
    }

    public boolean isNoResultMaintenanceEnabled() {
        return noResultMaintenanceEnabled;
    }

    public boolean isMaintenanceBudgetEnforced() {
        return maintenanceBudgetEnforced;
    }

    public boolean isBackgroundMaintenanceEnabled() {
        return backgroundMaintenanceEnabled;
    }

    public int getCallbackGateMaxStarts() {
        return callbackGateMaxStarts;
    }

    public long getCallbackGateWindowMs() {
        return callbackGateWindowMs;
    }

    public long getCircuitEvidenceWindowMs() {
        return circuitEvidenceWindowMs;
    }

    public long getFastRetryDelayMs() {
        return fastRetryDelayMs;
    }

    public double getFastRetryJitterRatio() {
        return fastRetryJitterRatio;
    }

    public long getTimeoutRetryDelayMs() {
        return timeoutRetryDelayMs;
    }

    public long getInternalErrorRetryDelayMs() {
        return internalErrorRetryDelayMs;
    }

    public long getInternalErrorCooldownMs() {
        return internalErrorCooldownMs;
    }

    public long getBluetoothOnSettleMs() {
        return bluetoothOnSettleMs;
    }

    public long getRestartSettleMs() {
        return restartSettleMs;
    }

    public long getStopRetryDelayMs() {
        return stopRetryDelayMs;
    }

    /**
     * Returns a fresh copy on each call, so a caller may change the result without affecting this
     * config or other callers.
     */
    public long[] getProbeDelaysMs() {
        return probeDelaysMs.clone();
    }

    public long[] getNoResultDelaysMs() {
        return noResultDelaysMs.clone();
    }

    public double getNoResultJitterRatio() {
        return noResultJitterRatio;
    }

    public int getMaintenanceBudgetMaxStarts() {
        return maintenanceBudgetMaxStarts;
    }

    public long getMaintenanceBudgetWindowMs() {
        return maintenanceBudgetWindowMs;
    }

    public SessionVariant getSessionVariant() {
        return sessionVariant;
    }

    @Override
    public String toString() {
        // Prints only some fields; the retry, cooldown, settle (apart from restartSettleMs),
        // jitter and budget values are left out. The gate appears as maxStarts/windowMs, for
        // example "4/30000" with defaults.
        return "ScanReliabilityConfig{" +
                "observationEnabled=" + observationEnabled +
                ", gateEnforced=" + gateEnforced +
                ", circuitEnforced=" + circuitEnforced +
                ", timingPolicyEnabled=" + timingPolicyEnabled +
                ", maintenanceEnabled=" + maintenanceEnabled +
                ", noResultMaintenanceEnabled=" + noResultMaintenanceEnabled +
                ", maintenanceBudgetEnforced=" + maintenanceBudgetEnforced +
                ", backgroundMaintenanceEnabled=" + backgroundMaintenanceEnabled +
                ", restartSettleMs=" + restartSettleMs +
                ", callbackGate=" + callbackGateMaxStarts + "/" + callbackGateWindowMs +
                ", probeDelaysMs=" + Arrays.toString(probeDelaysMs) +
                ", noResultDelaysMs=" + Arrays.toString(noResultDelaysMs) +
                ", sessionVariant=" + sessionVariant +
                '}';
    }

    /**
     * Each constant pairs an interval in milliseconds with an hourly budget. MINUTES_4 is 240_000
     * ms with 16, MINUTES_10 is 600_000 ms with 7, and DISABLED is 0 with 0.
     */
    public enum SessionVariant {
        MINUTES_4(4L * 60L * 1000L, 16),
        MINUTES_10(10L * 60L * 1000L, 7),
        DISABLED(0L, 0);

        private final long intervalMs;
        private final int hourlyBudget;

        SessionVariant(long intervalMs, int hourlyBudget) {
            this.intervalMs = intervalMs;
            this.hourlyBudget = hourlyBudget;
        }

        public long getIntervalMs() {
            return intervalMs;
        }

        public int getHourlyBudget() {
            return hourlyBudget;
        }

        /**
         * Accepts either the minute count or that count times 60: 4 or 240 gives MINUTES_4, and 10
         * or 600 gives MINUTES_10. Any other value, including 0 or a negative one, gives DISABLED.
         */
        public static SessionVariant fromConfiguredValue(int configured) {
            if (configured == 4 || configured == 4 * 60) {
                return MINUTES_4;
            }
            if (configured == 10 || configured == 10 * 60) {
                return MINUTES_10;
            }
            return DISABLED;
        }
    }

    /**
     * Setters store values without checking them, and validation happens only in build(). A bad
     * value that is overwritten by a valid one before build() therefore never fails.
     */
    public static final class Builder {
        private boolean observationEnabled = true;
        private boolean gateEnforced;
        private boolean circuitEnforced;
        private boolean timingPolicyEnabled;
        private boolean maintenanceEnabled;
        private boolean noResultMaintenanceEnabled = true;
        private boolean maintenanceBudgetEnforced = true;
        private boolean backgroundMaintenanceEnabled;
        /**
         * With defaults, the gate allows 4 starts within a 30_000 ms window.
         */
        private int callbackGateMaxStarts = 4;
        private long callbackGateWindowMs = 30_000L;
        private long circuitEvidenceWindowMs = 30_000L;
        private long fastRetryDelayMs = 3_000L;
        private double fastRetryJitterRatio = 0.2d;
        private long timeoutRetryDelayMs = 5_000L;
        private long internalErrorRetryDelayMs = 5_000L;
        private long internalErrorCooldownMs = 30_000L;
        private long bluetoothOnSettleMs = 3_000L;
        private long restartSettleMs = 1_500L;
        private long stopRetryDelayMs = 1_000L;
        /**
         * Default schedule of 1, 5, 15 and 30 minutes.
         */
        private long[] probeDelaysMs = new long[]{
                60_000L,
                5 * 60_000L,
                15 * 60_000L,
                30 * 60_000L
        };
        /**
         * Default schedule of 1, 2, 5 and 10 minutes.
         */
        private long[] noResultDelaysMs = new long[]{
                60_000L,
                120_000L,
                300_000L,
                600_000L
        };
        private double noResultJitterRatio = 0.1d;
        private int maintenanceBudgetMaxStarts = 10;
        /**
         * One hour, or 3_600_000 ms.
         */
        private long maintenanceBudgetWindowMs = 60L * 60L * 1000L;
        private SessionVariant sessionVariant = SessionVariant.DISABLED;

        public Builder observationEnabled(boolean enabled) {
            this.observationEnabled = enabled;
            return this;
        }

        public Builder gateEnforced(boolean enabled) {
            this.gateEnforced = enabled;
            return this;
        }

        public Builder circuitEnforced(boolean enabled) {
            this.circuitEnforced = enabled;
            return this;
        }

        public Builder timingPolicyEnabled(boolean enabled) {
            this.timingPolicyEnabled = enabled;
            return this;
        }

        public Builder maintenanceEnabled(boolean enabled) {
            this.maintenanceEnabled = enabled;
            return this;
        }

        public Builder noResultMaintenanceEnabled(boolean enabled) {
            this.noResultMaintenanceEnabled = enabled;
            return this;
        }

        public Builder maintenanceBudgetEnforced(boolean enabled) {
            this.maintenanceBudgetEnforced = enabled;
            return this;
        }

        public Builder backgroundMaintenanceEnabled(boolean enabled) {
            this.backgroundMaintenanceEnabled = enabled;
            return this;
        }

        /**
         * Sets both halves of the gate together; each is checked separately for being positive at
         * build().
         */
        public Builder callbackGate(int maxStarts, long windowMs) {
            this.callbackGateMaxStarts = maxStarts;
            this.callbackGateWindowMs = windowMs;
            return this;
        }

        public Builder circuitEvidenceWindowMs(long windowMs) {
            this.circuitEvidenceWindowMs = windowMs;
            return this;
        }

        /**
         * The jitter ratio is checked against [0, 1] and the delay against >= 0, both only when
         * build() runs.
         */
        public Builder fastRetry(long delayMs, double jitterRatio) {
            this.fastRetryDelayMs = delayMs;
            this.fastRetryJitterRatio = jitterRatio;
            return this;
        }

        public Builder timeoutRetryDelayMs(long delayMs) {
            this.timeoutRetryDelayMs = delayMs;
            return this;
        }

        public Builder internalError(long retryDelayMs, long cooldownMs) {
            this.internalErrorRetryDelayMs = retryDelayMs;
            this.internalErrorCooldownMs = cooldownMs;
            return this;
        }

        public Builder bluetoothOnSettleMs(long delayMs) {
            this.bluetoothOnSettleMs = delayMs;
            return this;
        }

        public Builder restartSettleMs(long delayMs) {
            this.restartSettleMs = delayMs;
            return this;
        }

        public Builder stopRetryDelayMs(long delayMs) {
            this.stopRetryDelayMs = delayMs;
            return this;
        }

        /**
         * Keeps the caller's array reference, so changes to it before build() show up in the built
         * config. Calling this with no arguments stores an empty array, and build() then throws.
         */
        public Builder probeDelaysMs(long... delaysMs) {
            this.probeDelaysMs = delaysMs;
            return this;
        }

        /**
         * A null or empty array is accepted here but makes build() throw "noResultDelaysMs must
         * not be empty".
         */
        public Builder noResultBackoff(long[] delaysMs, double jitterRatio) {
            this.noResultDelaysMs = delaysMs;
            this.noResultJitterRatio = jitterRatio;
            return this;
        }

        public Builder maintenanceBudget(int maxStarts, long windowMs) {
            this.maintenanceBudgetMaxStarts = maxStarts;
            this.maintenanceBudgetWindowMs = windowMs;
            return this;
        }

        /**
         * Passing null is allowed and results in DISABLED in the built config.
         */
        public Builder sessionVariant(SessionVariant sessionVariant) {
            this.sessionVariant = sessionVariant;
            return this;
        }

        /**
         * Each call creates a separate validated instance, so one builder can be changed and built
         * again.
         */
        public ScanReliabilityConfig build() {
            return new ScanReliabilityConfig(this);
        }
    }
}
