/*
 * Robolectric tests that drive KaiserActivity through its lifecycle and its game-facing methods,
 * then check what it reports. Messages to the game are read back from the log tag "Unity" with the
 * call prefix stripped, so each entry reads like "AndroidWritePermission success". Calls into the
 * account bridge are read from the tag "NPAccountForUnity". setUp clears the log so that each test
 * sees only its own messages. The emulator tests call the check by reflection and look only at its
 * last message.
 */
package com.callalin.kaiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class KaiserActivityTest
{
	/**
	 * Prefix of each logged call to the game; unityMessages removes it, leaving the method name
	 * and its argument.
	 */
	private static final String CALL = "LNKClient.Platform.PlatformManager/NativeCall ";

	private Application application;

	@Before
	public void setUp()
	{
		application = RuntimeEnvironment.getApplication();
		ShadowLog.clear();
	}

	/** What the game's scripts received, one "method message" a line. */
	static List<String> unityMessages()
	{
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
		{
			messages.add(item.msg.replace(CALL, ""));
		}
		return messages;
	}

	/**
	 * setup() runs create, start and resume, so the activity is fully started.
	 */
	private KaiserActivity start()
	{
		return Robolectric.buildActivity(KaiserActivity.class).setup().get();
	}

	@Test
	public void startReadsSystemBrightness()
	{
		// A stored value of 51 on the 0–255 scale is 0.2, so defaultBrightness must read 0.2; the
		// bridge's first entry must also be onActivityCreated.
		Settings.System.putInt(application.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
		assertEquals(0.2f, start().defaultBrightness, 0.001f);
		assertTrue(ShadowLog.getLogsForTag("NPAccountForUnity").get(0).msg.startsWith("onActivityCreated"));
	}

	@Test
	public void writePermissionHeldSendsSuccess()
	{
		// With the permission already held, the request reports success at once.
		shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		start().UnityRequestWritePermission();
		assertEquals(List.of("AndroidWritePermission success"), unityMessages());
	}

	@Test
	public void writePermissionMissingRequestsItAndSendsFail()
	{
		KaiserActivity activity = start();
		activity.UnityRequestWritePermission();
		assertEquals(List.of("AndroidWritePermission fail"), unityMessages());
		// Without the permission, the activity reports fail and asks the system with request code
		// 10.
		assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
	}

	@Test
	public void permissionResultSendsSuccessOrUserCancel()
	{
		KaiserActivity activity = start();
		String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		// Code 10 granted gives success, while code 10 denied or an empty result (a cancelled
		// request) gives usercancel. Any other code sends nothing, so exactly three messages are
		// expected.
		activity.onRequestPermissionsResult(10, permission, new int[]{PackageManager.PERMISSION_GRANTED});
		activity.onRequestPermissionsResult(10, permission, new int[]{PackageManager.PERMISSION_DENIED});
		activity.onRequestPermissionsResult(10, permission, new int[0]);
		activity.onRequestPermissionsResult(11, permission, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(List.of("AndroidWritePermission success", "AndroidWritePermission usercancel",
				"AndroidWritePermission usercancel"), unityMessages());
	}

	@Test
	public void sleepModeScalesAndClampsDefaultBrightness()
	{
		KaiserActivity activity = start();
		activity.defaultBrightness = 0.8f;
		// Sleep mode sets the window to defaultBrightness times the factor, clamped to 0.01..1. So
		// 0.8×0.5 gives 0.4, 0.8×0.001 = 0.0008 becomes 0.01, and 0.8×5 = 4 becomes 1. Turning it
		// off sets -1, which lets the system brightness apply again.
		activity.SetBrightnessSleepMode(true, 0.5f);
		assertEquals(0.4f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
		activity.SetBrightnessSleepMode(true, 0.001f);
		assertEquals(0.01f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
		activity.SetBrightnessSleepMode(true, 5f);
		assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
		activity.SetBrightnessSleepMode(false, 0.5f);
		assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void eachPurchaseUpdateSendsOnePromotionAcrossPauseAndResume()
	{
		ActivityController<KaiserActivity> controller = Robolectric.buildActivity(KaiserActivity.class).setup();
		// A pause and resume before the broadcast check that the receiver is neither lost nor
		// registered twice. Each broadcast must yield exactly one message, including while paused.
		controller.pause().resume();
		application.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		// Idling the main looper delivers the broadcast.
		shadowOf(application.getMainLooper()).idle();
		assertEquals(List.of("AndroidPromotion success"), unityMessages());
		controller.pause();
		application.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		shadowOf(application.getMainLooper()).idle();
		assertEquals(List.of("AndroidPromotion success", "AndroidPromotion success"), unityMessages());
		controller.stop().destroy();
	}

	@Test
	public void backIsIgnoredAndCallsGoOnToTheAccountBridge()
	{
		KaiserActivity activity = start();
		// Back must not finish the activity and must log nothing to the bridge. The bridge's
		// entries are therefore onActivityCreated, then the result with its codes, then the
		// intent.
		activity.onBackPressed();
		activity.onActivityResult(3, 4, null);
		activity.onNewIntent(new Intent("x"));
		assertTrue(!activity.isFinishing());
		List<ShadowLog.LogItem> bridge = ShadowLog.getLogsForTag("NPAccountForUnity");
		assertTrue(bridge.get(1).msg.startsWith("onActivityResult 3 4"));
		assertTrue(bridge.get(2).msg.startsWith("onNewIntent"));
	}

	static String checkEmulator(Context context) throws Exception
	{
		// Reflection reaches CheckEmulator whatever its access, and the outcome is read from the
		// last message the check sent.
		java.lang.reflect.Method check = KaiserEmulCheckWrapper.class.getDeclaredMethod("CheckEmulator", Context.class);
		check.setAccessible(true);
		check.invoke(new KaiserEmulCheckWrapper(), context);
		List<String> messages = unityMessages();
		return messages.get(messages.size() - 1);
	}

	@Test
	public void emulatorCheckOnAPlainDevice() throws Exception
	{
		assertEquals("AndroidEmulatorDetect NotEmulator", checkEmulator(start()));
	}

	@Test
	public void emulatorFoundByBuildValues() throws Exception
	{
		ShadowBuild.setFingerprint("generic/sdk/generic:9/PSR1/1:user/test-keys");
		assertEquals("AndroidEmulatorDetect Emulator", checkEmulator(application));
		// Reset clears the fingerprint, so the second check shows that the hardware value alone
		// triggers detection.
		ShadowBuild.reset();
		ShadowBuild.setHardware("ranchu");
		assertEquals("AndroidEmulatorDetect Emulator", checkEmulator(application));
	}

	@Test
	public void emulatorFoundByTelephony() throws Exception
	{
		TelephonyManager telephony = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
		// The network operator name alone must be enough for a positive check.
		shadowOf(telephony).setNetworkOperatorName("Android");
		assertEquals("AndroidEmulatorDetect Emulator", checkEmulator(application));
	}

	@Test
	public void emulatorFoundByInstalledPackage() throws Exception
	{
		PackageInfo bluestacks = new PackageInfo();
		bluestacks.packageName = "com.bluestacks";
		// An installed package that the check looks for must also count as an emulator.
		shadowOf(application.getPackageManager()).installPackage(bluestacks);
		assertEquals("AndroidEmulatorDetect Emulator", checkEmulator(application));
	}
}
