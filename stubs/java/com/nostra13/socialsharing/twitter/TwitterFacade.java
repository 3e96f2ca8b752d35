/*
 * Stand-in for the social-sharing library's Twitter access. Twitter's sign-in is not reachable
 * here, so the app is never authorized: authorize does nothing, and publishing a message fails
 * through the post listeners, on the main looper.
 */
package com.nostra13.socialsharing.twitter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TwitterFacade {

    public TwitterFacade(Context context, String consumerKey, String consumerSecret) {
    }

    public boolean isAuthorized() {
        return false;
    }

    public void authorize() {
    }

    public void publishMessage(String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TwitterEvents.onPostPublishingFailed();
            }
        });
    }
}
