/*
 * Registers the device for Google Cloud Messaging and keeps the registration ID in line with both
 * the backend and local storage. checkPlayServices is meant to be called before registering,
 * because it can show a recovery dialog or finish the activity. registerInBackground gets an ID on
 * a pool thread and sends it to the backend through OData requests wrapped in exponential backoff.
 * It stores the ID locally only after the backend returns a 2xx status. The ID is stored together
 * with the app version code, so getRegistrationId returns an empty string after an upgrade, which
 * signals that a fresh registration is needed.
 */
package com.pelvador.craze.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.pelvador.craze.MainFragmentActivity;
import com.pelvador.craze.entities.Id;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.UserDevice;
import com.pelvador.craze.httpclients.ExponentialBackoffHandler;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicInteger;

public class GcmUtils {

	/**
	 * Sender ID passed to GoogleCloudMessaging.register in registerInBackground.
	 */
	public static String SENDER_ID = "YOUR_GCM_SENDER_ID"; // GCM Project number
	/**
	 * Request code handed to the Play services error dialog so that the activity can recognise the
	 * resolution result.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	public final static String PROPERTY_REG_ID = "registration_id";
	/**
	 * Key for the version code saved with the ID; getRegistrationId compares it against the
	 * running version.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	
	private final static int  MAX_ATTEMPTS = 5;
	private final static int BACKOFF_MILLI_SECONDS = 2000;
	
	
    static final String TAG = "GCM Utils";

    /**
     * Created lazily on first registration and then reused by every later call, since it is
     * static.
     */
    private static GoogleCloudMessaging sGcm;
    /**
     * Written on the AsyncTask thread and read by the backoff handler callbacks in the same task,
     * so those callbacks always send the ID from the current register call.
     */
    private static String sRegId;

	
	/**
	 * Checks that Google Play services are available. Shows an error dialog if the
	 * problem can be resolved by the user, otherwise finishes the activity.
	 */
	public static boolean checkPlayServices(Activity activity) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            Log.i(TAG, "This device is not supported.");
	            activity.finish();
	        }
	        // Returns false both when a dialog is shown and when the activity is finished, so
	        // callers should not register in either case.
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Saves the ID under the current versionCode so that a later upgrade invalidates it; commit
	 * writes synchronously, so the ID is on disk before this returns.
	 */
	public static void storeRegistrationId(Context context, String regId) {
	    final SharedPreferences prefs = getGcmPreferences(context);
	    int appVersion = getAppVersion(context);
	    Log.i(TAG, "Saving regId on app version " + appVersion);
	    SharedPreferences.Editor editor = prefs.edit();
	    if (prefs.contains(PROPERTY_REG_ID)){
	    	editor.remove(PROPERTY_REG_ID);
	    }
	    editor.putString(PROPERTY_REG_ID, regId);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    editor.commit();

	}
	
	/**
	 * Removes only the ID; the saved version stays behind, which is harmless because
	 * getRegistrationId returns early when the ID is empty.
	 */
	public static void wipeRegistrationId(Context context) {
	    final SharedPreferences prefs = getGcmPreferences(context);
	    SharedPreferences.Editor editor = prefs.edit();
	    if (prefs.contains(PROPERTY_REG_ID)){
	    	editor.remove(PROPERTY_REG_ID);
	    }
	    editor.commit();

	}
	
	public static String getRegistrationId(Context context) {
	    final SharedPreferences prefs = getGcmPreferences(context);
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    // Check if app was updated; if it was, it must clear the registration ID
	    // since the existing regID is not guaranteed to work with the new
	    // app version.
	    if (registrationId.isEmpty()) {
	        Log.i(TAG, "Registration not found.");
	        return "";
	    } 
	    // Integer.MIN_VALUE is the default, so an ID stored without a version is treated as stale
	    // instead of being matched by accident.
	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    int currentVersion = getAppVersion(context);
	    // For example, an ID saved under versionCode 7 read by versionCode 8 yields "", and the
	    // caller is expected to register again.
	    if (registeredVersion != currentVersion) {
	        Log.i(TAG, "App version changed.");
	        return "";
	    }
	    
	    return registrationId;
	}
	
	/**
	 * Network work runs on THREAD_POOL_EXECUTOR, so register and the blocking backend calls stay
	 * off the UI thread and can overlap with other AsyncTasks.
	 */
	public static void registerInBackground(final Context context, final Id userId) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = null;
                try {
                    if (sGcm == null) {
                        sGcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // Blocking call that throws IOException on failure; the catch below then skips
                    // the backend update and the local save.
                    sRegId = sGcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + sRegId;

                    // You should send the registration ID to your server over HTTP,
                    // so it can use GCM/HTTP or CCS to send messages to your app.
                    // The request to your server should be authenticated if your app
                    // is using accounts.
                    if (userId == null){
                    	// With no user the ID is obtained but neither sent to the backend nor
                    	// saved, so getRegistrationId still reports the old state.
                    	return null;
                    }
                    
                    // Each callback records the HTTP status it got in the shared AtomicInteger,
                    // and the backoff helper's result is treated as that status.
                    int statusCode = Utils.performExponentialBackoff(new ExponentialBackoffHandler(){
                    	@Override
						protected String sendRequestToServer(AtomicInteger statusCode) {
                    		int code = sendRegistrationIdToBackend(context, userId, sRegId);
                    		statusCode.set(code);
                    		return null;
						}
                    	@Override
						protected String sendUpdateRequestToServer(AtomicInteger statusCode) {
                    		int code = updateRegistrationIdInBackend(context, userId, sRegId);
                    		statusCode.set(code);
                    		return null;
						}
                    });
					// Any non-2xx result, for example 409 left unresolved or 500, leaves local
					// preferences unchanged.
					if ((statusCode < 200) || (statusCode >= 300)){
						return null;
					}
					// Stored only after the backend accepted the ID, so local and server state
					// agree.
					storeRegistrationId(context, sRegId);
                    
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    // If there is an error, don't just keep trying to register.
                    // Require the user to click a button again, or perform
                    // exponential back-off.
                }
                return msg;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
	/**
	 * Get app version.
	 */
	private static int getAppVersion(Context context) {
	    // versionCode is what ties a stored ID to a build; a lookup failure for the app's own
	    // package is turned into an unchecked exception.
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	/**
	 * File name is MainFragmentActivity's simple class name in private mode, so any code reading
	 * that file sees these keys.
	 */
	private static SharedPreferences getGcmPreferences(Context context) {
	    // The registration ID is persisted in shared preferences.
	    return context.getSharedPreferences(MainFragmentActivity.class.getSimpleName(),
	            Context.MODE_PRIVATE);
	}
	
	/**
	 * Sending registration to server
	 * */
	private static int sendRegistrationIdToBackend(Context context, Id idUser, String registrationId){
		// Tries to add the device first; if the server answers 409 Conflict, it patches the
		// existing record with the same object instead.
		UserDevice device = new UserDevice(idUser, registrationId); 
		AtomicInteger returnedStatusCode = new AtomicInteger();
		ODataClient.addGcmRegistrationId(context, device).executeSynchronous(returnedStatusCode);
		if (returnedStatusCode.intValue() == HttpURLConnection.HTTP_CONFLICT){
			ODataClient.patchGcmRegistrationId(context, device).executeSynchronous(returnedStatusCode);
		}
		// Returns the status of the last request made, for example 204 from the patch after a 409
		// from the add.
		return returnedStatusCode.get();
	}
	
	private static int updateRegistrationIdInBackend(Context context, Id idUser, String registrationId){
		UserDevice device = new UserDevice(idUser, registrationId); 
		AtomicInteger returnedStatusCode = new AtomicInteger();
		// Sends the update through the batch client and reports only the status code it returns.
		ODataClient.BatchClient.updateGcmRegistrationId(context, device).executeSynchronous(returnedStatusCode);
		return returnedStatusCode.get();
	}
}
