/*
 * Forwards funnel, stage, error and custom logs to the NexonAnalytics SDK through one shared
 * instance returned by getInstance. initialize must succeed first. It builds the SDK's client info
 * from the analytics service ID and a stored UUID. Until it succeeds, every sender only logs and
 * returns false, and setUserInfo returns without effect. Before each enqueue, setNPSN copies the
 * current session's npsn into the shared userInfo and re-registers it with the SDK only when the
 * number has changed. String payloads are parsed as JSON into a Map, or wrapped whole under the
 * key logData when parsing fails.
 */
package kr.co.callalin.npaccount.stats;

import android.content.Context;

import com.google.gson.Gson;
import com.callalin.core.log.ToyLog;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.util.NXStringUtil;
import com.callalin.core.util.NXToyApplicationInfoUtil;
import com.callalin.nexonanalyticssdk.INxLog;
import com.callalin.nexonanalyticssdk.NexonAnalytics;
import com.callalin.nexonanalyticssdk.NxGameClientInfo;
import com.callalin.nexonanalyticssdk.NxUserInfo;

import java.util.HashMap;
import java.util.Map;

public class NXLog {

    /**
     * Set only after a successful initialize and never cleared, so a failed initialize leaves
     * every sender returning false until initialize is called again and succeeds.
     */
    private boolean isInitialized = false;

    /**
     * Reused for every user-info update; its npsn also serves as the cached value that setNPSN
     * compares against, so the SDK is re-fed only on a change.
     */
    private final NxUserInfo userInfo = new NxUserInfo();

    public void initialize(Context context) {
        NXToyApplicationInfoUtil applicationInfoUtil = new NXToyApplicationInfoUtil();
        String analyticsServiceId = applicationInfoUtil.getAnalyticsServiceID(context);
        String toyServiceId = applicationInfoUtil.getServiceID(context);
        // Cleared before the inputs are checked, so even a failed initialize forgets the cached
        // npsn and the next setNPSN re-registers any nonzero session npsn.
        userInfo.npsn = 0L;

        if (context == null || NXStringUtil.isNull(analyticsServiceId) || NXStringUtil.isNull(toyServiceId)) {
            ToyLog.d("NXLog : context or analyticsServiceId or toyServiceID is null, NXlog init fail.");
            return;
        }

        NxGameClientInfo gameClientInfo = new NxGameClientInfo();
        gameClientInfo.serviceId = analyticsServiceId;

        NXToyCommonPreferenceController commonPreferenceController = NXToyCommonPreferenceController.getInstance();
        // Falls back to an empty mid when the preference store has not been loaded.
        gameClientInfo.mid = commonPreferenceController.getPreference() == null ? "" : commonPreferenceController.getUUID();

        NexonAnalytics nexonAnalytics = NexonAnalytics.getInstance();
        nexonAnalytics.initialize(context, gameClientInfo);

        ToyLog.d("NXLog : initialized with Toy service ID : " + toyServiceId + ", analyticsServiceId :" + analyticsServiceId);

        isInitialized = true;
    }

    public boolean sendFunnel(String funnelName, String funnelInfo) {
        if (isInitialized == false) {
            ToyLog.d("NXLog : NXlog need to init. send fail.");
            return false;
        }

        // Syncs npsn before enqueueing so the entry is tied to the user of the current session.
        setNPSN();

        // Missing funnel info is passed on as a null map instead of being parsed.
        if (NXStringUtil.isNull(funnelInfo)) {
            return NexonAnalytics.getInstance().enqueueFunnelLog(funnelName, null);
        }

        ToyLog.d("NXLog : enqueueLog " + funnelInfo);
        return NexonAnalytics.getInstance().enqueueFunnelLog(funnelName, convertLogDataToMap(funnelInfo));
    }

    public boolean sendNXLog(final String type, final String logData) {
        if (isInitialized == false) {
            ToyLog.d("NXLog : NXlog need to init. send fail.");
            return false;
        }

        setNPSN();

        ToyLog.d("NXLog : enqueueLog " + logData);

        // The body is not built here: convertLogDataToMap runs whenever the SDK calls
        // getNxLogBody, parsing logData again on each call.
        return NexonAnalytics.getInstance().enqueueNxLog(new INxLog() {
            @Override
            public String getTypeName() {
                return type;
            }

            @Override
            public Map getNxLogBody() {
                return NXLog.this.convertLogDataToMap(logData);
            }
        });
    }

