/*
 * Hosts the Unity player and bridges it to native Android services. Lifecycle callbacks are
 * forwarded to the account helper, and the billing purchases-updated broadcast is relayed to Unity
 * through receivedBroadcast. Unity calls UnityRequestWritePermission and SetBrightnessSleepMode
 * directly, and each answer returns through UnitySendMessage to the same NativeCall object. The
 * receiver is registered in onCreate and unregistered in onDestroy, and the system brightness read
 * in onCreate becomes the base that SetBrightnessSleepMode scales.
 */
package com.callalin.kaiser;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import kr.co.callalin.npaccount.NPAccountForUnity;

public class KaiserActivity
		extends UnityPlayerActivity
		implements PromoBroadcastReceiver.PromoBroadcastListener
{
	/**
	 * Created with the field, so the listener exists before onCreate registers it.
	 */
	public PromoBroadcastReceiver promoBroadcastReceiver = new PromoBroadcastReceiver(this);

	static boolean _logActive = true;
	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	final int _PERMISSION_SCREENSHOT_ = 10;
	/**
	 * System brightness as a fraction from 0 to 1; stays 0.5 if the setting cannot be read.
	 */
	float defaultBrightness = 0.5f;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		NPAccountForUnity.getInstance(this).onActivityCreated(this, savedInstanceState);

		IntentFilter intentFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
		registerReceiver(promoBroadcastReceiver, intentFilter);

		try
		{
			// The setting is on a 0 to 255 scale; dividing by 255.0f gives a float fraction, e.g.
			// 128 becomes about 0.502, where integer division would give 0.
			int _curBrightNessValue = android.provider.Settings.System.getInt(
					getContentResolver(),
					android.provider.Settings.System.SCREEN_BRIGHTNESS);

			KaiserActivity.this.defaultBrightness = _curBrightNessValue / 255.0f;

		} catch (Settings.SettingNotFoundException e)
		{
			KaiserActivity.this.defaultBrightness = 0.5f;
			e.printStackTrace();
		}
	}

	/**
	 * Left empty so the press never reaches the superclass handler.
	 */
	@Override
	public void onBackPressed()
	{
		// Back button is ignored.
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		NPAccountForUnity.getInstance(this).onNewIntent(intent);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults)
	{
		// Forwarded first and for every request code, so the account helper also sees results for
		// its own requests.
		NPAccountForUnity.getInstance(this).onRequestPermissionsResult(
				this,
				requestCode,
				permissions,
				grantResults);

		PrintLog("퍼미션 결과 왔음");

		switch (requestCode)
		{
		case _PERMISSION_SCREENSHOT_:
		{
			// An empty result array counts as a cancel; only index 0 is checked because one
			// permission is requested.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				PrintLog("실행하세요");

				//실행코드
				UnityPlayer.UnitySendMessage(
						"LNKClient.Platform.PlatformManager/NativeCall",
						"AndroidWritePermission",
						"success");
			}
			else
			{
				PrintLog("취소했네요");
				UnityPlayer.UnitySendMessage(
						"LNKClient.Platform.PlatformManager/NativeCall",
						"AndroidWritePermission",
						"usercancel");
			}
		}
		break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		NPAccountForUnity.getInstance(this).onActivityResult(
				this,
				requestCode,
				resultCode,
				data);
	}

	public void UnityRequestWritePermission()
	{
		PrintLog("UnityRequestWritePermission 호출");

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			PrintLog("if 문 퍼미션 없음 안쪽");

			// When a rationale should be shown, no request is made and only a log line is written.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				PrintLog("설명합니다 호출");
			}
			else
			{
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						_PERMISSION_SCREENSHOT_);

				PrintLog("노설명 호출");
			}

			// Sent in both branches, so after a fresh request Unity first gets fail and later
			// success or usercancel from onRequestPermissionsResult.
			UnityPlayer.UnitySendMessage(
					"LNKClient.Platform.PlatformManager/NativeCall",
					"AndroidWritePermission",
					"fail");
		}
		else
		{
			PrintLog("if 문 퍼미션 있음 안쪽. 유니티 호출");

			UnityPlayer.UnitySendMessage(
					"LNKClient.Platform.PlatformManager/NativeCall",
					"AndroidWritePermission",
					"success");
		}
	}

	/**
	 * Disabling sets -1 so the window follows the system brightness; enabling scales the stored
	 * default and clamps to 0.01..1, e.g. default 0.8 with brightnessPer 0.5 gives 0.4, and
	 * brightnessPer 0 gives 0.01.
	 */
	public void SetBrightnessSleepMode(final boolean enable, final float brightnessPer)
	{
		// Init runs on the calling thread and returns the same Runnable, so the value is computed
		// before posting and the window change happens on the UI thread.
		KaiserActivity.this.runOnUiThread(new Runnable()
		{
			float brightness = 0.1f;

			public Runnable Init(boolean enable, float brightnessPer)
			{
				if (enable == false)
				{
					brightness = -1f;
				}
				else
				{
					brightness = Math.max(0.01f, Math.min(1.0f, (KaiserActivity.this.defaultBrightness * brightnessPer)));
				}
				return this;
			}

			public void run()
			{
				WindowManager.LayoutParams curLayoutParam = getWindow().getAttributes();
				curLayoutParam.screenBrightness = brightness;

				PrintLog("SetBrightnessSleepMode enable: " + curLayoutParam.screenBrightness);

				getWindow().setAttributes(curLayoutParam);
			}
		}.Init(enable, brightnessPer));
	}

	static void PrintLog(String message)
	{
		if (_logActive)
		{
			Log.v("kaiser", message);
		}
	}

	@Override
	protected void onDestroy(){

		super.onDestroy();

		unregisterReceiver(promoBroadcastReceiver);
	}

	/**
	 * Sends success for each broadcast; no data from it is passed on.
	 */
	@Override
	public void receivedBroadcast() {

		// Do something The Broadcast is been receiving!
		UnityPlayer.UnitySendMessage(
				"LNKClient.Platform.PlatformManager/NativeCall","AndroidPromotion","success");

	}
}
