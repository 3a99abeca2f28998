/*
 * Builds one log record as a map. createHeaderLog fills the common header fields from NxLogInfo,
 * addBodyLog adds the type and its body, and toString serializes the result. addBodyLog must
 * follow createHeaderLog, since that call creates the map.
 */
package com.callalin.nexonanalyticssdk;

import java.util.HashMap;
import java.util.Map;

class NxLogCreator {
    private NxLogInfo logInfo;
    private Map<String, Object> log;

    public NxLogCreator(NxLogInfo aLogInfoInstance) {
        this.logInfo = aLogInfoInstance;
    }


    /**
     * 헤더 로그 생성
     *
     * @return
     */
    public Map<String, Object> createHeaderLog() {
        log = new HashMap<>();
        // Each header takes the next sequence number, so the number rises by one per call.
        log.put(NxLogInfo.KEY_SEQUENCE_NO, logInfo.getSequenceNo());
        // The session id is the log key offset by 10,000; for example, key 3 gives "N10003".
        log.put(NxLogInfo.KEY_SESSION_ID, String.format("N%d", logInfo.getCurrentLogKey() + 10_000));
        log.put(NxLogInfo.KEY_CREATE_DATE, NxLogInfo.VALUE_DEFAULT_CREATE_DATE);
        log.put(NxLogInfo.KEY_TIME_SYNC, NxLogInfo.VALUE_DEFAULT_TIME_SYNC);
        log.put(NxLogInfo.KEY_CLIENT_IP_ADDRESS, logInfo.getClientIPAddress());
        log.put(NxLogInfo.KEY_CURRENT_STEP, NxLogInfo.VALUE_EXECUTION_STAGE);
        log.put(NxLogInfo.KEY_UUID2, logInfo.getUuid2());
        // These are added after the defaults, so matching keys from game client info, then from
        // user info, replace the earlier values.
        log.putAll(logInfo.getGameClientInfo());

        if (logInfo.getUserInfo() != null) {
            log.putAll(logInfo.getUserInfo());
        }

        return log;
    }

    /**
     * 로그 바디 추가
     *
     * @param logType
     * @param logValue
     * @return
     */
    public boolean addBodyLog(String logType, Map<String, Object> logValue) {
        //check exception
        if ((logType == null) || logType.isEmpty() || (logValue == null)) {
            return false;
        }

        // add type to header log.
        log.put(NxLogInfo.KEY_LOG_TYPE, logType);

        //add to header log.
        log.put(logType, logValue);

        return true;
    }


    public Map<String, Object> getLog() {
        return log;
    }


    @Override
    public String toString() {
        return NxUtils.convertMapToString(log);
    }
}
