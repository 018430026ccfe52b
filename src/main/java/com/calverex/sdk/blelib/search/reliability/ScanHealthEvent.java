/*
 * Holds a read-only snapshot of one scan event, tagged with an event type and a channel, together
 * with attempt identifiers, lifecycle and circuit state, timing values, foreground and process
 * details, and start counts over a rate window. Instances are made only through the nested
 * Builder: builder() rejects a null event type or channel, the setters fill in values, and build()
 * copies every Builder field into a final field here. Values that were never set keep sentinel
 * defaults such as UNKNOWN_ID, UNKNOWN_TIME or -1, so readers can tell "not recorded" apart from a
 * real zero.
 */
package com.calverex.sdk.blelib.search.reliability;

public final class ScanHealthEvent {

    /**
     * Sentinel stored in attemptId, commandId and generation, and in confirmationToken whenever
     * the event is not a confirmation attempt.
     */
    public static final long UNKNOWN_ID = -1L;

    /**
     * Sentinel for every timestamp and duration field, including backgroundTransitionAgeMs and
     * legacyScanDurationMs, until a setter supplies a value.
     */
    public static final long UNKNOWN_TIME = -1L;

    public static final int NO_PLATFORM_ERROR = -1;

    /**
     * Integer.MIN_VALUE is used here instead of -1, so a real synchronous result of -1 or 0 can
     * still be told apart from "no result recorded".
     */
    public static final int NO_SYNCHRONOUS_RESULT = Integer.MIN_VALUE;

    private final ScanEventType eventType;

    private final ScanChannel channel;

    private final long attemptId;

    private final long commandId;

    private final long generation;

    private final boolean confirmationAttempt;

    /**
     * Holds a real token only when confirmationAttempt is true; Builder.confirmation forces it
     * back to UNKNOWN_ID otherwise.
     */
    private final long confirmationToken;

    private final ScanLifecycle lifecycle;

    private final ScanCircuitState circuitState;

    private final ScanTimingBucket timingBucket;

    private final ScanConfidence confidence;

    private final ScanFailureReason failureReason;

    private final ScanSuggestedAction suggestedAction;

    private final ScanStartReason startReason;

    private final int platformErrorCode;

    private final int synchronousResult;

    private final long eventElapsedMs;

    private final long attemptStartElapsedMs;

    private final long startCallDurationMs;

    private final long callbackDelayMs;

    private final long nextAllowedElapsedMs;

    private final int knownLiveWrapperCount;

    private final boolean terminal;

    private final boolean stale;

    private final boolean foregroundKnown;

    /**
     * Means something only when foregroundKnown is true; with the Builder default both are false,
     * so a false here alone does not show the process was in the background.
     */
    private final boolean foreground;

    private final boolean probePermitPending;

    private final long backgroundTransitionAgeMs;

    private final int uid;

    private final int pid;

    private final String processName;

    /**
     * The per-channel and combined 30s counts, the ongoing count and the three background-window
     * counts are all filled in together by one of the Builder's rateWindow overloads, and default
     * to 0.
     */
    private final int rawChannelStartCount30s;

    private final int rawCombinedStartCount30s;

    private final int completedChannelStartCount30s;

    private final int completedCombinedStartCount30s;

    private final int ongoingCombinedCount;

    private final int callbackStartsWithinBackground10s30s;

    private final int piStartsWithinBackground10s30s;

    private final int startsWithinBackground10s30s;

    /**
     * Defaults to -1 rather than 0, so an event with no legacy statistics differs from one
     * reporting zero legacy starts.
     */
    private final int legacyScanCount;

    private final long legacyScanDurationMs;

