/*
 * Keeps each channel's last public health state in a State created on first use, and turns each
 * internal scan event into a public event, or null when nothing visible changed. translateEvent
 * and snapshotFor both lock the session, so a snapshot never sees an event applied halfway. A new
 * State starts with UNKNOWN availability and NONE confidence, stamped with the session's creation
 * time. translateEvent moves updatedAt to the caller's now only when it returns an event.
 */
package com.calverex.sdk.bluetooth;

import com.calverex.sdk.blelib.search.reliability.ScanCircuitState;
import com.calverex.sdk.blelib.search.reliability.ScanConfidence;
import com.calverex.sdk.blelib.search.reliability.ScanFailureReason;
import com.calverex.sdk.blelib.search.reliability.ScanHealthEvent;
import com.calverex.sdk.blelib.search.reliability.ScanSuggestedAction;
import com.calverex.smart.bluet.api.scanhealth.ThingBleScanAvailability;
import com.calverex.smart.bluet.api.scanhealth.ThingBleScanChannel;
import com.calverex.smart.bluet.api.scanhealth.ThingBleScanConfidence;
import com.calverex.smart.bluet.api.scanhealth.ThingBleScanHealthEvent;
import com.calverex.smart.bluet.api.scanhealth.ThingBleScanHealthEventType;
import com.calverex.smart.bluet.api.scanhealth.ThingBleScanHealthReason;
import com.calverex.smart.bluet.api.scanhealth.ThingBleScanHealthSnapshot;
import com.calverex.smart.bluet.api.scanhealth.ThingBleScanRecommendedAction;

import java.util.EnumMap;
import java.util.Map;

/**
 * One observation session: each channel's public health state, moved by the internal scan events
 * and turned into the public events that listeners receive.
 * <ul>
 *   <li>a failed start or stop: ATTEMPT_ERROR with its reason, action and platform code;</li>
 *   <li>the registration circuit opening: UNAVAILABLE;</li>
 *   <li>a scan confirmed or assumed working, or the circuit closing, after that: RECOVERED;
 *   otherwise a change of confidence: CONFIDENCE_CHANGED;</li>
 *   <li>a probe permit granted or used: PROBE_PERMIT_CHANGED.</li>
 * </ul>
 */
public final class ScanHealthSession {
    /**
     * Entries appear only through state(), the first time a channel is used.
     */
    private final Map<ThingBleScanChannel, State> states = new EnumMap<>(ThingBleScanChannel.class);
    /**
     * Given to each new channel State, so an untouched channel reports the session's start as its
     * update time.
     */
    private final long createdAt;

    public ScanHealthSession(long now) {
        this.createdAt = now;
    }

