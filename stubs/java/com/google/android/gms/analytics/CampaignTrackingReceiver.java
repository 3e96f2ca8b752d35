/* Stand-in for Play services analytics' install-referrer receiver: keeps the broadcast's referrer, which later hits carry as "campaign". */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            GoogleAnalytics.getInstance(context).setCampaign(referrer);
        }
    }
}