    /**
     * Reachable only from Builder.build(). Each field is copied by hand, so a new field must be
     * added to the Builder, to this constructor and to a getter, or it will silently keep its Java
     * default.
     */
    private ScanHealthEvent(Builder builder) {
        eventType = builder.eventType;
        channel = builder.channel;
        attemptId = builder.attemptId;
        commandId = builder.commandId;
        generation = builder.generation;
        confirmationAttempt = builder.confirmationAttempt;
        confirmationToken = builder.confirmationToken;
        lifecycle = builder.lifecycle;
        circuitState = builder.circuitState;
        timingBucket = builder.timingBucket;
        confidence = builder.confidence;
        failureReason = builder.failureReason;
        suggestedAction = builder.suggestedAction;
        startReason = builder.startReason;
        platformErrorCode = builder.platformErrorCode;
        synchronousResult = builder.synchronousResult;
        eventElapsedMs = builder.eventElapsedMs;
        attemptStartElapsedMs = builder.attemptStartElapsedMs;
        startCallDurationMs = builder.startCallDurationMs;
        callbackDelayMs = builder.callbackDelayMs;
        nextAllowedElapsedMs = builder.nextAllowedElapsedMs;
        knownLiveWrapperCount = builder.knownLiveWrapperCount;
        terminal = builder.terminal;
        stale = builder.stale;
        foregroundKnown = builder.foregroundKnown;
        foreground = builder.foreground;
        probePermitPending = builder.probePermitPending;
        backgroundTransitionAgeMs = builder.backgroundTransitionAgeMs;
        uid = builder.uid;
        pid = builder.pid;
        processName = builder.processName;
        rawChannelStartCount30s = builder.rawChannelStartCount30s;
        rawCombinedStartCount30s = builder.rawCombinedStartCount30s;
        completedChannelStartCount30s = builder.completedChannelStartCount30s;
        completedCombinedStartCount30s = builder.completedCombinedStartCount30s;
        ongoingCombinedCount = builder.ongoingCombinedCount;
        callbackStartsWithinBackground10s30s =
                builder.callbackStartsWithinBackground10s30s;
        piStartsWithinBackground10s30s = builder.piStartsWithinBackground10s30s;
        startsWithinBackground10s30s = builder.startsWithinBackground10s30s;
        legacyScanCount = builder.legacyScanCount;
        legacyScanDurationMs = builder.legacyScanDurationMs;
    }

    /**
     * Only entry point for creating events. It throws IllegalArgumentException if eventType or
     * channel is null, because these two values have no default.
     */
    public static Builder builder(ScanEventType eventType, ScanChannel channel) {
        return new Builder(eventType, channel);
    }

    public ScanEventType getEventType() {
        return eventType;
    }

    public ScanChannel getChannel() {
        return channel;
    }

    public long getAttemptId() {
        return attemptId;
    }

    public long getCommandId() {
        return commandId;
    }

    public long getGeneration() {
        return generation;
    }

    public boolean isConfirmationAttempt() {
        return confirmationAttempt;
    }

    public long getConfirmationToken() {
        return confirmationToken;
    }

    public ScanLifecycle getLifecycle() {
        return lifecycle;
    }

    public ScanCircuitState getCircuitState() {
        return circuitState;
    }

    public ScanTimingBucket getTimingBucket() {
        return timingBucket;
    }

    public ScanConfidence getConfidence() {
        return confidence;
    }

    public ScanFailureReason getFailureReason() {
        return failureReason;
    }

    public ScanSuggestedAction getSuggestedAction() {
        return suggestedAction;
    }

    public ScanStartReason getStartReason() {
        return startReason;
    }

    public int getPlatformErrorCode() {
        return platformErrorCode;
    }

    public int getSynchronousResult() {
        return synchronousResult;
    }

    public long getEventElapsedMs() {
        return eventElapsedMs;
    }

    public long getAttemptStartElapsedMs() {
        return attemptStartElapsedMs;
    }

    public long getStartCallDurationMs() {
        return startCallDurationMs;
    }

    public long getCallbackDelayMs() {
        return callbackDelayMs;
    }

    public long getNextAllowedElapsedMs() {
        return nextAllowedElapsedMs;
    }

    public int getKnownLiveWrapperCount() {
        return knownLiveWrapperCount;
    }

