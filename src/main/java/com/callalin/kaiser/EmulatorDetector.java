/*
 * Decides whether the app runs on an emulator and reports the answer once to a listener. Callers
 * build a detector with with(context), optionally turn on the telephony check, add package names
 * and debug logging through the chained setters, then call detect. detect runs the checks
 * synchronously on the calling thread: build values first, telephony only when enabled, installed
 * packages last, and the first positive check skips the rest. Debug lines go to
 * KaiserActivity.PrintLog.
 */
package com.callalin.kaiser;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells an emulator from a device by the build values emulators report, optionally the telephony
 * values they report, and the packages that come with them.
 */
public class EmulatorDetector
{
	public interface OnEmulatorDetectorListener
	{
		void onResult(boolean isEmulator);
	}

	private static final String[] EMULATOR_HARDWARE = {"goldfish", "ranchu", "vbox86"};
	private static final String[] EMULATOR_PRODUCTS = {"sdk", "google_sdk", "sdk_x86", "sdk_gphone_x86", "vbox86p"};
	private static final String EMULATOR_NUMBER_PREFIX = "155552155";

	private final Context context;
	private final List<String> packageNames = new ArrayList<>();
	private boolean checkTelephony = false;
	private boolean debug = false;

	private EmulatorDetector(Context context)
	{
		this.context = context;
	}

	public static EmulatorDetector with(Context context)
	{
		return new EmulatorDetector(context);
	}

	public EmulatorDetector setCheckTelephony(boolean checkTelephony)
	{
		this.checkTelephony = checkTelephony;
		return this;
	}

	public EmulatorDetector addPackageName(String packageName)
	{
		packageNames.add(packageName);
		return this;
	}

	public EmulatorDetector setDebug(boolean debug)
	{
		this.debug = debug;
		return this;
	}

	public void detect(OnEmulatorDetectorListener listener)
	{
		// Short-circuit order matters: a build match returns true without querying telephony or
		// the package manager, and the listener is called before detect returns.
		boolean isEmulator = checkBuild() || (checkTelephony && checkTelephony()) || checkPackages();
		log("emulator: " + isEmulator);
		listener.onResult(isEmulator);
	}

	private boolean checkBuild()
	{
		// A single matching value is enough; brand and device count only when both start with
		// "generic".
		boolean found = Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.startsWith("unknown")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for")
				|| Build.MANUFACTURER.contains("Genymotion")
				|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
				|| contains(EMULATOR_PRODUCTS, Build.PRODUCT)
				|| contains(EMULATOR_HARDWARE, Build.HARDWARE);
		log("build: " + Build.FINGERPRINT + ", " + Build.MODEL + ", " + Build.PRODUCT + ", " + Build.HARDWARE + " -> " + found);
		return found;
	}

	private boolean checkTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null)
		{
			return false;
		}
		// An operator name of "Android", in any letter case, counts as an emulator sign.
		boolean found = "Android".equalsIgnoreCase(telephonyManager.getNetworkOperatorName());
		// The line number is read only where the phone-state permission is held.
		if (!found && context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
		{
			String number = telephonyManager.getLine1Number();
			// A null line number counts as no match.
			found = number != null && number.startsWith(EMULATOR_NUMBER_PREFIX);
		}
		log("telephony: " + telephonyManager.getNetworkOperatorName() + " -> " + found);
		return found;
	}

	private boolean checkPackages()
	{
		PackageManager packageManager = context.getPackageManager();
		// Packages are tried in the order added, and the first installed one ends the loop; with
		// none added the result is false.
		for (String packageName : packageNames)
		{
			try
			{
				packageManager.getPackageInfo(packageName, 0);
				log("package: " + packageName + " installed");
				return true;
			} catch (PackageManager.NameNotFoundException e)
			{
				log("package: " + packageName + " not installed");
			}
		}
		return false;
	}

	private static boolean contains(String[] values, String value)
	{
		for (String candidate : values)
		{
			// Exact, case-sensitive match on the whole value; a null value never matches, since
			// candidate.equals(null) is false.
			if (candidate.equals(value))
			{
				return true;
			}
		}
		return false;
	}

	private void log(String message)
	{
		// Without setDebug(true) nothing is printed, though callers still build their message
		// strings.
		if (debug)
		{
			KaiserActivity.PrintLog("EmulatorDetector " + message);
		}
	}
}
