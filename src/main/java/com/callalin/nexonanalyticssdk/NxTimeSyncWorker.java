/*
 * Fetches the server time once per run and hands the response text to the callback given at
 * construction. The request URL is built by filling protocol, domain and the client's serviceid
 * into the format string.
 */
package com.callalin.nexonanalyticssdk;

import android.os.SystemClock;

class NxTimeSyncWorker implements Runnable {

    private String timeURLFormat= "%s://%s/v2/configurations/na_time_sync?key-path=%s";
    private String timeProtocol ="https";
    private String timeDomain ="analytics-host.example";

    private NxTimeSyncCallback timeSyncCallback;

    public NxTimeSyncWorker(NxTimeSyncCallback callback) {
        timeSyncCallback = callback;
    }


    public void setTimeDomain(String domain) {
        this.timeDomain = NxUtils.stripScheme(domain);
    }

    public void setTimeProtocol(String protocol) {
        // Any value other than "http" or "https" is ignored, and the previous protocol is kept.
        if(protocol.equals("http") || protocol.equals("https")) {
            this.timeProtocol = protocol;
        }

}


    @Override
    public void run() {
        NxLogInfo logInfo = NxLogInfo.getInstance();
        NxNetwork network = NxNetwork.getInstance();
        long startSyncUpTime, endSyncUpTime;

        String serviceId = (String)logInfo.getGameClientInfo().get("serviceid");
        try {
            startSyncUpTime = SystemClock.uptimeMillis();
            String timeInfo = network.getInfo(String.format(timeURLFormat, this.timeProtocol, this.timeDomain, serviceId));
            endSyncUpTime = SystemClock.uptimeMillis();
            if (timeInfo != null && !timeInfo.isEmpty()) {
                // The request's round-trip time is added to the stored init up time before the
                // callback runs. For a 120 ms request, init up time grows by 120, so later uptime
                // offsets measured from it shrink by that amount.
                long syncArriveTime =  endSyncUpTime - startSyncUpTime;
                long syncInitUpTime = logInfo.getInitUpTime() + syncArriveTime;
                logInfo.setInitUpTime(syncInitUpTime);
                timeSyncCallback.setUpTimeSyncInfo(timeInfo);
            }
        } catch (Exception e) {
            NxLogcat.e("Error : " + e.getMessage());
        }
    }
}
