/*
 * Stand-in for the Facebook SDK's callback manager. Log-ins here need no dialog activity, so
 * LoginManager hands its result straight to the callback registered with this manager; activity
 * results are not Facebook's and are left alone.
 */
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    private CallbackManager() {
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
