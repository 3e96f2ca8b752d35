/*
 * Stand-in for UserVoice's support SDK. Its screens live on UserVoice's servers, which are not
 * reachable here, so opening the feedback forum or the contact form tells the user in a toast
 * which support site it would be.
 */
package com.uservoice.uservoicesdk;

import android.content.Context;
import android.widget.Toast;

public class UserVoice {

    private static Config sConfig;

    private UserVoice() {
    }

    public static synchronized void init(Config config, Context context) {
        sConfig = config;
    }

    public static void launchUserVoice(Context context) {
        show(context, "Feedback forum");
    }

    public static void launchContactUs(Context context) {
        show(context, "Contact support");
    }

    private static void show(Context context, String what) {
        Config config;
        synchronized (UserVoice.class) {
            config = sConfig;
        }
        String text = what + " is not reachable here"
                + (config == null ? "" : " (" + config.getSite()
                + (config.getUserName() == null ? "" : ", for " + config.getUserName()) + ")");
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
