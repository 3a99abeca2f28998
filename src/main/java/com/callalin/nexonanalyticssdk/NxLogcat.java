/*
 * Thin wrappers over android.util.Log at info, debug, warn and error level, all under the
 * NexonAnalyticsSDK tag.
 */
package com.callalin.nexonanalyticssdk;

import android.util.Log;

/**
 * The SDK's log lines, all under one tag.
 */
class NxLogcat {
    static final String TAG = "NexonAnalyticsSDK";

    static void i(String message) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.i(TAG, String.valueOf(message));
    }

    static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    static void w(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
