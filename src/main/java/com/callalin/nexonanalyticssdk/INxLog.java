package com.callalin.nexonanalyticssdk;

import java.util.Map;

/**
 * A log a game hands to NexonAnalytics.enqueueNxLog: its type and its body.
 */
public interface INxLog {
    String getTypeName();

    Map<String, Object> getNxLogBody();
}