    public synchronized ThingBleScanHealthEvent translateEvent(ScanHealthEvent event, long now) {
        if (event == null || event.getChannel() == null) {
            return null;
        }
        // The internal channel maps to the public one by enum name; valueOf throws
        // IllegalArgumentException for a name with no public counterpart.
        ThingBleScanChannel channel = ThingBleScanChannel.valueOf(event.getChannel().name());
        State state = state(channel);
        ThingBleScanHealthEventType type;
        switch (event.getEventType()) {
            case ATTEMPT_FAILED:
            case ATTEMPT_START_BLOCKED:
            case PI_START_FAILED:
                // A failed or blocked start drops confidence to NONE but leaves availability
                // alone, so a later working scan on an AVAILABLE channel reports
                // CONFIDENCE_CHANGED, not RECOVERED.
                state.confidence = ThingBleScanConfidence.NONE;
                state.reason = reason(event.getFailureReason());
                state.action = action(event.getSuggestedAction());
                state.platformErrorCode = event.getPlatformErrorCode();
                type = ThingBleScanHealthEventType.ATTEMPT_ERROR;
                break;
            case ATTEMPT_STOP_FAILED:
            case PI_STOP_FAILED:
                // Stop failures keep confidence and availability; the reason and action are fixed
                // here, and the event's own failure reason and suggested action are ignored.
                state.reason = ThingBleScanHealthReason.STOP_FAILED;
                state.action = ThingBleScanRecommendedAction.RESTART_DEVICE_IF_NEEDED;
                state.platformErrorCode = event.getPlatformErrorCode();
                type = ThingBleScanHealthEventType.ATTEMPT_ERROR;
                break;
            case ATTEMPT_PROVISIONAL:
                // working returns null when nothing moves, e.g. a second PROVISIONAL on a channel
                // already AVAILABLE and PROVISIONAL; the check below catches it.
                type = working(state, ThingBleScanConfidence.PROVISIONAL);
                break;
            case ATTEMPT_CONFIRMED:
                type = working(state, ThingBleScanConfidence.CONFIRMED);
                break;
            case CIRCUIT_STATE_CHANGED:
                // Only an OPEN that arrives while the channel is not yet unavailable emits
                // UNAVAILABLE; a repeated OPEN falls through to null and leaves the state, probe
                // permit included, untouched.
                if (event.getCircuitState() == ScanCircuitState.OPEN
                        && state.availability != ThingBleScanAvailability.TEMPORARILY_UNAVAILABLE) {
                    state.availability = ThingBleScanAvailability.TEMPORARILY_UNAVAILABLE;
                    state.confidence = ThingBleScanConfidence.NONE;
                    state.reason = reason(event.getFailureReason());
                    state.action = action(event.getSuggestedAction());
                    state.probePermitPending = event.isProbePermitPending();
                    type = ThingBleScanHealthEventType.UNAVAILABLE;
                } else if (event.getCircuitState() == ScanCircuitState.CLOSED
                        && state.availability == ThingBleScanAvailability.TEMPORARILY_UNAVAILABLE) {
                    // Closing after unavailability always yields RECOVERED through working; a
                    // CONFIRMED event confidence gives CONFIRMED, and any other value gives
                    // PROVISIONAL.
                    type = working(state, event.getConfidence() == ScanConfidence.CONFIRMED
                            ? ThingBleScanConfidence.CONFIRMED : ThingBleScanConfidence.PROVISIONAL);
                } else {
                    // Any other circuit state, or CLOSED while the channel is not unavailable,
                    // produces no event.
                    return null;
                }
                break;
            case PROBE_PERMIT_CHANGED:
                // Only a change of the pending flag is reported; the same value again returns null
                // with updatedAt unchanged.
                if (event.isProbePermitPending() == state.probePermitPending) {
                    return null;
                }
                state.probePermitPending = event.isProbePermitPending();
                type = ThingBleScanHealthEventType.PROBE_PERMIT_CHANGED;
                break;
            default:
                return null;
        }
        // Only working returns null here; the state it reset stays, but no event goes out and
        // updatedAt does not move.
        if (type == null) {
            return null;
        }
        // Set before the snapshot is taken, so the event's snapshot carries this now.
        state.updatedAt = now;
        // Attempt id, platform error code and next allowed time come straight from the internal
        // event, not from the channel's state.
        return new ThingBleScanHealthEvent(type, channel, snapshot(channel, state),
                event.getAttemptId(), event.getPlatformErrorCode(), event.getNextAllowedElapsedMs(), now);
    }

    /**
     * The now argument is not used; the snapshot's time is the channel's last updatedAt, and
     * asking about an unseen channel creates its State.
     */
    public synchronized ThingBleScanHealthSnapshot snapshotFor(ThingBleScanChannel channel, long now) {
        return snapshot(channel, state(channel));
    }

