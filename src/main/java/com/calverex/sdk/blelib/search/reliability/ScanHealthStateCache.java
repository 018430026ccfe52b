package com.calverex.sdk.blelib.search.reliability;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The latest event of each type per channel, oldest first, so the last entry is the newest event.
 */
final class ScanHealthStateCache {
    private final Map<ScanChannel, LinkedHashMap<ScanEventType, ScanHealthEvent>> latest =
            new EnumMap<>(ScanChannel.class);

    synchronized void record(ScanHealthEvent event) {
        LinkedHashMap<ScanEventType, ScanHealthEvent> events = latest.get(event.getChannel());
        if (events == null) {
            events = new LinkedHashMap<>();
            latest.put(event.getChannel(), events);
        }
        // Removing first moves a repeated type to the end, keeping arrival order.
        events.remove(event.getEventType());
        events.put(event.getEventType(), event);
    }

    synchronized List<ScanHealthEvent> snapshot(ScanChannel channel) {
        LinkedHashMap<ScanEventType, ScanHealthEvent> events = latest.get(channel);
        return events == null ? new ArrayList<ScanHealthEvent>() : new ArrayList<>(events.values());
    }
}
