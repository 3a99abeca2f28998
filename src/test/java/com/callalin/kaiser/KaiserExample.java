/*
 * Runs one scripted session against KaiserActivity under Robolectric and prints what happens
 * instead of asserting. The session covers permission and brightness calls, a purchase broadcast
 * and the emulator check. It then sends analytics and NXLog records to a local AnalyticsServer,
 * and finally agrees to the terms dialog using the terms stored in the request postman. printUnity
 * prints only the game messages not yet printed. printReceived waits for the server's records,
 * prints them and clears the server, so the next wait counts from zero.
 */
package com.callalin.kaiser;

import static kr.co.callalin.toy.android.ui.auth.NXPAgreeTermsDialogTest.term;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;

import com.callalin.analyticsserver.AnalyticsServer;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.nexonanalyticssdk.NexonAnalytics;
import com.callalin.nexonanalyticssdk.NxGameClientInfo;
import com.callalin.nexonanalyticssdk.NxUserInfo;
import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.callalin.npaccount.stats.NXLog;
import kr.co.callalin.toy.android.ui.auth.NXPAgreeTermsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app started as Android starts it (Robolectric is the host), with this class playing the
 * game's part: run with `mvn -q test -Dtest=KaiserExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class KaiserExample
{
	/**
	 * Index of the first game message not yet printed; it only grows, since ShadowLog is not
	 * cleared in this class.
	 */
	private int unitySeen = 0;

	private void printUnity()
	{
		List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
		for (; unitySeen < messages.size(); unitySeen++)
		{
			System.out.println("game receives: " + messages.get(unitySeen).msg);
		}
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void printReceived(AnalyticsServer server, int count) throws InterruptedException
	{
		// Waits until the server holds count records, passing 15 000 ms as the limit. Each record
		// names its kind under "type" and keeps its payload under that same key, so the print
		// looks the payload up by the type value.
		server.await(log -> server.logs().size() >= count, 15_000);
		for (Map<String, Object> log : server.logs())
		{
			Object type = log.get("type");
			System.out.println("analytics server received " + type + " " + log.get(type)
					+ " (npsn " + log.get("npsn") + ", sessionid " + log.get("sessionid") + ", accountno " + log.get("accountno") + ")");
		}
		server.clear();
	}

	@Test
	public void playTheGame() throws Exception
	{
		Application application = RuntimeEnvironment.getApplication();
		// 204 of 255 is 0.8, the same scale KaiserActivityTest checks with 51 giving 0.2.
		Settings.System.putInt(application.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 204);
		Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		KaiserActivity activity = Robolectric.buildActivity(KaiserActivity.class).setup().get();
		System.out.println("default brightness: " + activity.defaultBrightness);

		// No permission is granted here, so this sends fail; the two results that follow send
		// success and then usercancel.
		activity.UnityRequestWritePermission();
		printUnity();
		String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		activity.onRequestPermissionsResult(10, permission, new int[]{PackageManager.PERMISSION_GRANTED});
		activity.onRequestPermissionsResult(10, permission, new int[]{PackageManager.PERMISSION_DENIED});
		printUnity();

		// With defaultBrightness at 0.8, sleep mode at 50% prints 0.4, and turning it off prints
		// -1.
		activity.SetBrightnessSleepMode(true, 0.5f);
		System.out.println("window brightness, sleep mode on at 50%: " + activity.getWindow().getAttributes().screenBrightness);
		activity.SetBrightnessSleepMode(false, 0.5f);
		System.out.println("window brightness, sleep mode off: " + activity.getWindow().getAttributes().screenBrightness);

		application.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		idle();
		KaiserActivityTest.checkEmulator(activity);
		printUnity();

		AnalyticsServer server = AnalyticsServer.start();
		server.logPeriod = "500ms";
		NxGameClientInfo clientInfo = new NxGameClientInfo();
		clientInfo.serviceId = "kaiser";
		NexonAnalytics analytics = NexonAnalytics.getInstance();
		analytics.initialize(application, clientInfo);
		NxUserInfo user = new NxUserInfo();
		user.npsn = 1024L;
		user.sessionId = "session-1";
		user.accountNo = "account-1";
		analytics.setUserInfo(user);
		analytics.enqueueStageLog(1, "title screen");
		analytics.enqueueErrorLog(503, "patch server busy");
		// Map.of gives an immutable map; copying it into a HashMap passes a map that can be
		// changed.
		analytics.enqueueLog("Shop", new HashMap<>(Map.of("item", "sword", "price", 300)));
		analytics.enqueueFunnelLog("Tutorial", Map.of("step", "first battle"));
		printReceived(server, 5);

		NXLog nxLog = NXLog.getInstance();
		nxLog.initialize(application);
		nxLog.setUserInfo("account-2", "session-2");
		nxLog.sendFunnel("Lobby", "{\"from\":\"title\"}");
		nxLog.sendNXLog("Battle", "{\"win\":true,\"turns\":12}");
		nxLog.enqueueLog("Chat", "hello, world");
		// FirstLaunch is queued twice to exercise the only-once call.
		nxLog.enqueueLogOnlyOnce("FirstLaunch", "{\"version\":\"1.0\"}");
		nxLog.enqueueLogOnlyOnce("FirstLaunch", "{\"version\":\"1.0\"}");
		nxLog.enqueueStageLog(2, "lobby");
		nxLog.enqueueErrorLog(404, "friend not found");
		printReceived(server, 7);

		NXToyRequestPostman postman = NXToyRequestPostman.getInstance();
		// Stores three terms in the postman under the list name "app". Term 1 has isOptional -1
		// and so is required; terms 2 and 3 have 1 and are optional.
		postman.putTermsList("app", new ArrayList<>(List.of(term(1, -1, "Terms of service (required)", "basic"),
				term(2, 1, "Marketing (optional)", "basic"), term(3, 1, "Advertising notices (optional)", "toast"))));
		NXPAgreeTermsDialog dialog = NXPAgreeTermsDialog.newInstance(activity, new ArrayList<>(List.of(1, 2, 3)));
		dialog.setResultListener(result -> System.out.println("terms listener: " + result + " agreeAt "
				+ ((kr.co.callalin.npaccount.auth.result.NXToyAgreeTermResult) result).result.agreeAt));
		dialog.show(activity.getFragmentManager(), NXPAgreeTermsDialog.TAG);
		idle();
		LinearLayout rows = dialog.getDialog().findViewById(R.id.nxp_terms_list);
		for (int i = 0; i < rows.getChildCount(); i++)
		{
			// Child 1 of each row is its title TextView, following NXPTermsItem's order.
			System.out.println("terms dialog shows: " + ((android.widget.TextView) ((LinearLayout) rows.getChildAt(i)).getChildAt(1)).getText());
		}
		android.view.View start = dialog.getDialog().findViewById(R.id.nxp_terms_left_button);
		// Start is the left button. It should stay disabled until the required term is checked by
		// tapping child 0 of row 0, which is that row's check box.
		System.out.println("start button enabled: " + start.isEnabled());
		((LinearLayout) rows.getChildAt(0)).getChildAt(0).performClick();
		System.out.println("required term checked, start button enabled: " + start.isEnabled());
		((LinearLayout) rows.getChildAt(2)).getChildAt(0).performClick();
		// Start sends the answers after the row 0 and row 2 check boxes were tapped, and idling
		// lets the postman's reply reach the result listener.
		start.performClick();
		idle();
		// The postman keeps the answers it was sent, so each term's isAgree can be printed.
		for (NXToyTerm answer : postman.getAgreements())
		{
			System.out.println("account server recorded: term " + answer.termID + " isAgree " + answer.isAgree);
		}
		System.out.println("toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
