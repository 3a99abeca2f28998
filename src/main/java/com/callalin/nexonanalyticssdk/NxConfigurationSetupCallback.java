package com.callalin.nexonanalyticssdk;

/**
 * Receives the configuration server's answer as JSON text.
 */
interface NxConfigurationSetupCallback {
    void setupConfigurationInfo(String info);
}
