package com.callalin.nexonanalyticssdk;

import java.io.IOException;

/**
 * Each run sends the oldest log key's stored rows, up to the chunk count, to the log server as one
 * JSON array, deletes what was sent and trims storage to the save limit.
 */
class NxLogSendWorker implements Runnable {

    private String logURLFormat = "%s://%s/v2/logs";
    private String logProtocol = "https";
    private String logDomain = "analytics-host.example";

    private int sendLimitCount = 100;
    private long retryDelayTime = 1_000;

    public void setProtocol(String protocol) {
        // Any value other than "http" or "https" is ignored, as for the time sync.
        if (protocol != null && (protocol.equals("http") || protocol.equals("https"))) {
            this.logProtocol = protocol;
        }
    }

    public void setDomain(String domain) {
        if (domain != null) {
            this.logDomain = NxUtils.stripScheme(domain);
        }
    }

    /**
     * Rows sent in one post. 0 or less keeps the current count.
     */
    public void setSendLimitCount(int count) {
        if (count > 0) {
            this.sendLimitCount = count;
        }
    }

    /**
     * Milliseconds waited after a failed post before the next try. Null keeps the current delay.
     */
    public void setRetryDelayTime(Integer delayTime) {
        if (delayTime != null) {
            this.retryDelayTime = delayTime;
        }
    }

    @Override
    public void run() {
        NxDatabase database = NxDatabase.getInstance();
        if (database == null) {
            return;
        }

        try {
            send(database);
        } catch (Exception e) {
            // Caught so that the scheduled sending keeps running.
            NxLogcat.e("Error : " + e.getMessage());
        }

        trim(database);
    }

    private void send(NxDatabase database) throws Exception {
        NxLogSummary summary = NxLogSummary.getInstance();
        long logKey = database.getLogKey();
        if (logKey == 0) {
            return;
        }

        int count = database.loadNxLogInfo(logKey, sendLimitCount);
        // Fewer rows than the chunk count means this log key has no rows left after them.
        boolean lastChunk = count < sendLimitCount;
        if (count > 0) {
            String logs = database.getNxLogBulk();
            String logIds = database.getLogIds();
            summary.setSendTryLogCount(summary.getSendTryLogCount() + count);

            if (!post(logs)) {
                // The rows stay for the next try.
                NxLogcat.w("Log send failed, retry after " + retryDelayTime + " ms");
                Thread.sleep(retryDelayTime);
                return;
            }

            database.deleteLog(logIds);
            summary.setSendCompletedLogCount(summary.getSendCompletedLogCount() + count);
            summary.setFirstSendCompletedFlag(true);
            NxLogcat.d("Log sent : " + count);
        }

        // An older session's log key goes once its rows are sent; the current one stays.
        if (lastChunk && logKey != NxLogInfo.getInstance().getCurrentLogKey()) {
            database.deleteLogKey(logKey);
        }
    }

    /**
     * True when the log server took the logs; an unreachable server is a failed post too.
     */
    private boolean post(String logs) {
        try {
            return NxNetwork.getInstance().postJson(String.format(logURLFormat, logProtocol, logDomain), logs);
        } catch (IOException e) {
            NxLogcat.e("Error : " + e.getMessage());
            return false;
        }
    }

    private void trim(NxDatabase database) {
        NxLogSummary summary = NxLogSummary.getInstance();
        if (database.getLogCount() > database.getSaveLimitCount()) {
            long deleted = database.deleteLog(database.getSaveLimitCount());
            summary.setDeletedLogCount(summary.getDeletedLogCount() + deleted);
            NxLogcat.w("Logs over the save limit deleted : " + deleted);
        }
        summary.setRemainLogCount(database.getLogCount());
    }
}
