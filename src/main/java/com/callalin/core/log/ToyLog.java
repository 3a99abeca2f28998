/*
 * Writes debug lines under the ToyLog tag, each a message followed by space-separated key=value
 * pairs.
 */
package com.callalin.core.log;

import android.util.Log;

/**
 * The account SDK's log: a message followed by key/value pairs.
 */
public class ToyLog {
    public static final String TAG = "ToyLog";

    public static void d(String message, Object... keysAndValues) {
        StringBuilder line = new StringBuilder(String.valueOf(message));
        // Pairs are read two at a time and a trailing key without a value is dropped, so d("m",
        // "a", 1, "b") logs "m a=1".
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            line.append(' ').append(keysAndValues[i]).append('=').append(keysAndValues[i + 1]);
        }
        Log.d(TAG, line.toString());
    }
}
