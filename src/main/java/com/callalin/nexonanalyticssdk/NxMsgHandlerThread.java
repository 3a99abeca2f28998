/*
 * Runs the analytics SDK's work on one background looper thread. startAndWait starts the thread
 * and builds a Handler on its looper, and callers post messages whose what is one of the MSG_
 * constants and whose obj is a map of values. handle routes each message: initialize creates the
 * database, the log info, a new current log key and the scheduler; stage, error and typed logs
 * become a header and body that store writes to the database; user info goes to NxLogInfo. A
 * message that throws is logged and dropped, so the thread keeps serving later messages.
 */
package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's worker thread: NexonAnalytics posts every call here as a message, so the database and
 * the log info are touched by this thread alone (and by the scheduler's workers).
 */
class NxMsgHandlerThread extends HandlerThread {

    static final int MSG_INITIALIZE = 1;
    static final int MSG_STAGE_LOG = 2;
    static final int MSG_ERROR_LOG = 3;
    static final int MSG_TYPED_LOG = 4;
    static final int MSG_USER_INFO = 5;
    static final int MSG_INITIALIZE_TEST = 6;

    private Handler nxMsgHandler;
    private NxScheduler scheduler;

    NxMsgHandlerThread() {
        super("NxMsgHandlerThread");
    }

    /**
     * Starts the thread and returns once its looper runs and its handler exists.
     */
    void startAndWait() {
        // getLooper blocks until the started thread has made its looper, so the handler exists
        // before this returns; getNxMsgHandler returns null before that.
        start();
        Looper looper = getLooper();
        nxMsgHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // The unchecked cast assumes obj is a Map; any exception from handling, a
                    // ClassCastException included, is caught just below.
                    handle(msg.what, (Map<String, Object>) msg.obj);
                } catch (Exception e) {
                    NxLogcat.e("Message " + msg.what + " failed : " + e);
                }
            }
        };
    }

    Handler getNxMsgHandler() {
        return nxMsgHandler;
    }

    private void handle(int what, Map<String, Object> log) {
        switch (what) {
            case MSG_INITIALIZE:
            case MSG_INITIALIZE_TEST:
                initialize(log, what == MSG_INITIALIZE_TEST);
                break;
            case MSG_STAGE_LOG: {
                NxLogInfo logInfo = NxLogInfo.getInstance();
                // Unboxing cast: a missing stage code throws a NullPointerException, which
                // handleMessage logs, and nothing is stored.
                int stage = (int) log.get(NxLogInfo.KEY_STAGE_CODE);
                Map<String, Object> body = new HashMap<>();
                body.put(NxLogInfo.KEY_STAGE_CODE, stage);
                // The previous stage is read before this one is recorded, e.g. stage 5 after stage
                // 3 stores code 5 with previous code 3, then remembers 5.
                body.put(NxLogInfo.KEY_PREV_STAGE_CODE, logInfo.getPrevStage());
                putComment(body, log);
                logInfo.setPrevStage(stage);
                store(NxLogInfo.KEY_STABILITY_TYPE, body, log);
                break;
            }
            case MSG_ERROR_LOG: {
                Map<String, Object> body = new HashMap<>();
                body.put(NxLogInfo.KEY_ERROR_CODE, log.get(NxLogInfo.KEY_ERROR_CODE));
                putComment(body, log);
                store(NxLogInfo.KEY_STABILITY_TYPE, body, log);
                break;
            }
            case MSG_TYPED_LOG: {
                // Copies the incoming map so that removing the type and the create time leaves the
                // caller's map untouched; every other entry becomes the body.
                Map<String, Object> body = new HashMap<>(log);
                String type = (String) body.remove(NxLogInfo.KEY_LOG_TYPE);
                body.remove(NxLogInfo.KEY_CREATE_UP_TIME);
                store(type, body, log);
                break;
            }
            case MSG_USER_INFO:
                NxLogInfo.getInstance().setUserInfo(log);
                break;
            default:
                NxLogcat.w("Unknown message : " + what);
        }
    }

    private void initialize(Map<String, Object> log, boolean test) {
        Context context = (Context) log.get("context");
        // The create time comes from the message, so the time it waited in the queue does not move
        // the session start.
        long createUpTime = (long) log.get(NxLogInfo.KEY_CREATE_UP_TIME);

        // A new initialize replaces the previous session's workers.
        if (scheduler != null) {
            // Stops the previous scheduler's workers before a new database and log key replace its
            // state.
            scheduler.cancelAll();
        }

        NxDatabase.create(context);
        NxDatabase database = NxDatabase.getInstance();

        NxLogInfo logInfo = NxLogInfo.getInstance();
        logInfo.initialize(context, (Map<String, Object>) log.get(NxLogInfo.KEY_GAMECLIENT_INFO));
        logInfo.setInitUpTime(createUpTime);
        // Each initialize makes a fresh log key that the sender treats as current; older keys are
        // deleted once their rows are sent.
        logInfo.setCurrentLogKey(database.createLogKeyAndInfo(createUpTime));

        scheduler = new NxScheduler(context);
        scheduler.setStateCallback((NxStateCallback) log.get("NxStateCallback"));
        if (test) {
            // Test configuration is applied before startAll so the workers start with it.
            scheduler.setUpConfigInfo_TEST((Map<String, Object>) log.get("configInfo"));
        }
        scheduler.startAll();
    }

    private void putComment(Map<String, Object> body, Map<String, Object> log) {
        if (log.containsKey(NxLogInfo.KEY_COMMENT)) {
            body.put(NxLogInfo.KEY_COMMENT, log.get(NxLogInfo.KEY_COMMENT));
        }
    }

    /**
     * Stores the header and body, timed from the SDK's initialize, then lets the scheduler send
     * early when the stored count passes its counter.
     */
    private void store(String type, Map<String, Object> body, Map<String, Object> log) {
        NxLogInfo logInfo = NxLogInfo.getInstance();
        NxLogCreator logCreator = new NxLogCreator(logInfo);
        logCreator.createHeaderLog();
        // A false result means no type or body, so nothing is stored and the sender is not
        // triggered.
        if (!logCreator.addBodyLog(type, body)) {
            NxLogcat.w("Log without type or body is dropped");
            return;
        }

        // Time since initialize, e.g. created at 12500 after initialize at 10000 gives 2500, in
        // the unit of KEY_CREATE_UP_TIME.
        long passingTime = (long) log.get(NxLogInfo.KEY_CREATE_UP_TIME) - logInfo.getInitUpTime();
        NxDatabase.getInstance().insertLog(logCreator.toString(), logInfo.getCurrentLogKey(), passingTime);
        // Needs an earlier initialize message, which is what sets scheduler.
        scheduler.executeLogSenderInOverCounter();
    }
}
