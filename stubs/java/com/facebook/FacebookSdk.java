/* Stand-in for the Facebook SDK: remembers the application context, where the current access token is kept. */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context sApplicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        sApplicationContext = context.getApplicationContext();
    }

    static synchronized Context getApplicationContext() {
        return sApplicationContext;
    }
}
