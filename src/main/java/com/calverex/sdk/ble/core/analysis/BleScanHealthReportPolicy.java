/*
 * Sorts scan health events into report categories and maps failure events to a report action
 * string. classify ignores null and stale events, turns every event blamed on Bluetooth being off
 * into INTERRUPT whatever its type, and otherwise decides by event type. toReportAction is static
 * and works only from the event type and, for ATTEMPT_FAILED, the scan lifecycle.
 */
package com.calverex.sdk.ble.core.analysis;

import com.calverex.sdk.blelib.search.reliability.ScanEventType;
import com.calverex.sdk.blelib.search.reliability.ScanFailureReason;
import com.calverex.sdk.blelib.search.reliability.ScanHealthEvent;
import com.calverex.sdk.blelib.search.reliability.ScanLifecycle;

/**
 * 将 {@link ScanHealthEvent} 映射到上报分类（{@link Kind}）以及上报动作的取值。
 */
public final class BleScanHealthReportPolicy {

    /** 对 {@link ScanHealthEvent} 的上报导向分类。 */
    public enum Kind {
        /** 不需要上报。 */
        IGNORE,
        /** 错误/失败类事件。 */
        ERROR,
        /** 尝试开始扫描。 */
        START,
        /** 尝试被系统确认进入 active 态。 */
        CONFIRMED,
        /** 由蓝牙关闭或扫描需求结束引起的中断。 */
        INTERRUPT,
    }

    public Kind classify(ScanHealthEvent event) {
        // Stale events are dropped before any other check, so even a stale Bluetooth-off event is
        // IGNORE.
        if (event == null || event.isStale()) {
            return Kind.IGNORE;
        }
        // 任何由 BLUETOOTH_OFF 归因的事件统一按 INTERRUPT 处理
        if (event.getFailureReason() == ScanFailureReason.BLUETOOTH_OFF) {
            return Kind.INTERRUPT;
        }
        switch (event.getEventType()) {
            case ATTEMPT_STARTING:
                return Kind.START;
            case ATTEMPT_CONFIRMED:
                return Kind.CONFIRMED;
            case SCAN_DEMAND_ENDED:
            case BLUETOOTH_OFF:
            case ATTEMPT_CLEARED_BY_BLUETOOTH_OFF:
                return Kind.INTERRUPT;
            case ATTEMPT_FAILED:
            case ATTEMPT_STOP_FAILED:
            case PI_START_FAILED:
            case PI_STOP_FAILED:
            case ATTEMPT_START_BLOCKED:
            case INVARIANT_VIOLATION:
                return Kind.ERROR;
            // Event types not listed, including any added later to the enum, are not reported.
            default:
                return Kind.IGNORE;
        }
    }

    /**
     * 将 {@link ScanHealthEvent} 映射为上报动作的取值。
     *
     * @param event 健康事件
     * @return 取值为 START / STOP / RUNNING / OTHER 之一
     */
    public static String toReportAction(ScanHealthEvent event) {
        // The event is dereferenced without a null check, so callers must pass a non-null event.
        ScanEventType eventType = event.getEventType();
        if (eventType == ScanEventType.ATTEMPT_STOP_FAILED || eventType == ScanEventType.PI_STOP_FAILED) {
            return "STOP";
        }
        if (eventType == ScanEventType.PI_START_FAILED || eventType == ScanEventType.ATTEMPT_START_BLOCKED) {
            return "START";
        }
        if (eventType == ScanEventType.ATTEMPT_FAILED) {
            // 已处于 active 态的失败归为 RUNNING；其它 lifecycle 值表明失败发生在
            // 系统确认 active 之前，归为 START。
            ScanLifecycle lc = event.getLifecycle();
            if (lc == ScanLifecycle.ACTIVE_ASSUMED || lc == ScanLifecycle.ACTIVE_CONFIRMED) {
                return "RUNNING";
            }
            return "START";
        }
        // Every other type gets OTHER, including ATTEMPT_STARTING and ATTEMPT_CONFIRMED.
        return "OTHER";
    }
}
