package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXToyResult;

public class NXToyAgreeTermResult extends NXToyResult {
    public ResultSet result = new ResultSet();

    public static class ResultSet {
        /** When the agreement was recorded, yyyyMMddHHmmss in UTC. */
        public String agreeAt;
    }
}
