/*
 * Runs an emulator check that includes telephony checks and one extra package name, with debug
 * output off, and reports the result to Unity's NativeCall object as AndroidEmulatorDetect.
 */
package com.callalin.kaiser;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

public class KaiserEmulCheckWrapper
{
	private void CheckEmulator(Context c)
	{
		EmulatorDetector.with(c)
				.setCheckTelephony(true)
				.addPackageName("com.bluestacks")
				.setDebug(false)
				.detect(new EmulatorDetector.OnEmulatorDetectorListener()
				{
					@Override
					public void onResult(boolean isEmulator)
					{
						// The boolean result maps to one of two strings.
						if(isEmulator)
						{
							UnityPlayer.UnitySendMessage("LNKClient.Platform.PlatformManager/NativeCall", "AndroidEmulatorDetect", "Emulator");
						}
						else
						{
							UnityPlayer.UnitySendMessage("LNKClient.Platform.PlatformManager/NativeCall", "AndroidEmulatorDetect", "NotEmulator");
						}
					}
				});
	}
}
