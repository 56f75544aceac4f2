/*
 * A BroadcastReceiver that forwards each received intent to a MyBroadcastProcessor. It registers
 * itself for one action per call, either with the LocalBroadcastManager or globally through the
 * stored Context. Unregistration must use the matching pair, local with local and global with
 * global, because the two registries are separate.
 */
package com.rendavan.frotcomfree.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class MyBroadcastReceiver extends BroadcastReceiver
	{
	private Context context;
	private MyBroadcastProcessor processor;
	
	public MyBroadcastReceiver(Context context, MyBroadcastProcessor processor)
		{
		this.context = context;
		this.processor = processor;
		}
	
	public Context getContext()
		{
		return this.context;
		}
	
	public void registerBroadcastReceiver(String action)
		{
		// Each call adds another filter for this same receiver, so several actions can be
		// registered.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(this, new IntentFilter(action));
		}
	
	public void unregisterBroadcastReceiver()
		{
    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this);
		}

	public void registerGlobalBroadcastReceiver(String action)
		{
		getContext().registerReceiver(this, new IntentFilter(action));
		}
	
	public void unregisterGlobalBroadcastReceiver()
		{
    getContext().unregisterReceiver(this);
		}
	
	@Override
	public void onReceive(Context context, Intent intent) 
		{
		// The context argument is ignored; the constructor's context is the one used for
		// registration.
		processor.processBroadcast(intent);
		}
	}
