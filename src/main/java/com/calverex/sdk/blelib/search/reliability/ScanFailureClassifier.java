/*
 * Classifies a scan failure from its error code, the scan's lifecycle and how long the scan had
 * lived. classify first picks a timing bucket, then derives a failure reason from code and bucket,
 * then a suggested action from reason and bucket, each step feeding the next. Two thresholds split
 * registration-failure lifetimes into fast-reject, ambiguous and timeout-like ranges, and any
 * failure after the registration phase is treated as a runtime error.
 */
package com.calverex.sdk.blelib.search.reliability;

import android.bluetooth.le.ScanCallback;

public final class ScanFailureClassifier {

    /**
     * With these defaults a registration failure under 500 ms is a fast reject, one from 500 to
     * 1799 ms is ambiguous, and one at 1800 ms or more is timeout-like.
     */
    public static final long DEFAULT_FAST_REJECT_UPPER_BOUND_MS = 500L;
    public static final long DEFAULT_TIMEOUT_LOWER_BOUND_MS = 1800L;

    public static final class Classification {

        private final boolean registrationPhase;
        private final ScanTimingBucket timingBucket;
        private final ScanFailureReason failureReason;
        private final ScanSuggestedAction suggestedAction;

        public Classification(boolean registrationPhase, ScanTimingBucket timingBucket,
                              ScanFailureReason failureReason,
                              ScanSuggestedAction suggestedAction) {
            this.registrationPhase = registrationPhase;
            this.timingBucket = timingBucket;
            this.failureReason = failureReason;
            this.suggestedAction = suggestedAction;
        }

        public ScanFailureReason getFailureReason() {
            return failureReason;
        }

        public ScanSuggestedAction getSuggestedAction() {
            return suggestedAction;
        }

        public ScanTimingBucket getTimingBucket() {
            return timingBucket;
        }

        public boolean isRegistrationPhase() {
            return registrationPhase;
        }
    }

    private final long fastRejectUpperBoundMs;
    private final long timeoutLowerBoundMs;

    public ScanFailureClassifier() {
        this(DEFAULT_FAST_REJECT_UPPER_BOUND_MS, DEFAULT_TIMEOUT_LOWER_BOUND_MS);
    }

    public ScanFailureClassifier(long fastRejectUpperBoundMs, long timeoutLowerBoundMs) {
        // The bounds must be non-negative and strictly increasing so the three ranges don't
        // collapse; equal bounds such as 500 and 500 throw.
        if (fastRejectUpperBoundMs < 0L || timeoutLowerBoundMs <= fastRejectUpperBoundMs) {
            throw new IllegalArgumentException("invalid scan failure timing thresholds");
        }
        this.fastRejectUpperBoundMs = fastRejectUpperBoundMs;
        this.timeoutLowerBoundMs = timeoutLowerBoundMs;
    }

    private ScanFailureReason failureReason(int errorCode, ScanTimingBucket timingBucket) {
        // Outside the registration phase the error code is ignored and every failure gets this one
        // reason.
        if (timingBucket == ScanTimingBucket.RUNTIME_SCAN_MANAGER_ERROR) {
            return ScanFailureReason.RUNTIME_SCAN_MANAGER_ERROR;
        }
        switch (errorCode) {
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                return ScanFailureReason.ALREADY_STARTED;
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                // Registration failures are split by timing; those in the ambiguous or
                // not-applicable buckets stay UNKNOWN.
                if (timingBucket == ScanTimingBucket.TIMEOUT_LIKE) {
                    return ScanFailureReason.REGISTRATION_TIMEOUT;
                }
                return timingBucket == ScanTimingBucket.FAST_REJECT_LIKE
                        ? ScanFailureReason.REGISTRATION_REJECTED
                        : ScanFailureReason.UNKNOWN;
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                return ScanFailureReason.INTERNAL_ERROR;
            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                return ScanFailureReason.FEATURE_UNSUPPORTED;
            case ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                return ScanFailureReason.RESOURCE_EXHAUSTED;
            case ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY:
                return ScanFailureReason.RATE_LIMITED;
            default:
                return ScanFailureReason.UNKNOWN;
        }
    }

    private ScanSuggestedAction suggestedAction(ScanFailureReason failureReason,
                                                ScanTimingBucket timingBucket) {
        switch (failureReason) {
            case REGISTRATION_REJECTED:
                return ScanSuggestedAction.RETRY_LATER;
            case REGISTRATION_TIMEOUT:
                return ScanSuggestedAction.CHECK_PERMISSION_OR_SETTINGS;
            case FEATURE_UNSUPPORTED:
                return ScanSuggestedAction.CHECK_PERMISSION_OR_SETTINGS;
            case RATE_LIMITED:
            case RESOURCE_EXHAUSTED:
            case INTERNAL_ERROR:
            case ALREADY_STARTED:
            case RUNTIME_SCAN_MANAGER_ERROR:
                return ScanSuggestedAction.RETRY_LATER;
            case UNKNOWN:
                // An UNKNOWN reason from an ambiguous registration failure points to permissions
                // or settings; other UNKNOWN cases, such as unrecognized codes, suggest retrying
                // later.
                return timingBucket == ScanTimingBucket.AMBIGUOUS
                        ? ScanSuggestedAction.CHECK_PERMISSION_OR_SETTINGS
                        : ScanSuggestedAction.RETRY_LATER;
            // Any reason not named above suggests no action.
            default:
                return ScanSuggestedAction.NONE;
        }
    }

    private ScanTimingBucket timingBucket(int errorCode, boolean registrationPhase, long lifetimeMs) {
        // Only a failure while the scan is STARTING counts as registration phase; everything later
        // is a runtime error.
        if (!registrationPhase) {
            return ScanTimingBucket.RUNTIME_SCAN_MANAGER_ERROR;
        }
        // Timing matters only for the registration-failed code; other codes, and a negative
        // lifetime, are NOT_APPLICABLE.
        if (errorCode != ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED
                || lifetimeMs < 0L) {
            return ScanTimingBucket.NOT_APPLICABLE;
        }
        // Traced with defaults: 300 ms gives FAST_REJECT_LIKE, then REGISTRATION_REJECTED and
        // RETRY_LATER; 1200 ms gives AMBIGUOUS, UNKNOWN and CHECK_PERMISSION_OR_SETTINGS; 2000 ms
        // gives TIMEOUT_LIKE, REGISTRATION_TIMEOUT and CHECK_PERMISSION_OR_SETTINGS.
        if (lifetimeMs < fastRejectUpperBoundMs) {
            return ScanTimingBucket.FAST_REJECT_LIKE;
        }
        if (lifetimeMs < timeoutLowerBoundMs) {
            return ScanTimingBucket.AMBIGUOUS;
        }
        return ScanTimingBucket.TIMEOUT_LIKE;
    }

    public Classification classify(int errorCode, ScanLifecycle lifecycle, long lifetimeMs) {
        // Any lifecycle other than STARTING, null included, is classified as a runtime failure.
        boolean registrationPhase = lifecycle == ScanLifecycle.STARTING;
        ScanTimingBucket timingBucket = timingBucket(errorCode, registrationPhase, lifetimeMs);
        ScanFailureReason failureReason = failureReason(errorCode, timingBucket);
        return new Classification(registrationPhase, timingBucket, failureReason,
                suggestedAction(failureReason, timingBucket));
    }
}
