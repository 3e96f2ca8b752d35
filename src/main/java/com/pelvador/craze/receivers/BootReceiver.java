package com.pelvador.craze.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelvador.craze.entities.UserWrapper;

/**
 * 
 * Receiver in order to start the weekly digest notification on boot for a logged in user
 *
 */
public class BootReceiver extends BroadcastReceiver {
	
	private static final String TAG = "BootReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "BootReceiver onReceive called");
		// Only the boot-completed broadcast is handled.
		String action = intent.getAction();
		if (action.equals("android.intent.action.BOOT_COMPLETED")) {
			UserWrapper loggedUser = UserWrapper.getCurrentUser(context);
			// The weekly digest is restarted only for a stored user who is logged on to Craze.
			if(loggedUser!=null && loggedUser.isLoggedOnCraze()) {
				GcmBroadcastReceiver.startWeeklyDigestNotification(context);
			}
		}
	}
}
