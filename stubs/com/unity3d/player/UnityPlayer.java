package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's player (the host is not rebuilt here): a message meant for the
 * game's scripts is logged under the tag "Unity", where runs and tests read it.
 */
public class UnityPlayer
{
	public static final String TAG = "Unity";

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i(TAG, gameObject + " " + method + " " + message);
	}
}
