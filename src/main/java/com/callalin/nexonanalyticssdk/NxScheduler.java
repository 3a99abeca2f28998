/*
 * Runs the SDK's periodic background jobs on two single-thread scheduled executors, so jobs on the
 * same executor never overlap. One executor carries only log sending; the other carries time sync,
 * device snapshots and configuration reloads. startAll first blocks on a time sync whose callback
 * sets the log flag, server address and base time, then schedules the other three jobs unless that
 * flag turned logging off. The configuration callback rewrites worker endpoints and limits, and
 * reschedules any job whose period string changed, using setPeriod to parse and store it. Futures
 * are kept so each job can be cancelled and rescheduled.
 */
package com.callalin.nexonanalyticssdk;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class NxScheduler {

    /**
     * Work-type codes that setPeriod switches on to choose which stored period and unit to update.
     */
    private final static int DISPATCHER = 0x01;           //log dispatcher
    private final static int SNAPSHOT = 0x02;              //snapshot
    private final static int CONFIGURATION = 0x03;         //configuration
    private final static int TIMESYNC = 0x04;              //timesync

    private NxStateCallback stateCallback;

    //executor services
    private ScheduledExecutorService logDispatchExecutorService;
    private ScheduledExecutorService additionalExecutorService;

    private Future sendFuture;
    private Future configFuture;
    private Future snapshotFuture;
    private Future timeSyncFuture;

    //workers
    private NxLogSendWorker logSendWorker;
    private NxTimeSyncWorker timeSyncWorker;
    private NxConfigurationWorker configurationWorker;
    private NxSnapshotWorker snapshotWorker;

    /**
     * Set once a count-triggered send has been queued, and cleared only when the stored log count
     * falls back to sendCounter or below, so each crossing of the threshold queues one extra send.
     */
    private boolean isActiveCounter;
    /**
     * Starts true; the time-sync callback overwrites it from the server's flag, and startAll
     * schedules nothing when it is false.
     */
    private boolean logSend;
    /**
     * Stored log count that must be exceeded before executeLogSenderInOverCounter queues an
     * immediate send; only the map-based setup method changes it.
     */
    private int sendCounter;

    // Send, Snapshot, Config
    private int snapshotPeriod;
    private TimeUnit snapshotTimeType;
    private int sendPeriod;
    private TimeUnit sendTimeType;
    private int configPeriod;
    private TimeUnit configTimeType;

    /**
     * Sets the defaults used until a configuration arrives: send every 3 seconds, snapshot and
     * configuration reload every 10 minutes, and an immediate send once more than 100 logs are
     * stored.
     */
    NxScheduler(Context context) {

        logDispatchExecutorService = Executors.newSingleThreadScheduledExecutor();
        additionalExecutorService = Executors.newSingleThreadScheduledExecutor();

        logSendWorker = new NxLogSendWorker();
        // onTimeSyncReceiver and onConfigReceiver are instance field initialisers, which Java runs
        // before this body, so the workers receive non-null callbacks that later mutate this
        // object's fields and schedules.
        timeSyncWorker = new NxTimeSyncWorker(onTimeSyncReceiver);
        configurationWorker = new NxConfigurationWorker(onConfigReceiver);
        snapshotWorker = new NxSnapshotWorker(context);


        sendCounter = 100;
        logSend = true;
        snapshotPeriod = 10;
        snapshotTimeType = TimeUnit.MINUTES;
        sendPeriod = 3;
        sendTimeType = TimeUnit.SECONDS;
        configPeriod = 10;
        configTimeType = TimeUnit.MINUTES;
    }

    void setStateCallback(NxStateCallback stateCallback) {
        this.stateCallback = stateCallback;
    }

    /**
     * Queues one time sync on the additional executor, behind any snapshot or configuration run
     * already in progress there.
     */
    Future submitTimeSync() {
        timeSyncFuture = additionalExecutorService.submit(timeSyncWorker);
        return timeSyncFuture;
    }

    /* submit task with using count check.
       counter callback may call by real time-consecutively.,
     */
    boolean executeLogSenderInOverCounter() {
        // Example with sendCounter 100: a count of 150 queues a send and returns true. A second
        // call at 160 returns false because the flag is still set. Once a call sees 100 or fewer,
        // the flag clears and the next crossing queues again.
        NxDatabase database = NxDatabase.getInstance();
        long remainCount = database.getLogCount();

        if(remainCount > sendCounter) {
            if(!isActiveCounter) {
                isActiveCounter = true;
                // Runs on the same single thread as the scheduled sender, so the two sends never
                // execute at the same time.
                logDispatchExecutorService.execute(logSendWorker);
                return true;
            }
        } else {
            isActiveCounter = false;
        }

        return false;
    }

    Future scheduleLogSender(long initialDelay, long period, TimeUnit unit) {
        // With a fixed delay, each run starts one period after the previous run ends, so a slow
        // send pushes later sends back rather than piling them up.
        sendFuture = logDispatchExecutorService.scheduleWithFixedDelay(logSendWorker, initialDelay, period, unit);
        return sendFuture;
    }

    Future scheduleSnapshot(long initialDelay, long period, TimeUnit unit) {
        snapshotFuture = additionalExecutorService.scheduleWithFixedDelay(snapshotWorker, initialDelay, period, unit);
        return snapshotFuture;
    }

    Future scheduleConfiguration(long initialDelay, long period, TimeUnit unit) {
        configFuture = additionalExecutorService.scheduleWithFixedDelay(configurationWorker, initialDelay, period, unit);
        return configFuture;
    }


    boolean cancelConfiguration() {
        // cancel(false) lets a run already in progress finish; false is returned when the job was
        // never scheduled or had already completed or been cancelled.
        return configFuture != null ? configFuture.cancel(false) : false;
    }

    boolean cancelTimeSync() {
        return timeSyncFuture != null ? timeSyncFuture.cancel(false) : false;
    }

    boolean cancelSnapshot() {
        return snapshotFuture != null ? snapshotFuture.cancel(false) : false;
    }

    boolean cancelLogSender() {
        return sendFuture != null ? sendFuture.cancel(false) : false;
    }

    void startAll() {
        try {
            Future future = submitTimeSync();
            // Blocks the caller until the time sync and its callback have run, so logSend and the
            // log server address are set before the checks below; a failure is only logged and
            // startup continues with the previous flag.
            future.get();
        } catch (Exception e) {
            NxLogcat.e(e.getMessage());
        }

        if(!logSend) {
            NxLogcat.w("Log collection is stopped! " + logSend);
            return;
        }

        // Each job is scheduled only if absent or cancelled, so a second startAll does not add
        // duplicate schedules. The sender waits one full period first, while snapshot and
        // configuration run at once.
        if(sendFuture == null || sendFuture.isCancelled()) {
            scheduleLogSender(sendPeriod, sendPeriod, sendTimeType);
        }

        if(snapshotFuture == null || snapshotFuture.isCancelled()) {
            scheduleSnapshot(0, snapshotPeriod, snapshotTimeType);
        }

        if(configFuture == null || configFuture.isCancelled())
            scheduleConfiguration(0, configPeriod, configTimeType);

        NxLogcat.d("Workers started!");
    }

    /**
     * Cancels without interrupting, and the executors are left running, so startAll can schedule
     * the jobs again afterwards.
     */
    void cancelAll() {
        cancelConfiguration();
        cancelLogSender();
        cancelTimeSync();
        cancelSnapshot();

        NxLogcat.d("Workers cancel!!");
    }


    /**
     * Called from NxTimeSyncWorker.run, so it runs on the additional executor's thread. Only the
     * exact string "true" enables logging, and a missing key makes the chained getAsString throw.
     * setStateCallback must have been called first, because stateCallback is used without a null
     * check.
     */
    private NxTimeSyncCallback onTimeSyncReceiver = new NxTimeSyncCallback() {
        @Override
        public void setUpTimeSyncInfo(String info) {
            JsonParser parser = new JsonParser();
            JsonElement root = parser.parse(info);
            JsonObject rootObj = root.getAsJsonObject();

            logSend = rootObj.get("nxlog-flag").getAsString().equals("true");
            String ipAddress = rootObj.get("ip-address").getAsString();
            String nxLogUrl = rootObj.get("log-server").getAsString();
            String time = rootObj.get("time").getAsString();
            int timeSync = 1;

            NxLogcat.i("Log send : " + logSend + " , " + "ipAddress : " + ipAddress + " , " + "nxLogUrl : " + nxLogUrl + " , time : " + time);

            NxLogInfo logInfo = NxLogInfo.getInstance();
            logInfo.setIpAddress(ipAddress);
            logSendWorker.setDomain(nxLogUrl);

            NxDatabase database = NxDatabase.getInstance();
            // The server's time string becomes epoch milliseconds and is stored with timeSync 1
            // against the current log key.
            database.updateToBaseTimeAndTimeSync(NxUtils.convertToLongSyncTime(time), timeSync, logInfo.getCurrentLogKey());

            stateCallback.setCurrentState(logSend ? NexonAnalytics.STATE_INITIALIZED : NexonAnalytics.STATE_STOP);
        }
    };

    /**
     * Reads the log-server, config-server and environment objects; each address list contributes
     * only its first entry. Periods arrive as strings in setPeriod's format, while chunk count and
     * storage capacity arrive as integers.
     */
    public NxConfigurationSetupCallback onConfigReceiver = new NxConfigurationSetupCallback() {
        @Override
        public void setupConfigurationInfo(String info) {
            JsonParser parser = new JsonParser();
            JsonElement root = parser.parse(info);
            JsonObject rootObj = root.getAsJsonObject();

            /**
             * Log server
             */
            JsonObject logServerObj = rootObj.getAsJsonObject("log-server");
            JsonElement protocolElement = logServerObj.get("default-protocol");

            String logServerProtocol = protocolElement.getAsString();

            JsonArray addressListElement = logServerObj.getAsJsonArray("address-list");
            String logServerDomain = addressListElement.get(0).getAsString();


            NxLogcat.d("Log Server protocol : " + logServerProtocol);
            NxLogcat.d("Log Server address :" + logServerDomain);

            /**
             * Config server
             */
            JsonObject controlServerObj = rootObj.getAsJsonObject("config-server");
            JsonElement controlProtocolElement = controlServerObj.get("default-protocol");

            String controlProtocol = controlProtocolElement.getAsString();

            JsonArray controlAddressListElement = controlServerObj.getAsJsonArray("address-list");
            String controlDomain = controlAddressListElement.get(0).getAsString();

            NxLogcat.d("Config protocol :" + controlProtocol);
            NxLogcat.d("Config address : " + controlDomain);


            /**
             * environments
             */
            JsonObject environmentObj = rootObj.getAsJsonObject("environment");
            JsonElement reloadPeriodElement = environmentObj.get("reloading-period");
            String reloadPeriod = reloadPeriodElement.getAsString();

            JsonElement snapshotPeriodElement = environmentObj.get("snapshot-period");
            String snapshotPeriod = snapshotPeriodElement.getAsString();

            JsonElement mLogPeriodElement = environmentObj.get("m-log-period");
            String mLogPeriod = mLogPeriodElement.getAsString();

            JsonElement mLogChunkCountElement = environmentObj.get("m-chunk-count");
            int mLogChunkCount = mLogChunkCountElement.getAsInt();

            JsonElement mStorageElement = environmentObj.get("m-storage-capacity");
            int mStorageCapacity = mStorageElement.getAsInt();

            NxLogcat.d("Environment, reload Period : " + reloadPeriod);
            NxLogcat.d("Environment, snapshot : " + snapshotPeriod);
            NxLogcat.d("Environment, mobile log send preiod : " + mLogPeriod);
            NxLogcat.d("Environment, mobile chunk count : " + mLogChunkCount);
            NxLogcat.d("Environment, mobile storage capacity : " + mStorageCapacity);

            /**
             * Set log sender work;
             */
            logSendWorker.setProtocol(logServerProtocol);
            logSendWorker.setDomain(logServerDomain);
            logSendWorker.setSendLimitCount(mLogChunkCount);

            // The sender is rebuilt only when its period actually changed, and the new schedule
            // waits one full period before its first run.
            if(setPeriod(mLogPeriod, DISPATCHER)) {
                cancelLogSender();
                scheduleLogSender(sendPeriod, sendPeriod, sendTimeType);
            }

            configurationWorker.setProtocol(controlProtocol);
            configurationWorker.setDomain(controlDomain);

            if(setPeriod(reloadPeriod, CONFIGURATION)) {
                cancelConfiguration();
                // With the new period as the initial delay, the next reload runs one period later
                // rather than immediately.
                scheduleConfiguration(configPeriod, configPeriod, configTimeType);
            }

            if(setPeriod(snapshotPeriod, SNAPSHOT)) {
                cancelSnapshot();
                // NxScheduler.this is needed because the local snapshotPeriod string shadows the
                // field.
                scheduleSnapshot(NxScheduler.this.snapshotPeriod, NxScheduler.this.snapshotPeriod, snapshotTimeType);
            }

            NxDatabase database = NxDatabase.getInstance();
            database.setSaveLimitCount(mStorageCapacity);
        }
    };

    /**
     * Parses a period such as "30s", "5m", "1h", "200ms" or "500"; no suffix means milliseconds.
     * Only leading digits count, and the rest must be exactly a suffix, so "5 m" or "1.5h" returns
     * false. No leading digits, for example "-5s" or "m", or too many digits makes Integer.valueOf
     * throw NumberFormatException. Returns true only when the stored period changed; "3s" for
     * DISPATCHER at defaults returns false.
     */
    public boolean setPeriod(String timeStamp, int workType) {
        if(timeStamp == null)
            return false;

        String numStr = "";
        String alphaStr = "";
        String stringPeriod = timeStamp.trim();

        // Collects leading digits; at the first non-digit the whole remainder becomes the suffix,
        // so "15min" yields suffix "min" and falls to the default case.
        for (int i = 0; i < stringPeriod.length(); i++) {
            char c = stringPeriod.charAt(i);
            if ('0' <= c && c <= '9') {
                numStr += c;
            } else {
                alphaStr = stringPeriod.substring(i, stringPeriod.length());
                break;
            }
        }

        int time = Integer.valueOf(numStr);
        TimeUnit type = null;

        switch (alphaStr) {
            case "h":
                type = TimeUnit.HOURS;
                break;
            case "m":
                type = TimeUnit.MINUTES;
                break;
            case "s":
                type = TimeUnit.SECONDS;
                break;
            case "ms":
                type = TimeUnit.MILLISECONDS;
                break;
            case "":
                type = TimeUnit.MILLISECONDS;
                break;
            default:
                NxLogcat.e("Type is not correct!");
                return false;
        }

        // Value and unit are compared separately, so "600s" for SNAPSHOT at the default 10 minutes
        // counts as a change and returns true, though it is the same length of time.
        switch (workType) {
            case DISPATCHER:
                if(time == sendPeriod && type == sendTimeType)
                    return false;

                sendPeriod = time;
                sendTimeType = type;
                break;
            case SNAPSHOT:
                if(time == snapshotPeriod && type == snapshotTimeType)
                    return false;

                snapshotPeriod = time;
                snapshotTimeType = type;
                break;
            case CONFIGURATION:
                if(time == configPeriod && type == configTimeType)
                    return false;

                configPeriod = time;
                configTimeType = type;
                break;
            default:
                NxLogcat.e("Worker Type not exist!");
                return false;
        }

        NxLogcat.i("Period set Period!");

        return true;
    }

    /**
     * Applies the same log-sender settings as the configuration callback, taken from a map instead
     * of JSON. The (int) casts unbox, so a missing chunkCount, sendCounter or storageCapacity key
     * throws NullPointerException; a sendCounter of 0 keeps the current threshold.
     */
    public void setUpConfigInfo_TEST(Map<String, Object> mapInfo) {
        if(mapInfo == null)
            return;

        String logServerProtocol = (String)mapInfo.get("logServerProtocol");
        String logServerDomain = (String)mapInfo.get("logServerDomain");
        Integer sendRetryDelayTime = (Integer)mapInfo.get("sendRetryDelayTime");
        int mobileSendChunkCount = (int)mapInfo.get("chunkCount");
        int mobileSendCounter = (int)mapInfo.get("sendCounter");
        int mobileStorageCapacity = (int)mapInfo.get("storageCapacity");
        String mobileSendPeriod = (String)mapInfo.get("logPeriod");

        logSendWorker.setProtocol(logServerProtocol);
        logSendWorker.setDomain(logServerDomain);

        if(mobileSendCounter != 0)
            this.sendCounter = mobileSendCounter;

        logSendWorker.setRetryDelayTime(sendRetryDelayTime);
        logSendWorker.setSendLimitCount(mobileSendChunkCount);


        NxDatabase database = NxDatabase.getInstance();
        database.setSaveLimitCount(mobileStorageCapacity);

        if(setPeriod(mobileSendPeriod, DISPATCHER)) {
            cancelLogSender();
            scheduleLogSender(sendPeriod, sendPeriod, sendTimeType);
        }
    }
}
