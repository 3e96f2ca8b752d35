/* Stand-in for the social-sharing library's Twitter event hub: keeps the post listeners and tells them how a post went. */
package com.nostra13.socialsharing.twitter;

import com.nostra13.socialsharing.common.PostListener;

import java.util.ArrayList;
import java.util.List;

public final class TwitterEvents {

    private static final List<PostListener> sPostListeners = new ArrayList<PostListener>();

    private TwitterEvents() {
    }

    public static synchronized void addPostListener(PostListener listener) {
        sPostListeners.add(listener);
    }

    static void onPostPublishingFailed() {
        List<PostListener> listeners;
        synchronized (TwitterEvents.class) {
            listeners = new ArrayList<PostListener>(sPostListeners);
        }
        for (PostListener listener : listeners) {
            listener.onPostPublishingFailed();
        }
    }
}
