/*
 * Writes one device-snapshot log row each time it runs. The constructor loads system details into
 * the shared NxLogInfo instance, and run builds a header plus a system body from them and inserts
 * the resulting text into NxDatabase.
 */
package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

class NxSnapshotWorker implements Runnable {

    private NxLogInfo logInfo;
    private NxLogCreator logCreator;

    public NxSnapshotWorker(Context context) {
        logInfo = NxLogInfo.getInstance();
        logInfo.loadSystemInfo(context);

        logCreator = new NxLogCreator(logInfo);
    }

    public Map<String, Object> createSystemLogBody() {

        Map<String, Object> bodyLogMap = new HashMap<>();

        bodyLogMap.put("os_name", logInfo.getOsName());
        bodyLogMap.put("os_flatform", logInfo.getOsPlatform());
        bodyLogMap.put("device_name", logInfo.getDeviceName());
        bodyLogMap.put("app_version", logInfo.getVersionName());
        bodyLogMap.put("app_version_code", logInfo.getVersionCode());
        bodyLogMap.put("app_locale", logInfo.getAppLocale());
        bodyLogMap.put("country_name", logInfo.getCountryName());

        return bodyLogMap;
    }


    @Override
    public void run() {
        NxDatabase database = NxDatabase.getInstance();

        logCreator.createHeaderLog();

        Map<String, Object> systemLogBodyMap = createSystemLogBody();
        logCreator.addBodyLog("NXLog_SystemSnapshotM", systemLogBodyMap);

        String s = logCreator.toString();
        // Stores the row with the current log key and the milliseconds of uptime elapsed since the
        // recorded init up time, which a time sync may have moved forward.
        database.insertLog(s, logInfo.getCurrentLogKey(), SystemClock.uptimeMillis() - logInfo.getInitUpTime());
    }
}
