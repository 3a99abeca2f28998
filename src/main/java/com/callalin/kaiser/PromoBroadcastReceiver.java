/*
 * BroadcastReceiver that ignores the context and the intent's contents and calls its listener's
 * receivedBroadcast for every broadcast delivered to it.
 */
package com.callalin.kaiser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each broadcast it is registered for to its listener.
 */
public class PromoBroadcastReceiver extends BroadcastReceiver
{
	public interface PromoBroadcastListener
	{
		void receivedBroadcast();
	}

	private final PromoBroadcastListener listener;

	public PromoBroadcastReceiver(PromoBroadcastListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		listener.receivedBroadcast();
	}
}
