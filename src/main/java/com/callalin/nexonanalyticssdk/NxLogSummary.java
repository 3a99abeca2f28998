/*
 * Process-wide counters of the log sender, held in one shared instance. The fields are volatile,
 * so a reader on another thread sees the latest write. There is no add method, so callers raise a
 * count by a get followed by a set.
 */
package com.callalin.nexonanalyticssdk;

/**
 * Counts kept by the log sender, read by NexonAnalytics.getSDKResult_TEST.
 */
class NxLogSummary {
    private static final NxLogSummary instance = new NxLogSummary();

    /**
     * Deleted, tried and completed counts only grow for the life of the process, because nothing
     * here resets them.
     */
    private volatile long deletedLogCount;
    private volatile long sendTryLogCount;
    private volatile long sendCompletedLogCount;
    /**
     * Replaced with the stored row count after each sender run rather than added to.
     */
    private volatile long remainLogCount;
    /**
     * Becomes true after the first successful post; the sender only ever sets it to true.
     */
    private volatile boolean firstSendCompletedFlag;

    static NxLogSummary getInstance() {
        return instance;
    }

    /**
     * Rows dropped unsent to keep storage within its save limit.
     */
    long getDeletedLogCount() {
        return deletedLogCount;
    }

    void setDeletedLogCount(long deletedLogCount) {
        this.deletedLogCount = deletedLogCount;
    }

    long getSendTryLogCount() {
        return sendTryLogCount;
    }

    void setSendTryLogCount(long sendTryLogCount) {
        this.sendTryLogCount = sendTryLogCount;
    }

    long getSendCompletedLogCount() {
        return sendCompletedLogCount;
    }

    void setSendCompletedLogCount(long sendCompletedLogCount) {
        this.sendCompletedLogCount = sendCompletedLogCount;
    }

    long getRemainLogCount() {
        return remainLogCount;
    }

    void setRemainLogCount(long remainLogCount) {
        this.remainLogCount = remainLogCount;
    }

    boolean isFirstSendCompletedFlag() {
        return firstSendCompletedFlag;
    }

    void setFirstSendCompletedFlag(boolean firstSendCompletedFlag) {
        this.firstSendCompletedFlag = firstSendCompletedFlag;
    }
}
