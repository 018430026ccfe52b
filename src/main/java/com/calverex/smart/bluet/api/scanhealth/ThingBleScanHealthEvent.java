/*
 * Immutable scan health event pairing a change type and channel with the snapshot in effect. It
 * also carries the attempt id, the platform error code and timing in elapsed-realtime
 * milliseconds. The constructor normalizes the next-allowed time, so hasNextAllowedTime reduces to
 * one sentinel check. The reason, action and probe-permit getters read through the snapshot and
 * fall back to fixed defaults when it is null.
 */
package com.calverex.smart.bluet.api.scanhealth;

/**
 * health 事件："发生了什么"（type）+ "当时的快照"（snapshot）。
 */
public final class ThingBleScanHealthEvent {
    /** 没有 nextAllowed 时间时使用该值。 */
    public static final long NO_NEXT_ALLOWED_TIME = -1L;
    /** attemptId 未知时使用该值。 */
    public static final long UNKNOWN_ATTEMPT_ID = -1L;

    private final ThingBleScanHealthEventType type;
    private final ThingBleScanChannel channel;
    private final ThingBleScanHealthSnapshot snapshot;
    private final long attemptId;
    /**
     * Kept separately from the snapshot's own error code and never compared with it.
     */
    private final int platformErrorCode;
    private final long nextAllowedElapsedRealtimeMs;
    private final long occurredAtElapsedRealtimeMs;

    /**
     * 构造一条事件，nextAllowedElapsedRealtimeMs 会做一次清洗：
     * 负数或 Long.MAX_VALUE 统一为 {@link #NO_NEXT_ALLOWED_TIME}。
     */
    public ThingBleScanHealthEvent(ThingBleScanHealthEventType type,
                                   ThingBleScanChannel channel,
                                   ThingBleScanHealthSnapshot snapshot,
                                   long attemptId,
                                   int platformErrorCode,
                                   long nextAllowedElapsedRealtimeMs,
                                   long occurredAtElapsedRealtimeMs) {
        this.type = type;
        this.channel = channel;
        this.snapshot = snapshot;
        this.attemptId = attemptId;
        this.platformErrorCode = platformErrorCode;
        // Example: -5 or Long.MAX_VALUE become -1, while 0 or 12000 are kept, so
        // NO_NEXT_ALLOWED_TIME is the only negative value stored.
        this.nextAllowedElapsedRealtimeMs =
                nextAllowedElapsedRealtimeMs < 0L || nextAllowedElapsedRealtimeMs == Long.MAX_VALUE
                        ? NO_NEXT_ALLOWED_TIME
                        : nextAllowedElapsedRealtimeMs;
        // Stored as given, unlike the next-allowed time.
        this.occurredAtElapsedRealtimeMs = occurredAtElapsedRealtimeMs;
    }

    public ThingBleScanHealthEventType getType() {
        return type;
    }

    public ThingBleScanChannel getChannel() {
        return channel;
    }

    public ThingBleScanHealthSnapshot getSnapshot() {
        return snapshot;
    }

    public ThingBleScanHealthReason getReason() {
        // A null snapshot yields UNKNOWN here, NONE for the recommended action and false for
        // probePermitPending, so callers need no null check.
        return snapshot == null ? ThingBleScanHealthReason.UNKNOWN : snapshot.getReason();
    }

    public ThingBleScanRecommendedAction getRecommendedAction() {
        return snapshot == null ? ThingBleScanRecommendedAction.NONE : snapshot.getRecommendedAction();
    }

    public boolean isProbePermitPending() {
        return snapshot != null && snapshot.isProbePermitPending();
    }

    public long getAttemptId() {
        return attemptId;
    }

    public int getPlatformErrorCode() {
        return platformErrorCode;
    }

    public boolean hasNextAllowedTime() {
        return nextAllowedElapsedRealtimeMs != NO_NEXT_ALLOWED_TIME;
    }

    public long getNextAllowedElapsedRealtimeMs() {
        return nextAllowedElapsedRealtimeMs;
    }

    public long getOccurredAtElapsedRealtimeMs() {
        return occurredAtElapsedRealtimeMs;
    }
}
