package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player activity (the host is not rebuilt here): a plain Activity,
 * so that the game's activity runs as Android starts it.
 */
public class UnityPlayerActivity extends Activity
{
}
