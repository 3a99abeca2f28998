/*
 * Robolectric tests for the NXLog facade, which reads its service id from manifest metadata and
 * takes log bodies as strings. It uses the same AnalyticsServer setup as NexonAnalyticsTest,
 * through startServerFor. Each test initializes NXLog with the Robolectric application, calls the
 * facade and waits for the server to receive the matching log. JSON strings arrive parsed into
 * body maps, while the plain string given to enqueueLog arrives under logData.
 */
package kr.co.callalin.npaccount.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.callalin.analyticsserver.AnalyticsServer;
import com.callalin.nexonanalyticssdk.NexonAnalyticsTest;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NXLogTest {
    private AnalyticsServer server;
    private Application application;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        // Reuses startServerFor, so this class gets the same cleared server, 200 ms period and
        // device id.
        server = NexonAnalyticsTest.startServerFor(application);
    }

    /** The body of the first received log of this type whose body has key = value. */
    private Map<?, ?> awaitBody(String type, String key, Object value) throws InterruptedException {
        // Same match as NexonAnalyticsTest's body predicate, but it returns the body map and fails
        // after 15 s.
        Map<String, Object> log = server.await(l -> type.equals(l.get("type")) && l.get(type) instanceof Map
                && value.equals(((Map<?, ?>) l.get(type)).get(key)), 15_000);
        assertNotNull(type + " not received", log);
        return (Map<?, ?>) log.get(type);
    }

    @Test
    public void initializeTakesTheServiceIdsFromTheManifest() throws Exception {
        NXLog.getInstance().initialize(application);
        assertTrue(NXLog.getInstance().enqueueStageLog(5, "from NXLog"));
        Map<String, Object> log = server.await(l -> l.get("stability") instanceof Map
                && "from NXLog".equals(((Map<?, ?>) l.get("stability")).get("comment")), 15_000);
        // kaiser here comes from the manifest metadata, not from a client info object.
        assertEquals("kaiser", log.get("serviceid"));
    }

    @Test
    public void eachCallArrivesAsItsLog() throws Exception {
        NXLog log = NXLog.getInstance();
        log.initialize(application);
        // The JSON string passed to sendFunnel becomes the funnelInfo map, as the first assertion
        // below shows.
        assertTrue(log.sendFunnel("Title", "{\"screen\":\"title\"}"));
        assertTrue(log.sendNXLog("Battle", "{\"win\":true,\"turns\":12}"));
        assertTrue(log.enqueueLog("Chat", "hello there"));
        assertTrue(log.enqueueLogOnlyOnce("FirstRun", "{\"at\":\"boot\"}"));
        assertTrue(log.enqueueLogOnlyOnce("FirstRun", "{\"at\":\"again\"}"));
        assertTrue(log.enqueueErrorLog(500, "server error"));

        assertEquals(Map.of("screen", "title"), awaitBody("Mobile_Funnel", "funnelStageName", "Title").get("funnelInfo"));
        // The 12 in the JSON comes back as 12.0 after the server's Gson parse.
        assertEquals(12.0, awaitBody("Battle", "win", true).get("turns"));
        awaitBody("Chat", "logData", "hello there");
        awaitBody("OncePerKeyLog_FirstRun", "at", "boot");
        assertEquals(500.0, awaitBody("stability", "comment", "server error").get("errorCode"));
        // Waits through later send rounds before counting the once-only type, so a second FirstRun
        // log would have arrived.
        Thread.sleep(500);
        assertEquals(1, server.logs().stream().filter(l -> "OncePerKeyLog_FirstRun".equals(l.get("type"))).count());
    }

    @Test
    public void userInfoReachesTheHeaders() throws Exception {
        NXLog log = NXLog.getInstance();
        log.initialize(application);
        log.setUserInfo("account-7", "session-7");
        log.enqueueStageLog(6, "signed in");
        awaitBody("stability", "comment", "signed in");
        // Header fields sit at the top level of the log, so the whole log is read back from
        // server.logs() instead of the body that awaitBody returns.
        Map<String, Object> header = server.logs().stream()
                .filter(l -> l.get("stability") instanceof Map && "signed in".equals(((Map<?, ?>) l.get("stability")).get("comment")))
                .findFirst().get();
        assertEquals("account-7", header.get("accountno"));
        assertEquals("session-7", header.get("sessionid"));
    }

    @Test
    public void missingServiceIdLeavesEveryCallFalse() throws Exception {
        // Removes NXAnalyticsServiceID from Robolectric's package info before initialize reads it.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .applicationInfo.metaData.remove("NXAnalyticsServiceID");
        // A new NXLog rather than the one getInstance returns, so this initialize is the one that
        // meets the missing id.
        NXLog log = new NXLog();
        log.initialize(application);
        // Every call must return false, including sendFunnel with a null body.
        assertFalse(log.sendFunnel("Title", null));
        assertFalse(log.sendNXLog("Battle", "{}"));
        assertFalse(log.enqueueLog("Chat", "x"));
        assertFalse(log.enqueueLogOnlyOnce("Once", "x"));
        assertFalse(log.enqueueStageLog(1, "x"));
        assertFalse(log.enqueueErrorLog(1, "x"));
    }
}
