package com.calverex.smart.interior.log;

import java.util.Map;

/**
 * The SDK's analytics log.
 */
public interface IThingLogPlugin {
    void event(String eventId, Map<String, Object> values);
}
