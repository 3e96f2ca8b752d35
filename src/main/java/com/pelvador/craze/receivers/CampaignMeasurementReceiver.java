/*
 * Hands each broadcast it receives to a newly created Google Analytics CampaignTrackingReceiver
 * with the same context and intent, so that library does all the campaign handling.
 */
package com.pelvador.craze.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class CampaignMeasurementReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		CampaignTrackingReceiver receiver = new CampaignTrackingReceiver();
		receiver.onReceive(context, intent);
	}
}
