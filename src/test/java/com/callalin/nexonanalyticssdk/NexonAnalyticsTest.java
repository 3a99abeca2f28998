/*
 * Robolectric tests that drive NexonAnalytics against the local HTTPS AnalyticsServer and check
 * the JSON logs the server receives. setUp starts the server on its first call only, and before
 * every test it clears the received logs and resets the settings. A test then changes server
 * fields such as logFlag, acceptLogs, storageCapacity, chunkCount or logPeriod before it
 * initializes the SDK, so the SDK's time sync and configuration requests get those values.
 * Assertions wait through awaitLog and body, which match a log by its type and by one key of the
 * body stored under that type. drain, NxDatabase counts and getSDKResult_TEST let a test look at
 * queued state once the SDK's handler thread has caught up.
 */
package com.callalin.nexonanalyticssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.callalin.analyticsserver.AnalyticsServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NexonAnalyticsTest {
    /**
     * Longest wait in milliseconds for awaitLog; a log still missing after 15 s fails the test
     * instead of hanging it.
     */
    private static final long WAIT = 15_000;

    /**
     * drain and findHandlerLooper use reflection to reach the handler thread held by this same
     * object.
     */
    private final NexonAnalytics analytics = NexonAnalytics.getInstance();
    private AnalyticsServer server;
    private Application application;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        // AnalyticsServer.start returns the server that is already running, so without the clear
        // in startServerFor the logs and settings of the previous test would carry over.
        server = startServerFor(application);
    }

    /**
     * The analytics server replacement, cleared and sending every 200 ms, for a device with a
     * machine id (Robolectric's has none).
     */
    public static AnalyticsServer startServerFor(Application application) throws Exception {
        AnalyticsServer server = AnalyticsServer.start();
        server.clear();
        // Replaces clear's 3s default; a test that must not be driven by periodic sends sets it
        // back to 1h.
        server.logPeriod = "200ms";
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        return server;
    }

    /**
     * Only serviceId is set; initialize is expected to refuse an empty one.
     */
    static NxGameClientInfo clientInfo(String serviceId) {
        NxGameClientInfo info = new NxGameClientInfo();
        info.serviceId = serviceId;
        return info;
    }

    /**
     * Blocks on the server's monitor until a matching log arrives or WAIT runs out; server.await
     * returns null on timeout, and that becomes a failed assertion here.
     */
    private Map<String, Object> awaitLog(Predicate<Map<String, Object>> match) throws InterruptedException {
        Map<String, Object> log = server.await(match, WAIT);
        assertNotNull("log not received", log);
        return log;
    }

    /**
     * Gson reads JSON numbers into Double, so numeric values must be passed as doubles: an int 2
     * that was enqueued arrives as 2.0, and body("counted", "n", 2) would never match.
     */
    private static Predicate<Map<String, Object>> body(String type, String key, Object value) {
        return log -> type.equals(log.get("type")) && log.get(type) instanceof Map
                && value.equals(((Map<?, ?>) log.get(type)).get(key));
    }

    /** Waits for the handler thread to have handled everything posted before. */
    private void drain() throws InterruptedException {
        // Messages posted at the same time are handled in posting order, so once this runnable
        // counts down, every message that was already due before it has been handled; await has no
        // timeout, so a stuck handler thread hangs the test.
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        new android.os.Handler(findHandlerLooper()).post(done::countDown);
        done.await();
    }

    private android.os.Looper findHandlerLooper() {
        try {
            // Reads the private msgHandlerThread field; a renamed field fails with an
            // AssertionError and a value of another type with a ClassCastException.
            java.lang.reflect.Field field = NexonAnalytics.class.getDeclaredField("msgHandlerThread");
            field.setAccessible(true);
            return ((NxMsgHandlerThread) field.get(analytics)).getLooper();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Only sendCounter, storageCapacity and logPeriod change between callers; the retry delay and
     * chunk count stay the same.
     */
    private Map<String, Object> testConfig(int sendCounter, int storageCapacity, String logPeriod) {
        Map<String, Object> config = new HashMap<>();
        config.put("logServerProtocol", "https");
        config.put("logServerDomain", "https://analytics-host.example");
        config.put("sendRetryDelayTime", 50);
        config.put("chunkCount", 100);
        config.put("sendCounter", sendCounter);
        config.put("storageCapacity", storageCapacity);
        config.put("logPeriod", logPeriod);
        return config;
    }

    @Test
    public void initializeSyncsTimeAndOpensALogKey() throws Exception {
        // initialize must refuse an empty service id and a null application before a valid call
        // returns true.
        assertFalse(analytics.initialize(application, clientInfo("")));
        assertFalse(analytics.initialize(null, clientInfo("kaiser")));
        assertTrue(analytics.initialize(application, clientInfo("kaiser")));
        // User info outlives a new initialize; with none, the header keeps the log key's session.
        analytics.setUserInfo(new NxUserInfo());
        analytics.enqueueStageLog(101, "start");

        Map<String, Object> log = awaitLog(body("stability", "comment", "start"));
        assertEquals("kaiser", log.get("serviceid"));
        assertEquals("127.0.0.1", log.get("ipaddress"));
        // The expected session id is N followed by the current log key plus 10000; for example,
        // log key 5 gives N10005.
        assertEquals("N" + (NxLogInfo.getInstance().getCurrentLogKey() + 10_000), log.get("sessionid"));
        assertEquals("true", log.get("timesync"));
        // The session's base time is the server's clock, so the log's UTC time is now's.
        long created = java.time.Instant.parse((String) log.get("createdate")).toEpochMilli();
        assertTrue(Math.abs(System.currentTimeMillis() - created) < 60_000);
    }

    @Test
    public void serverTimeAndLogTimesAreUtcInAnyTimeZone() {
        // The tests run in Korea's time zone (surefire's -Duser.timezone), nine hours ahead of UTC.
        long time = NxUtils.convertToLongSyncTime("2026-12-17 01:02:03.456");
        assertEquals(java.time.Instant.parse("2026-12-17T01:02:03.456Z").toEpochMilli(), time);
        assertEquals("1970-01-01T00:00:05.000Z", NxUtils.convertToStringCreateTime(5_000));
    }

    @Test
    public void testInitializeAppliesConfigInfoAndReportsCounts() throws Exception {
        // The server's period and the period in testConfig are both 1h, which leaves sendCounter 2
        // as the trigger this test waits on.
        server.logPeriod = "1h";
        assertTrue(analytics.initialize_TEST(application, clientInfo("kaiser"), testConfig(2, 1000, "1h")));
        for (int n = 1; n <= 3; n++) {
            analytics.enqueueLog("counted", new HashMap<>(Map.of("n", n)));
        }
        // A stored count over 2 sends at once, whatever the snapshot's timing, and the first two
        // logs are stored before it can pass.
        awaitLog(body("counted", "n", 2.0));
        // Gives the third log and the counters time to settle; the >= check allows for the third
        // log having gone out or not.
        Thread.sleep(300);

        // The counters come back as Long, hence the casts and 0L.
        HashMap<String, Object> result = analytics.getSDKResult_TEST();
        assertTrue((long) result.get("CompletedCount") >= 2);
        assertEquals(result.get("CompletedCount"), result.get("TryCount"));
        assertEquals(0L, result.get("DeletedCount"));
        assertEquals(true, result.get("isFirstOk"));
    }

    @Test
    public void stageAndErrorLogsCarryTheirCodes() throws Exception {
        analytics.initialize(application, clientInfo("kaiser"));
        // A code of -9999 is refused for both log kinds, and the check after the sleep below
        // proves it never reaches the server.
        assertFalse(analytics.enqueueStageLog(-9999, "refused"));
        assertFalse(analytics.enqueueErrorLog(-9999, "refused"));
        assertTrue(analytics.enqueueStageLog(7, "seven"));
        assertTrue(analytics.enqueueStageLog(8, "eight"));
        assertTrue(analytics.enqueueErrorLog(404, "missing"));

        Map<?, ?> stage = (Map<?, ?>) awaitLog(body("stability", "comment", "eight")).get("stability");
        assertEquals(8.0, stage.get("stage"));
        // prevStage carries the code of the stage logged just before, 7 here.
        assertEquals(7.0, stage.get("prevStage"));
        Map<?, ?> error = (Map<?, ?>) awaitLog(body("stability", "comment", "missing")).get("stability");
        assertEquals(404.0, error.get("errorCode"));
        // Lets a few 200 ms send rounds pass, so a refused log that had been accepted by mistake
        // would already have arrived.
        Thread.sleep(300);
        assertTrue(server.logs().stream().noneMatch(body("stability", "comment", "refused")));
    }

    @Test
    public void typedLogsGoOutAndOnceOnlyOnesOnce() throws Exception {
        analytics.initialize(application, clientInfo("kaiser"));
        assertTrue(analytics.enqueueLog("Shop", new HashMap<>(Map.of("item", "sword"))));
        // The anonymous INxLog supplies both the type name, which becomes the log's type key, and
        // the body.
        assertTrue(analytics.enqueueNxLog(new INxLog() {
            public String getTypeName() {
                return "Battle";
            }

            public Map<String, Object> getNxLogBody() {
                return new HashMap<>(Map.of("win", true));
            }
        }));
        assertTrue(analytics.enqueueLogOnlyOnce("Tutorial", new HashMap<>(Map.of("step", "a"))));
        // A second once-only log of the same type still returns true but is not sent; the count
        // below shows that only step a arrives.
        assertTrue(analytics.enqueueLogOnlyOnce("Tutorial", new HashMap<>(Map.of("step", "b"))));
        assertTrue(analytics.enqueueFunnelLog("Lobby", Map.of("from", "one")));
        // A repeated funnel stage name is also accepted, but only the first one, from one, is
        // sent.
        assertTrue(analytics.enqueueFunnelLog("Lobby", Map.of("from", "two")));
        assertFalse(analytics.enqueueLog("", new HashMap<>(Map.of("x", 1))));

        awaitLog(body("Shop", "item", "sword"));
        awaitLog(body("Battle", "win", true));
        awaitLog(body("OncePerKeyLog_Tutorial", "step", "a"));
        Map<?, ?> funnel = (Map<?, ?>) awaitLog(body("Mobile_Funnel", "funnelStageName", "Lobby")).get("Mobile_Funnel");
        assertEquals(Map.of("from", "one"), funnel.get("funnelInfo"));
        // Several send periods pass before counting, so any duplicate would have shown up.
        Thread.sleep(500);
        List<Map<String, Object>> logs = server.logs();
        assertEquals(1, logs.stream().filter(l -> "OncePerKeyLog_Tutorial".equals(l.get("type"))).count());
        assertEquals(1, logs.stream().filter(l -> "Mobile_Funnel".equals(l.get("type"))).count());
    }

    @Test
    public void userInfoGoesIntoLaterHeaders() throws Exception {
        analytics.initialize(application, clientInfo("kaiser"));
        NxUserInfo user = new NxUserInfo();
        // npsn is set as a long but arrives as 77.0 after the server's Gson parse.
        user.npsn = 77L;
        user.sessionId = "S-1";
        user.accountNo = "A-9";
        assertTrue(analytics.setUserInfo(user));
        analytics.enqueueStageLog(1, "with user");

        Map<String, Object> log = awaitLog(body("stability", "comment", "with user"));
        assertEquals(77.0, log.get("npsn"));
        assertEquals("S-1", log.get("sessionid"));
        assertEquals("A-9", log.get("accountno"));
    }

    @Test
    public void failedPostKeepsRowsUntilTheServerTakesThem() throws Exception {
        // While this is false, the server answers 503 on /v2/logs, so every post fails.
        server.acceptLogs = false;
        analytics.initialize(application, clientInfo("kaiser"));
        analytics.enqueueStageLog(2, "kept");
        Thread.sleep(1000);
        assertTrue(server.logs().isEmpty());
        // The failed posts leave rows in the database; more than the one stage log is counted.
        assertTrue(NxDatabase.getInstance().getLogCount() >= 2);

        server.acceptLogs = true;
        awaitLog(body("stability", "comment", "kept"));
    }

    @Test
    public void storageIsTrimmedToTheSaveLimit() throws Exception {
        server.acceptLogs = false;
        // Both the server's configuration and testConfig set capacity 3, and sendCounter 100 keeps
        // the count trigger from firing.
        server.storageCapacity = 3;
        analytics.initialize_TEST(application, clientInfo("kaiser"), testConfig(100, 3, "200ms"));
        for (int i = 0; i < 6; i++) {
            analytics.enqueueStageLog(i, "row " + i);
        }
        // drain waits for the six enqueue messages; the sleep after it lets a few 200 ms rounds
        // run while posts still fail.
        drain();
        Thread.sleep(1000);

        assertEquals(3, NxDatabase.getInstance().getLogCount());
        // Three rows kept and at least four deleted means at least seven rows were stored in all,
        // more than the six stage logs.
        assertTrue((long) analytics.getSDKResult_TEST().get("DeletedCount") >= 4);
        assertEquals(3L, analytics.getSDKResult_TEST().get("RemainCount"));
        server.acceptLogs = true;
        // The newest rows are the ones kept.
        awaitLog(body("stability", "comment", "row 5"));
        // row 0 was among the trimmed rows, so it must not arrive within 500 ms of the newest row.
        assertNull(server.await(body("stability", "comment", "row 0"), 500));
    }

    @Test
    public void logFlagFalseStopsTheSdk() throws Exception {
        // The time sync answer carries this as nxlog-flag.
        server.logFlag = "false";
        assertTrue(analytics.initialize(application, clientInfo("kaiser")));
        // Waits until the work posted by initialize has been handled, so the refusals below come
        // from the stopped state and not from a race.
        drain();
        assertFalse(analytics.enqueueStageLog(1, "stopped"));
        assertFalse(analytics.enqueueLog("Shop", new HashMap<>(Map.of("x", 1))));
        assertFalse(analytics.setUserInfo(new NxUserInfo()));
    }

    @Test
    public void configurationSetsStorageAndChunkCount() throws Exception {
        // These reach the SDK in the configuration answer as m-storage-capacity and m-chunk-count.
        server.storageCapacity = 42;
        server.chunkCount = 1;
        analytics.initialize(application, clientInfo("kaiser"));
        drain();
        for (int i = 0; i < 3; i++) {
            analytics.enqueueStageLog(i, "chunk " + i);
        }
        awaitLog(body("stability", "comment", "chunk 2"));
        // The save limit must be the server's 42, not clear's default of 1000.
        assertEquals(42, NxDatabase.getInstance().getSaveLimitCount());
    }

    @Test
    public void snapshotDescribesTheSystem() throws Exception {
        analytics.initialize(application, clientInfo("kaiser"));
        // The snapshot log is sent after initialize alone, with no enqueue call.
        Map<?, ?> snapshot = (Map<?, ?>) awaitLog(log -> "NXLog_SystemSnapshotM".equals(log.get("type"))).get("NXLog_SystemSnapshotM");
        assertEquals("android", snapshot.get("os_flatform"));
        assertEquals("Android " + android.os.Build.VERSION.RELEASE, snapshot.get("os_name"));
        assertEquals("1.0", snapshot.get("app_version"));
        assertEquals(java.util.Locale.getDefault().toString(), snapshot.get("app_locale"));
    }

    @Test
    public void setPeriodReadsItsUnits() {
        // setPeriod takes a period string and a kind bit; 0x01 and 0x02 name the two kinds tested
        // here, and 0x04 is rejected.
        NxScheduler scheduler = new NxScheduler(application);
        final int dispatcher = 0x01;
        final int snapshot = 0x02;
        // The 0x01 kind accepts 200ms and a bare 500 but rejects 3s and 500ms; the 0x02 kind
        // accepts 1h but rejects a space or a fraction.
        assertFalse(scheduler.setPeriod("3s", dispatcher));
        assertTrue(scheduler.setPeriod("200ms", dispatcher));
        assertTrue(scheduler.setPeriod("500", dispatcher));
        assertFalse(scheduler.setPeriod("500ms", dispatcher));
        assertTrue(scheduler.setPeriod("1h", snapshot));
        assertFalse(scheduler.setPeriod("5 m", snapshot));
        assertFalse(scheduler.setPeriod("1.5h", snapshot));
        assertFalse(scheduler.setPeriod("5m", 0x04));
        try {
            // A unit with no digits throws NumberFormatException instead of returning false.
            scheduler.setPeriod("m", snapshot);
            throw new AssertionError("no digits must throw");
        } catch (NumberFormatException expected) {
        }
    }
}
