/*
 * Stand-in for Play services analytics' GoogleAnalytics: one per application; makes trackers,
 * which keep their hits (see Tracker), and keeps the campaign referrer the install broadcast gave.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private final Context mContext;
    private String mCampaign;

    private GoogleAnalytics(Context context) {
        mContext = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != application) {
            sInstance = new GoogleAnalytics(application);
        }
        return sInstance;
    }

    /** A new tracker set up by the given XML resource. */
    public Tracker newTracker(int configResId) {
        return new Tracker(this, configResId);
    }

    /** Automatic activity tracking is not set up, so starts and stops send no hit. */
    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }

    synchronized void setCampaign(String referrer) {
        mCampaign = referrer;
    }

    synchronized String getCampaign() {
        return mCampaign;
    }
}
