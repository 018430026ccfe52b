/*
 * Immutable description of one scan attempt: command id, generation, scan level, start reason,
 * circuit state, foreground status and an optional confirmation token. Instances come only from
 * Builder, whose defaults are UNKNOWN_ID for ids and the token, the UNKNOWN reason and the CLOSED
 * circuit. withCommandId copies every other field into a new instance, and hasValidOwnership
 * checks whether the id and reason pair name a real owner.
 */
package com.calverex.sdk.blelib.search.reliability;

public final class ScanAttemptCommand {

    /**
     * Marks an id, generation or confirmation token that was never set.
     */
    public static final long UNKNOWN_ID = -1L;
    /**
     * The id that LEGACY attempts must carry to count as validly owned.
     */
    public static final long LEGACY_COMMAND_ID = 0L;

    private final long commandId;
    private final long generation;
    private final int scanLevel;
    private final ScanStartReason startReason;
    private final ScanCircuitState circuitState;
    private final boolean foregroundKnown;
    private final boolean foreground;
    private final boolean confirmationAttempt;
    private final long confirmationToken;

    private ScanAttemptCommand(Builder builder) {
        commandId = builder.commandId;
        generation = builder.generation;
        scanLevel = builder.scanLevel;
        startReason = builder.startReason;
        circuitState = builder.circuitState;
        foregroundKnown = builder.foregroundKnown;
        foreground = builder.foreground;
        confirmationAttempt = builder.confirmationAttempt;
        confirmationToken = builder.confirmationToken;
    }

    public static Builder builder() {
        return new Builder();
    }

    public ScanCircuitState getCircuitState() {
        return circuitState;
    }

    public long getCommandId() {
        return commandId;
    }

    public long getConfirmationToken() {
        return confirmationToken;
    }

    public long getGeneration() {
        return generation;
    }

    public int getScanLevel() {
        return scanLevel;
    }

    public ScanStartReason getStartReason() {
        return startReason;
    }

    /**
     * A LEGACY attempt is valid only with id 0; any other reason must not be UNKNOWN and needs a
     * positive id. So LEGACY with id 5, a non-legacy reason with id 0, or UNKNOWN with id 7 are
     * all invalid.
     */
    public boolean hasValidOwnership() {
        if (startReason == ScanStartReason.LEGACY) {
            return commandId == LEGACY_COMMAND_ID;
        }
        return startReason != ScanStartReason.UNKNOWN && commandId > 0L;
    }

    public boolean isConfirmationAttempt() {
        return confirmationAttempt;
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isForegroundKnown() {
        return foregroundKnown;
    }

    /**
     * Uses the two-argument confirmation setter so a non-confirmation attempt keeps UNKNOWN_ID and
     * isn't turned into a confirmation attempt.
     */
    public ScanAttemptCommand withCommandId(long commandId) {
        return builder()
                .commandId(commandId)
                .generation(generation)
                .scanLevel(scanLevel)
                .startReason(startReason)
                .circuitState(circuitState)
                .foreground(foregroundKnown, foreground)
                .confirmation(confirmationAttempt, confirmationToken)
                .build();
    }

    public static final class Builder {

        private long commandId = UNKNOWN_ID;
        private long generation = UNKNOWN_ID;
        private int scanLevel;
        private ScanStartReason startReason = ScanStartReason.UNKNOWN;
        private ScanCircuitState circuitState = ScanCircuitState.CLOSED;
        private boolean foregroundKnown;
        private boolean foreground;
        private boolean confirmationAttempt;
        private long confirmationToken = UNKNOWN_ID;

        public ScanAttemptCommand build() {
            return new ScanAttemptCommand(this);
        }

        public Builder circuitState(ScanCircuitState circuitState) {
            // Null falls back to CLOSED, so a built command never holds a null circuit state.
            this.circuitState = circuitState == null ? ScanCircuitState.CLOSED : circuitState;
            return this;
        }

        public Builder commandId(long commandId) {
            this.commandId = commandId;
            return this;
        }

        public Builder confirmation(boolean confirmationAttempt, long confirmationToken) {
            this.confirmationAttempt = confirmationAttempt;
            // The token is kept only for a confirmation attempt; passing false forces it to
            // UNKNOWN_ID whatever value was given.
            this.confirmationToken = confirmationAttempt ? confirmationToken : UNKNOWN_ID;
            return this;
        }

        /**
         * Shorthand that always marks a confirmation attempt and stores the token unchanged.
         */
        public Builder confirmation(long confirmationToken) {
            this.confirmationAttempt = true;
            this.confirmationToken = confirmationToken;
            return this;
        }

        public Builder foreground(boolean foregroundKnown, boolean foreground) {
            this.foregroundKnown = foregroundKnown;
            this.foreground = foreground;
            return this;
        }

        public Builder generation(long generation) {
            this.generation = generation;
            return this;
        }

        public Builder scanLevel(int scanLevel) {
            this.scanLevel = scanLevel;
            return this;
        }

        public Builder startReason(ScanStartReason startReason) {
            // Null falls back to UNKNOWN, which hasValidOwnership rejects.
            this.startReason = startReason == null ? ScanStartReason.UNKNOWN : startReason;
            return this;
        }
    }
}
