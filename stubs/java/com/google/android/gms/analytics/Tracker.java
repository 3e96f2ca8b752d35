/*
 * Stand-in for Play services analytics' Tracker: keeps every hit it is sent, in order, instead of
 * sending it out. A hit carries the fields of its builder plus the tracker's screen name
 * ("screenName") and any campaign referrer received ("campaign"); getHits() lets a test read them.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics mAnalytics;
    private final int mConfigResId;
    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();
    private String mScreenName;
    private boolean mAdvertisingIdCollection;

    Tracker(GoogleAnalytics analytics, int configResId) {
        mAnalytics = analytics;
        mConfigResId = configResId;
    }

    public synchronized void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public synchronized void enableAdvertisingIdCollection(boolean enabled) {
        mAdvertisingIdCollection = enabled;
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> kept = new HashMap<String, String>(hit);
        if (mScreenName != null) {
            kept.put("screenName", mScreenName);
        }
        String campaign = mAnalytics.getCampaign();
        if (campaign != null) {
            kept.put("campaign", campaign);
        }
        mHits.add(kept);
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(mHits);
    }
}