    public void setUserInfo(String accountNo, String sessionId) {
        if (isInitialized == false) {
            ToyLog.d("NXLog : NXlog need to init. send fail.");
            return;
        }

        ToyLog.d("NXLog : setUserInfo.", "accountNo", accountNo);

        NXToySession session = NXToySessionManager.getInstance().getSession();
        // Unlike setNPSN, this always re-registers userInfo, because accountNo or sessionId can
        // change while npsn stays the same; with no session, npsn becomes 0.
        userInfo.npsn = session == null ? 0L : session.getNpsn();
        userInfo.accountNo = accountNo;
        userInfo.sessionId = sessionId;

        NexonAnalytics.getInstance().setUserInfo(userInfo);
    }

    public boolean enqueueStageLog(int stageCode, String comment) {
        if (isInitialized == false) {
            ToyLog.d("NXLog : NXlog need to init. send fail.");
            return false;
        }

        ToyLog.d("NXLog enqueue StageLog.", "stageCode", stageCode, "comment", comment);

        setNPSN();

        return NexonAnalytics.getInstance().enqueueStageLog(stageCode, comment);
    }

    public boolean enqueueErrorLog(int errorCode, String comment) {
        if (isInitialized == false) {
            ToyLog.d("NXLog : NXlog need to init. send fail.");
            return false;
        }

        ToyLog.d("NXLog enqueue ErrorLog.", "errorCode", errorCode, "comment", comment);

        setNPSN();

        return NexonAnalytics.getInstance().enqueueErrorLog(errorCode, comment);
    }

    public boolean enqueueLog(String type, String logData) {
        if (isInitialized == false) {
            ToyLog.d("NXLog : NXlog need to init. send fail.");
            return false;
        }

        ToyLog.d("NXLog enqueue Log.", "type", type, "logData", logData);

        setNPSN();

        return NexonAnalytics.getInstance().enqueueLog(type, convertLogDataToMap(logData));
    }

    public boolean enqueueLogOnlyOnce(String type, String logData) {
        if (isInitialized == false) {
            ToyLog.d("NXLog : NXlog need to init. send fail.");
            return false;
        }

        ToyLog.d("NXLog enqueue Log only once.", "type", type, "logData", logData);

        setNPSN();

        return NexonAnalytics.getInstance().enqueueLogOnlyOnce(type, convertLogDataToMap(logData));
    }

    /**
     * The nested holder class is loaded, and its instance created, only on the first getInstance
     * call.
     */
    public static NXLog getInstance() {
        return NXLog.Singleton.instance;
    }

    private static class Singleton {
        private static final NXLog instance = new NXLog();
    }

    /**
     * No session counts as npsn 0. Example: the cached value is 0 and the session npsn is 12345,
     * so userInfo becomes 12345 and is re-registered; the next call with the same session does
     * nothing.
     */
    private void setNPSN() {
        NXToySession session = NXToySessionManager.getInstance().getSession();
        long npsn = session == null ? 0L : session.getNpsn();

        if (userInfo.npsn != npsn) {
            userInfo.npsn = npsn;
            NexonAnalytics.getInstance().setUserInfo(userInfo);
        }
    }

    /**
     * Gson turns a JSON object into a Map with numbers as Double, so {"a":1} yields a=1.0, while
     * text like hello fails to parse and becomes {logData=hello}. A null or empty string makes
     * Gson return null without throwing, so the result can be null.
     */
    private Map<String, Object> convertLogDataToMap(String logData) {
        Map logDataMap;

        try {
            Gson gson = new Gson();
            logDataMap = gson.fromJson(logData, Map.class);
        } catch (Exception e) {
            ToyLog.d("NXLog convertLogDataToMap logdata is not Json String.", "logData", logData);
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("logData", logData);

            logDataMap = dataMap;
        }

        return logDataMap;
    }
}
