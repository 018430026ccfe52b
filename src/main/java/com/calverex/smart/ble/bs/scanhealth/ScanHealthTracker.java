/*
 * Tracks whether scan health reporting is active and owns the ScanHealthSession that translates
 * low-level events and builds snapshots. applyUpdate drives the state changes, ordered by a
 * caller-supplied sequence. Each change from inactive to active builds a fresh session, translates
 * the baseline events through it, and only then publishes it and sets active. translateEvent
 * yields null while inactive, whereas snapshotFor always reads whichever session is current. reset
 * returns everything to the constructor state.
 */
package com.calverex.smart.ble.bs.scanhealth;

import com.calverex.sdk.blelib.search.reliability.ScanHealthEvent;
import com.calverex.sdk.bluetooth.ScanHealthSession;
import com.calverex.smart.bluet.api.scanhealth.ThingBleScanChannel;
import com.calverex.smart.bluet.api.scanhealth.ThingBleScanHealthEvent;
import com.calverex.smart.bluet.api.scanhealth.ThingBleScanHealthSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 扫描 health session 跟踪器。
 * <p>
 * 每次新激活时整体替换成一个全新的 ScanHealthSession，不在原 session 上做 reset。
 */
public final class ScanHealthTracker {
    public volatile boolean active;

    /**
     * 单调 sequence：比已记录值更小的 sequence 会被拒绝。
     */
    public long lastSequence = Long.MIN_VALUE;

    /**
     * 当前生效的 session，修改时用新 session 整体替换。
     */
    public volatile ScanHealthSession session;

    public ScanHealthTracker(long now) {
        this.session = new ScanHealthSession(now);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * 更新激活状态。
     * <ul>
     *   <li>sequence 过期直接拒绝；</li>
     *   <li>关闭：active=false，session 保留；</li>
     *   <li>已激活时再次激活：不做任何变化；</li>
     *   <li>新激活：替换成新 session，把 baseline 事件批量翻译产出，再切换 active=true。</li>
     * </ul>
     */
    public UpdateResult applyUpdate(boolean nextActive,
                                    long sequence,
                                    List<ScanHealthEvent> translatedBaselineEvents,
                                    long now) {
        if (sequence < lastSequence) {
            // 过期更新直接忽略，但如实返回当前 active 状态。
            return UpdateResult.ofInactive(active);
        }
        lastSequence = sequence;
        if (!nextActive) {
            active = false;
            // The session is left in place, so snapshotFor keeps returning its data after
            // deactivation.
            return UpdateResult.ofActive(false, Collections.<ThingBleScanHealthEvent>emptyList());
        }
        if (active) {
            // 已激活：不替换 session，也不再次发 baseline 事件。
            return UpdateResult.ofActive(true, Collections.<ThingBleScanHealthEvent>emptyList());
        }
        // 新激活：创建新 session（旧 session 直接丢弃），把 baseline 事件批量产出。
        ScanHealthSession newSession = new ScanHealthSession(now);
        List<ThingBleScanHealthEvent> events = new ArrayList<>();
        if (translatedBaselineEvents != null) {
            for (ScanHealthEvent sourceEvent : translatedBaselineEvents) {
                // Each baseline event goes through the new session rather than the current one;
                // null results are skipped, so the returned list may be shorter than the input.
                ThingBleScanHealthEvent event = newSession.translateEvent(sourceEvent, now);
                if (event != null) {
                    events.add(event);
                }
            }
        }
        // The session is published before active becomes true, so a thread that sees active as
        // true in translateEvent also reads the new session.
        session = newSession;
        active = true;
        return UpdateResult.ofActive(true, events);
    }

    /**
     * 把一个底层 ScanHealthEvent 翻译成外发 event；未激活时直接返回 null。
     */
    public ThingBleScanHealthEvent translateEvent(ScanHealthEvent sourceEvent, long now) {
        if (!active) {
            return null;
        }
        return session.translateEvent(sourceEvent, now);
    }

    public ThingBleScanHealthSnapshot snapshotFor(ThingBleScanChannel channel, long now) {
        return session.snapshotFor(channel, now);
    }

    /**
     * 重置：关闭激活、替换为新 session 并清空 sequence 记录。
     */
    public void reset(long now) {
        active = false;
        session = new ScanHealthSession(now);
        lastSequence = Long.MIN_VALUE;
    }

    /**
     * accepted is false only for a stale sequence; active then carries the tracker's unchanged
     * state, and events is empty in every case except a fresh activation.
     */
    public static final class UpdateResult {
        public final boolean accepted;
        public final boolean active;
        public final List<ThingBleScanHealthEvent> events;

        public UpdateResult(boolean accepted, boolean active, List<ThingBleScanHealthEvent> events) {
            this.accepted = accepted;
            this.active = active;
            this.events = events;
        }

        public boolean isAccepted() {
            return accepted;
        }

        public boolean isActive() {
            return active;
        }

        public List<ThingBleScanHealthEvent> getEvents() {
            return events;
        }

        public static UpdateResult ofInactive(boolean active) {
            return new UpdateResult(false, active, Collections.<ThingBleScanHealthEvent>emptyList());
        }

        public static UpdateResult ofActive(boolean active, List<ThingBleScanHealthEvent> events) {
            return new UpdateResult(true, active, events);
        }
    }
}