    public boolean isTerminal() {
        return terminal;
    }

    public boolean isStale() {
        return stale;
    }

    public boolean isForegroundKnown() {
        return foregroundKnown;
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isProbePermitPending() {
        return probePermitPending;
    }

    public long getBackgroundTransitionAgeMs() {
        return backgroundTransitionAgeMs;
    }

    public int getUid() {
        return uid;
    }

    public int getPid() {
        return pid;
    }

    public String getProcessName() {
        return processName;
    }

    public int getRawChannelStartCount30s() {
        return rawChannelStartCount30s;
    }

    public int getRawCombinedStartCount30s() {
        return rawCombinedStartCount30s;
    }

    public int getCompletedChannelStartCount30s() {
        return completedChannelStartCount30s;
    }

    public int getCompletedCombinedStartCount30s() {
        return completedCombinedStartCount30s;
    }

    public int getOngoingCombinedCount() {
        return ongoingCombinedCount;
    }

    public int getCallbackStartsWithinBackground10s30s() {
        return callbackStartsWithinBackground10s30s;
    }

    public int getPiStartsWithinBackground10s30s() {
        return piStartsWithinBackground10s30s;
    }

    public int getStartsWithinBackground10s30s() {
        return startsWithinBackground10s30s;
    }

    public int getLegacyScanCount() {
        return legacyScanCount;
    }

    public long getLegacyScanDurationMs() {
        return legacyScanDurationMs;
    }

    /**
     * Mutable, chainable accumulator. Every setter returns this, and build() can be called more
     * than once; each call takes a snapshot of the values set at that moment.
     */
    public static final class Builder {

        private final ScanEventType eventType;

        private final ScanChannel channel;

        /**
         * Identifier fields start at UNKNOWN_ID, so events built before an attempt or command is
         * assigned read as -1.
         */
        private long attemptId = UNKNOWN_ID;

        private long commandId = UNKNOWN_ID;

        private long generation = UNKNOWN_ID;

        private boolean confirmationAttempt;

        private long confirmationToken = UNKNOWN_ID;

        /**
         * The enum fields start at neutral values. The matching setters map null back to these
         * same defaults, except failureReason; see its setter.
         */
        private ScanLifecycle lifecycle = ScanLifecycle.IDLE;

        private ScanCircuitState circuitState = ScanCircuitState.CLOSED;

        private ScanTimingBucket timingBucket = ScanTimingBucket.NOT_APPLICABLE;

        private ScanConfidence confidence = ScanConfidence.NONE;

        private ScanFailureReason failureReason = ScanFailureReason.NONE;

        private ScanSuggestedAction suggestedAction = ScanSuggestedAction.NONE;

        private ScanStartReason startReason = ScanStartReason.UNKNOWN;

        private int platformErrorCode = NO_PLATFORM_ERROR;

        private int synchronousResult = NO_SYNCHRONOUS_RESULT;

        private long eventElapsedMs = UNKNOWN_TIME;

        private long attemptStartElapsedMs = UNKNOWN_TIME;

        private long startCallDurationMs = UNKNOWN_TIME;

        private long callbackDelayMs = UNKNOWN_TIME;

        private long nextAllowedElapsedMs = UNKNOWN_TIME;

        /**
         * Plain counters and flags keep the Java defaults of 0 and false. Unlike legacyScanCount,
         * a count of zero cannot be told apart from one that was never supplied.
         */
        private int knownLiveWrapperCount;

        private boolean terminal;

        private boolean stale;

        private boolean foregroundKnown;

        private boolean foreground;

        private boolean probePermitPending;

        private long backgroundTransitionAgeMs = UNKNOWN_TIME;

        /**
         * -1 marks uid and pid as not supplied until one of the process overloads is called.
         */
        private int uid = -1;

        private int pid = -1;

        private String processName = "UNKNOWN";

        private int rawChannelStartCount30s;

        private int rawCombinedStartCount30s;

        private int completedChannelStartCount30s;

        private int completedCombinedStartCount30s;

        private int ongoingCombinedCount;

        private int callbackStartsWithinBackground10s30s;

        private int piStartsWithinBackground10s30s;

        private int startsWithinBackground10s30s;

        private int legacyScanCount = -1;

        private long legacyScanDurationMs = UNKNOWN_TIME;

        /**
         * Both checks run before any field is assigned, so a failing call never yields a partly
         * set builder.
         */
        private Builder(ScanEventType eventType, ScanChannel channel) {
            if (eventType == null) {
                throw new IllegalArgumentException("eventType == null");
            }
            if (channel == null) {
                throw new IllegalArgumentException("channel == null");
            }
            this.eventType = eventType;
            this.channel = channel;
        }

        public Builder attemptId(long value) {
            attemptId = value;
            return this;
        }

        public Builder commandId(long value) {
            commandId = value;
            return this;
        }

        public Builder generation(long value) {
            generation = value;
            return this;
        }

        /**
         * The token is kept only when attempt is true; for example, confirmation(false, 42)
         * records false and UNKNOWN_ID, not 42.
         */
        public Builder confirmation(boolean attempt, long token) {
            confirmationAttempt = attempt;
            confirmationToken = attempt ? token : UNKNOWN_ID;
            return this;
        }

        public Builder lifecycle(ScanLifecycle value) {
            // Null means "reset to default" rather than "store null", so getLifecycle() never
            // returns null; the other enum setters below work the same way.
            lifecycle = value == null ? ScanLifecycle.IDLE : value;
            return this;
        }

        public Builder circuitState(ScanCircuitState value) {
            circuitState = value == null ? ScanCircuitState.CLOSED : value;
            return this;
        }

        public Builder timingBucket(ScanTimingBucket value) {
            timingBucket = value == null ? ScanTimingBucket.NOT_APPLICABLE : value;
            return this;
        }

        public Builder confidence(ScanConfidence value) {
            confidence = value == null ? ScanConfidence.NONE : value;
            return this;
        }

        public Builder failureReason(ScanFailureReason value) {
            // Unlike the field default of NONE, an explicit null maps to UNKNOWN. An event that
            // never had a failure reason set reads NONE, while one given null reads UNKNOWN.
            failureReason = value == null ? ScanFailureReason.UNKNOWN : value;
            return this;
        }

        public Builder suggestedAction(ScanSuggestedAction value) {
            suggestedAction = value == null ? ScanSuggestedAction.NONE : value;
            return this;
        }

        public Builder startReason(ScanStartReason value) {
            startReason = value == null ? ScanStartReason.UNKNOWN : value;
            return this;
        }

        /**
         * Stored as passed; callers that have no platform error should leave the NO_PLATFORM_ERROR
         * default untouched rather than pass 0.
         */
        public Builder platformErrorCode(int value) {
            platformErrorCode = value;
            return this;
        }

        /**
         * No range check; passing Integer.MIN_VALUE makes the result read as
         * NO_SYNCHRONOUS_RESULT.
         */
        public Builder synchronousResult(int value) {
            synchronousResult = value;
            return this;
        }

        public Builder eventElapsedMs(long value) {
            eventElapsedMs = value;
            return this;
        }

        public Builder attemptStartElapsedMs(long value) {
            attemptStartElapsedMs = value;
            return this;
        }

        public Builder startCallDurationMs(long value) {
            startCallDurationMs = value;
            return this;
        }

        public Builder callbackDelayMs(long value) {
            callbackDelayMs = value;
            return this;
        }

        public Builder nextAllowedElapsedMs(long value) {
            nextAllowedElapsedMs = value;
            return this;
        }

        public Builder knownLiveWrapperCount(int value) {
            knownLiveWrapperCount = value;
            return this;
        }

        public Builder terminal(boolean value) {
            terminal = value;
            return this;
        }

        public Builder stale(boolean value) {
            stale = value;
            return this;
        }

        /**
         * Sets the known flag and the current value in one call, so callers that do not know the
         * state can pass (false, false) and keep the pair consistent.
         */
        public Builder foreground(boolean known, boolean current) {
            foregroundKnown = known;
            foreground = current;
            return this;
        }

        public Builder probePermitPending(boolean value) {
            probePermitPending = value;
            return this;
        }

        public Builder backgroundTransitionAgeMs(long value) {
            backgroundTransitionAgeMs = value;
            return this;
        }

        public Builder process(int currentUid, int currentPid) {
            // Delegates with "UNKNOWN" as the name, which matches what the three-argument form
            // stores for a null or empty name.
            return process(currentUid, currentPid, "UNKNOWN");
        }

        /**
         * A null or zero-length name is stored as "UNKNOWN", so getProcessName() never returns
         * null or an empty string; other values, including blank ones, are kept as given.
         */
        public Builder process(int currentUid, int currentPid, String currentProcessName) {
            uid = currentUid;
            pid = currentPid;
            processName = currentProcessName == null
                    || currentProcessName.length() == 0
                    ? "UNKNOWN"
                    : currentProcessName;
            return this;
        }

        // Background-window starts are attributed to this builder's channel only.
        public Builder rateWindow(int rawChannelCount,
                int rawCombinedCount,
                int completedChannelCount,
                int completedCombinedCount,
                int ongoingCombinedCount,
                int startsWithinBackgroundWindow) {
            // Splits the single background-window count by channel. For example, with channel
            // CALLBACK_MAIN and a count of 3, callback gets 3, pi gets 0 and combined gets 3; with
            // BEACON_PI the callback and pi values swap; with any other channel both are 0 but
            // combined is still 3.
            return rateWindow(rawChannelCount,
                    rawCombinedCount,
                    completedChannelCount,
                    completedCombinedCount,
                    ongoingCombinedCount,
                    channel == ScanChannel.CALLBACK_MAIN
                            ? startsWithinBackgroundWindow : 0,
                    channel == ScanChannel.BEACON_PI
                            ? startsWithinBackgroundWindow : 0,
                    startsWithinBackgroundWindow);
        }

        /**
         * Stores all eight counts exactly as passed. There is no check that channel counts stay at
         * or below combined counts, or that callback plus pi equals the combined background count.
         */
        public Builder rateWindow(int rawChannelCount,
                int rawCombinedCount,
                int completedChannelCount,
                int completedCombinedCount,
                int ongoingCombinedCount,
                int callbackStartsWithinBackgroundWindow,
                int piStartsWithinBackgroundWindow,
                int combinedStartsWithinBackgroundWindow) {
            rawChannelStartCount30s = rawChannelCount;
            rawCombinedStartCount30s = rawCombinedCount;
            completedChannelStartCount30s = completedChannelCount;
            completedCombinedStartCount30s = completedCombinedCount;
            // The this qualifier is required here because the parameter has the same name as the
            // field; without it the assignment would only overwrite the parameter.
            this.ongoingCombinedCount = ongoingCombinedCount;
            callbackStartsWithinBackground10s30s =
                    callbackStartsWithinBackgroundWindow;
            piStartsWithinBackground10s30s =
                    piStartsWithinBackgroundWindow;
            startsWithinBackground10s30s =
                    combinedStartsWithinBackgroundWindow;
            return this;
        }

        /**
         * Overwrites both legacy values together; calling it with -1 and UNKNOWN_TIME restores the
         * "not supplied" state.
         */
        public Builder legacyScanStats(int startCount, long durationMs) {
            legacyScanCount = startCount;
            legacyScanDurationMs = durationMs;
            return this;
        }

        public ScanHealthEvent build() {
            // Copies the current builder values into a new event. Later setter calls on this
            // builder do not change events that were already built, because only primitives and
            // references are copied.
            return new ScanHealthEvent(this);
        }
    }
}
