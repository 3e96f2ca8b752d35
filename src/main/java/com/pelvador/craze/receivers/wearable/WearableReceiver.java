/*
 * Handles the ACTION_FOLLOW_USER broadcast by asking the server to make the current user follow
 * the user named in the intent extras; other actions are ignored. On success it records the follow
 * and a notification subscription in both Leanplum and Google Analytics, and on failure it shows a
 * short error toast. The tracker is stored in a field on each receive so that the asynchronous
 * callback can use it.
 */
package com.pelvador.craze.receivers.wearable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.pelvador.craze.CrazeApplication;
import com.pelvador.craze.R;
import com.pelvador.craze.entities.Id;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.google.android.gms.analytics.Tracker;

public class WearableReceiver extends BroadcastReceiver {
    
	public static final String ACTION_FOLLOW_USER = "com.pelvador.craze.receivers.wearable.FOLLOW_USER";
    
    /**
     * Fetched on every onReceive and read later by the response handler, under the same screen
     * name.
     */
    private Tracker mTracker;
	private String mTrackerScreenName = "WearableScreen";
    
    @Override
    public void onReceive( final Context context, final Intent intent ) {
    	Log.d("Wearable reciever", "onReceive called");

    	// Get Google Analytics tracker
    	mTracker = CrazeApplication.getTracker(context);
    	
    	final UserWrapper loggedUser = UserWrapper.getCurrentUser(context);
    	
    	if( ACTION_FOLLOW_USER.equals( intent.getAction() ) ) {
    		// The sender must put the followed user's id under these three extra keys.
    		Id followedUserId = Id.getIdFromIntent(intent, "Id2", "user_id_from_provider", "user_provider");

			ODataClient.followUser(context, loggedUser.getUserId(), followedUserId, false).execute(new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, String content) {
					super.onSuccess(statusCode, content);
					// Each success logs four analytics events: a follow and a notification
					// subscription, each sent to both Leanplum and Google Analytics.
					LeanplumUtils.trackEvent("Follow user", 1, mTrackerScreenName, 1);
					AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Change friendship", "Follow",-1);
					LeanplumUtils.trackEvent("Subscribe notifications", 1, mTrackerScreenName, 1);
					AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Notifications", "Subscribe",-1);
				}
				
				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
		    		// The receiver's context is captured here, so the toast is shown with it after
		    		// the request fails.
		    		Toast.makeText(context, R.string.error_something_went_wrong, Toast.LENGTH_SHORT).show();	
				}
			});
    	} 
    }
}
