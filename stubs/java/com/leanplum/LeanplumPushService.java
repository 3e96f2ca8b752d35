/*
 * Stand-in for Leanplum's push service: keeps the sender id and the app's notification
 * customizer, and turns a Leanplum push (one carrying "lp_message") that reaches
 * com.leanplum.GcmBroadcastReceiver into a notification shaped by that customizer.
 */
package com.leanplum;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class LeanplumPushService {

    static final String KEY_MESSAGE = "lp_message";

    private static String sGcmSenderId;
    private static LeanplumPushNotificationCustomizer sCustomizer;
    private static int sNextNotificationId = 1;

    private LeanplumPushService() {
    }

    public static synchronized void setGcmSenderId(String senderId) {
        // The sender id is only stored, and nothing here registers for push with it, unlike the
        // library, which uses it to obtain a push registration.
        sGcmSenderId = senderId;
    }

    public static synchronized void setCustomizer(LeanplumPushNotificationCustomizer customizer) {
        sCustomizer = customizer;
    }

    static void showNotification(Context context, Bundle payload) {
        LeanplumPushNotificationCustomizer customizer;
        int id;
        synchronized (LeanplumPushService.class) {
            customizer = sCustomizer;
            id = sNextNotificationId++;
        }
        String message = payload.getString(KEY_MESSAGE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(message)
                .setAutoCancel(true);
        if (customizer != null) {
            customizer.customize(builder, payload);
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify("leanplum", id, builder.build());
    }
}
