/*
 * Chooses which stop signal follows a scan attempt, and when two signals are combined CANCEL
 * outranks STOP, which outranks NONE.
 */
package com.calverex.sdk.blelib.search.le;

import com.calverex.sdk.blelib.search.reliability.ScanAttemptCommand;
import com.calverex.sdk.blelib.search.reliability.ScanStartReason;

enum ScanStopNotification {
    NONE,
    STOP,
    CANCEL;

    public static ScanStopNotification forFailure(ScanAttemptCommand command) {
        // A failure yields CANCEL only when the legacy command id is paired with the LEGACY start
        // reason; a null command or any other pairing yields NONE.
        if (command != null && command.getCommandId() == ScanAttemptCommand.LEGACY_COMMAND_ID
                && command.getStartReason() == ScanStartReason.LEGACY) {
            return CANCEL;
        }
        return NONE;
    }

    public static ScanStopNotification merge(ScanStopNotification first, ScanStopNotification second) {
        if (first == CANCEL || second == CANCEL) {
            return CANCEL;
        }
        if (first == STOP || second == STOP) {
            return STOP;
        }
        return NONE;
    }
}