    /**
     * A working scan clears the error: RECOVERED after unavailability, CONFIDENCE_CHANGED when only
     * the confidence moves, nothing when neither changes.
     */
    private static ThingBleScanHealthEventType working(State state, ThingBleScanConfidence confidence) {
        // Judged before availability is overwritten, so TEMPORARILY_UNAVAILABLE followed by any
        // working scan gives RECOVERED, whatever the confidence.
        boolean recovered = state.availability == ThingBleScanAvailability.TEMPORARILY_UNAVAILABLE;
        // The UNKNOWN starting availability also counts as a change, so the first PROVISIONAL or
        // CONFIRMED on a fresh channel reports CONFIDENCE_CHANGED.
        boolean changed = state.confidence != confidence
                || state.availability != ThingBleScanAvailability.AVAILABLE;
        state.availability = ThingBleScanAvailability.AVAILABLE;
        state.confidence = confidence;
        state.reason = ThingBleScanHealthReason.NONE;
        state.action = ThingBleScanRecommendedAction.NONE;
        state.platformErrorCode = ThingBleScanHealthSnapshot.NO_PLATFORM_ERROR;
        if (recovered) {
            return ThingBleScanHealthEventType.RECOVERED;
        }
        return changed ? ThingBleScanHealthEventType.CONFIDENCE_CHANGED : null;
    }

    /**
     * Callers already hold the session lock, so the check and the put cannot interleave.
     */
    private State state(ThingBleScanChannel channel) {
        State state = states.get(channel);
        if (state == null) {
            state = new State(createdAt);
            states.put(channel, state);
        }
        return state;
    }

    private static ThingBleScanHealthSnapshot snapshot(ThingBleScanChannel channel, State state) {
        return new ThingBleScanHealthSnapshot(channel, state.availability, state.confidence, state.reason,
                state.action, state.probePermitPending, state.platformErrorCode, state.updatedAt);
    }

    /**
     * Null and any value not listed become UNKNOWN; STOP_EXCEPTION is the only one whose public
     * name differs, mapping to STOP_FAILED.
     */
    private static ThingBleScanHealthReason reason(ScanFailureReason reason) {
        if (reason == null) {
            return ThingBleScanHealthReason.UNKNOWN;
        }
        switch (reason) {
            case NONE:
                return ThingBleScanHealthReason.NONE;
            case REGISTRATION_REJECTED:
                return ThingBleScanHealthReason.REGISTRATION_REJECTED;
            case REGISTRATION_TIMEOUT:
                return ThingBleScanHealthReason.REGISTRATION_TIMEOUT;
            case RESOURCE_EXHAUSTED:
                return ThingBleScanHealthReason.RESOURCE_EXHAUSTED;
            case RATE_LIMITED:
                return ThingBleScanHealthReason.RATE_LIMITED;
            case INTERNAL_ERROR:
                return ThingBleScanHealthReason.INTERNAL_ERROR;
            case FEATURE_UNSUPPORTED:
                return ThingBleScanHealthReason.FEATURE_UNSUPPORTED;
            case STOP_EXCEPTION:
                return ThingBleScanHealthReason.STOP_FAILED;
            default:
                return ThingBleScanHealthReason.UNKNOWN;
        }
    }

    /**
     * Mapped by name, so each suggested action needs a public action with the same name or valueOf
     * throws IllegalArgumentException; null gives NONE.
     */
    private static ThingBleScanRecommendedAction action(ScanSuggestedAction action) {
        return action == null ? ThingBleScanRecommendedAction.NONE
                : ThingBleScanRecommendedAction.valueOf(action.name());
    }

    /**
     * Its fields are read and written only from the session's synchronized methods and the helpers
     * they call.
     */
    private static final class State {
        ThingBleScanAvailability availability = ThingBleScanAvailability.UNKNOWN;
        ThingBleScanConfidence confidence = ThingBleScanConfidence.NONE;
        ThingBleScanHealthReason reason = ThingBleScanHealthReason.NONE;
        ThingBleScanRecommendedAction action = ThingBleScanRecommendedAction.NONE;
        /**
         * Starts false, so a first PROBE_PERMIT_CHANGED reporting false is dropped.
         */
        boolean probePermitPending;
        int platformErrorCode = ThingBleScanHealthSnapshot.NO_PLATFORM_ERROR;
        long updatedAt;

        State(long now) {
            updatedAt = now;
        }
    }
}
