/*
 * Callback to which MyBroadcastReceiver passes each intent it receives.
 */
package com.rendavan.frotcomfree.util;

import android.content.Intent;

public interface MyBroadcastProcessor
	{
	public void processBroadcast(Intent intent);
	}
