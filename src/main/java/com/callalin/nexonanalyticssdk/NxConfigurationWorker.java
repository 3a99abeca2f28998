package com.callalin.nexonanalyticssdk;

/**
 * Fetches the SDK's configuration and hands it to its callback.
 */
class NxConfigurationWorker implements Runnable {

    private String configURLFormat = "%s://%s/v2/configurations/na_config?key-path=%s";
    private String configProtocol = "https";
    private String configDomain = "analytics-host.example";

    private NxConfigurationSetupCallback configurationSetupCallback;

    public NxConfigurationWorker(NxConfigurationSetupCallback callback) {
        configurationSetupCallback = callback;
    }

    public void setProtocol(String protocol) {
        // Any value other than "http" or "https" is ignored, as for the time sync.
        if (protocol.equals("http") || protocol.equals("https")) {
            this.configProtocol = protocol;
        }
    }

    public void setDomain(String domain) {
        this.configDomain = NxUtils.stripScheme(domain);
    }

    @Override
    public void run() {
        String serviceId = (String) NxLogInfo.getInstance().getGameClientInfo().get(NxLogInfo.KEY_SERVICE_ID);
        try {
            String configInfo = NxNetwork.getInstance().getInfo(String.format(configURLFormat, configProtocol, configDomain, serviceId));
            if (configInfo != null && !configInfo.isEmpty()) {
                configurationSetupCallback.setupConfigurationInfo(configInfo);
            }
        } catch (Exception e) {
            // Caught so that the scheduled reload keeps running.
            NxLogcat.e("Error : " + e.getMessage());
        }
    }
}
