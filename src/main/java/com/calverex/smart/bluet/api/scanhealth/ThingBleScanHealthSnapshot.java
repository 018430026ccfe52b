/*
 * Immutable per-channel scan health state: availability, confidence, reason, recommended action, a
 * pending-probe-permit flag, the platform error code and the elapsed-realtime time of the last
 * update. Each ThingBleScanHealthEvent carries one of these and reads its reason, action and
 * probe-permit values from it.
 */
package com.calverex.smart.bluet.api.scanhealth;

/**
 * 某个扫描通道的 health 快照。
 */
public final class ThingBleScanHealthSnapshot {
    /** 没有平台错误码时使用该值。 */
    public static final int NO_PLATFORM_ERROR = -1;

    private final ThingBleScanChannel channel;
    private final ThingBleScanAvailability availability;
    private final ThingBleScanConfidence confidence;
    private final ThingBleScanHealthReason reason;
    private final ThingBleScanRecommendedAction recommendedAction;
    /**
     * When true, ThingBleScanHealthEvent.isProbePermitPending reports true for events holding this
     * snapshot.
     */
    private final boolean probePermitPending;
    private final int platformErrorCode;
    private final long updatedAtElapsedRealtimeMs;

    public ThingBleScanHealthSnapshot(ThingBleScanChannel channel,
                                      ThingBleScanAvailability availability,
                                      ThingBleScanConfidence confidence,
                                      ThingBleScanHealthReason reason,
                                      ThingBleScanRecommendedAction recommendedAction,
                                      boolean probePermitPending,
                                      int platformErrorCode,
                                      long updatedAtElapsedRealtimeMs) {
        // Values are stored as passed with no null or range checks, so a null enum or a
        // NO_PLATFORM_ERROR code reaches the getters unchanged.
        this.channel = channel;
        this.availability = availability;
        this.confidence = confidence;
        this.reason = reason;
        this.recommendedAction = recommendedAction;
        this.probePermitPending = probePermitPending;
        this.platformErrorCode = platformErrorCode;
        this.updatedAtElapsedRealtimeMs = updatedAtElapsedRealtimeMs;
    }

    public ThingBleScanChannel getChannel() {
        return channel;
    }

    public ThingBleScanAvailability getAvailability() {
        return availability;
    }

    public ThingBleScanConfidence getConfidence() {
        return confidence;
    }

    public ThingBleScanHealthReason getReason() {
        return reason;
    }

    public ThingBleScanRecommendedAction getRecommendedAction() {
        return recommendedAction;
    }

    public boolean isProbePermitPending() {
        return probePermitPending;
    }

    public int getPlatformErrorCode() {
        return platformErrorCode;
    }

    public long getUpdatedAtElapsedRealtimeMs() {
        return updatedAtElapsedRealtimeMs;
    }
}
