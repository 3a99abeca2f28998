/*
 * Holds a game service's identifiers and turns them into a map keyed with NxLogInfo's keys, for
 * use in log headers.
 */
package com.callalin.nexonanalyticssdk;

import java.util.HashMap;
import java.util.Map;

/**
 * 게임서비스 정보
 *
 */
public class NxGameClientInfo {

    public String serviceId;    //필수
    public String sessionId;
    public String mid;
    public String accountNo;    //선택, 널 허용

    public Map<String, Object> info() {

        Map<String, Object> infoContainer = new HashMap<>();
        infoContainer.put(NxLogInfo.KEY_SERVICE_ID, this.serviceId);
        // serviceId is always put, even when null. The other three fields are added only when they
        // are non-null and non-empty, and each call builds a new map.
        if ((this.sessionId != null) && (!this.sessionId.isEmpty())) {
            infoContainer.put(NxLogInfo.KEY_SESSION_ID, this.sessionId);
        }
        if ((this.mid != null) && (!this.mid.isEmpty())) {
            infoContainer.put(NxLogInfo.KEY_MID, this.mid);
        }
        if ((this.accountNo != null) && (!this.accountNo.isEmpty())) {
            infoContainer.put(NxLogInfo.KEY_ACCOUNTNO, this.accountNo);
        }

        return infoContainer;
    }
}
