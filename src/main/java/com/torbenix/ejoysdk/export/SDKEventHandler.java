package com.torbenix.ejoysdk.export;

import java.util.Map;

/**
 * Receives the SDK's events: 100 when the privacy check is done, 101 when init has finished,
 * each with its "result".
 */
public interface SDKEventHandler {
    void onEvent(int event, Map<String, Object> resultMap);
}
