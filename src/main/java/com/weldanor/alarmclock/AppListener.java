/*
 * Receives broadcasts and only prints each delivered intent to standard error, taking no other
 * action.
 */
package com.weldanor.alarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppListener extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		System.err.println("WOOHAAAA " +intent);
	}

}
