/*
 * Sends intents through the app's LocalBroadcastManager, so only receivers registered with it in
 * this process get them. The overload that takes an action wraps it in a bare Intent.
 */
package com.rendavan.frotcomfree.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class MyBroadcastHelper 
	{
	public static void sendLocalBroadcastIntent(Context context, String action)
		{
		sendLocalBroadcastIntent(context, new Intent(action));
		}
	
	public static void sendLocalBroadcastIntent(Context context, Intent intent)
		{
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}
