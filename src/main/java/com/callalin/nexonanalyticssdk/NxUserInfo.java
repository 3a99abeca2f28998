/*
 * Holds optional user identifiers and exposes them as a map for logs. info() adds a key only for a
 * set value: a null or 0 npsn and null or empty strings are left out, so a fresh object gives an
 * empty map.
 */
package com.callalin.nexonanalyticssdk;

import java.util.HashMap;
import java.util.Map;

public class NxUserInfo {
    public Long npsn;
    public String sessionId;
    public String accountNo;

    /**
     * Get user information.
     *
     * @return Return user information
     */
    public Map<String, Object> info() {
        Map<String, Object> userInfo = new HashMap<>();

        if (npsn != null && npsn != 0L) {
            userInfo.put("npsn", npsn);
        }

        if (sessionId != null && ! sessionId.isEmpty()) {
            userInfo.put("sessionid", sessionId);
        }

        if (accountNo != null && ! accountNo.isEmpty()) {
            userInfo.put("accountno", accountNo);
        }

        return userInfo;
    }
}
