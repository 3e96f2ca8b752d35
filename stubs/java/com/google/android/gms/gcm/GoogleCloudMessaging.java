/*
 * Stand-in for Play services' GoogleCloudMessaging: registering hands back a registration id made
 * from the sender ids and the app's package; upstream messages are dropped, as there is no
 * messaging server here.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender id given");
        }
        String key = mContext.getPackageName() + ":" + TextUtils.join(",", senderIds);
        return "reg-" + UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8")));
    }

    public void send(String to, String msgId, Bundle data) throws IOException {
    }
}
