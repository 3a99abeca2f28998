package com.callalin.nexonanalyticssdk;

/**
 * Receives the time sync server's answer as JSON text.
 */
interface NxTimeSyncCallback {
    void setUpTimeSyncInfo(String info);
}
