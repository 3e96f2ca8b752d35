/* Stand-in for Leanplum's push receiver: a Leanplum push (one carrying "lp_message") becomes a notification through LeanplumPushService; other messages are not Leanplum's and are ignored. */
package com.leanplum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey(LeanplumPushService.KEY_MESSAGE)) {
            LeanplumPushService.showNotification(context, extras);
        }
    }
}
