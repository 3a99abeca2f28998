package com.callalin.nexonanalyticssdk;

/**
 * Moves the SDK between NexonAnalytics.STATE_STOP and STATE_INITIALIZED.
 */
interface NxStateCallback {
    void setCurrentState(int state);
}
