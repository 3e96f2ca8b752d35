/*
 * Keeps a GCM registration id in private shared preferences and starts a background registration
 * whenever the activity is created, storing the returned id. sendMessage sends an upstream GCM
 * message with a numbered id. Registration and sending each run their network call in an
 * AsyncTask, and their status text is appended to mSendButton on the UI thread. The home action
 * finishes the activity.
 */
package com.pelvador.craze;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.pelvador.craze.utilities.CustomLeanplumActivity;
import com.facebook.login.widget.ProfilePictureView;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class ProfileFragmentActivity extends CustomLeanplumActivity {

	/**
	 * Shared-preferences key under which the registration id is stored.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String EXTRA_MESSAGE = "message";
	String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	private ActionBar mActionBar;
	private ProfilePictureView mProfilePictureView;
	private SharedPreferences mPrefs;
	private GoogleCloudMessaging mGcm;
	private String mRegId;
	private Button mSendButton;
	/**
	 * Counter for upstream message ids, starting at 0, so the first sent id is "1".
	 */
	private AtomicInteger mMsgId = new AtomicInteger();
	private Context mContext;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_activity);
		mContext = getBaseContext();
		mProfilePictureView = null;
		mProfilePictureView.setCropped(true);

		mActionBar = getSupportActionBar();
		// The preferences file is named after this class's simple name and is private to the app.
		mPrefs = getSharedPreferences(
				ProfileFragmentActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		mRegId = mPrefs.getString(PROPERTY_REG_ID, null);
		mSendButton = null;
		mGcm = GoogleCloudMessaging.getInstance(this);
		if (mRegId == null) {
		    registerBackground();
		}else {
            registerBackground();
        }
		
		
		

		//Animations
        View button = null;
        Animation the_animation=AnimationUtils.loadAnimation(mContext, R.anim.fadein);
        // Each animation loads from its own resource, repeats without end, and restarts from its
        // first frame on every cycle.
        the_animation.setRepeatCount(Animation.INFINITE); 
        the_animation.setRepeatMode(Animation.RESTART);
        button.setAnimation(the_animation);

        View search_icon = null;
        the_animation=AnimationUtils.loadAnimation(mContext, R.anim.fadeout);
        the_animation.setRepeatCount(Animation.INFINITE); 
        the_animation.setRepeatMode(Animation.RESTART);
        search_icon.setAnimation(the_animation);

        View button2 = null;
        the_animation=AnimationUtils.loadAnimation(mContext, R.anim.push_left_in);
        the_animation.setRepeatCount(Animation.INFINITE); 
        the_animation.setRepeatMode(Animation.RESTART);
        button2.setAnimation(the_animation);
        
        View search_icon2 = null;
        the_animation=AnimationUtils.loadAnimation(mContext, R.anim.push_left_out);
        the_animation.setRepeatCount(Animation.INFINITE); 
        the_animation.setRepeatMode(Animation.RESTART);
        search_icon2.setAnimation(the_animation);

        View button3 = null;
        the_animation=AnimationUtils.loadAnimation(mContext, R.anim.push_right_in);
        the_animation.setRepeatCount(Animation.INFINITE); 
        the_animation.setRepeatMode(Animation.RESTART);
        button3.setAnimation(the_animation);
        
        View search_icon3 = null;
        the_animation=AnimationUtils.loadAnimation(mContext, R.anim.push_right_out);
        the_animation.setRepeatCount(Animation.INFINITE); 
        the_animation.setRepeatMode(Animation.RESTART);
        search_icon3.setAnimation(the_animation);
        
        View search_icon4 = null;
        the_animation=AnimationUtils.loadAnimation(mContext, R.anim.rotation);
        the_animation.setRepeatCount(Animation.INFINITE); 
        the_animation.setRepeatMode(Animation.RESTART);
        search_icon4.setAnimation(the_animation);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();

	}
	
	private void registerBackground() {
		new AsyncTask<Void, String, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					// Blocking network call, so it stays in doInBackground. An IOException becomes
					// the status text, and nothing is stored in that case.
					mRegId = mGcm.register(GCM_SENDER_ID);
					msg = "Device registered, registration id=" + mRegId;

					// Persist the registration ID.
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putString(PROPERTY_REG_ID, mRegId);
					// commit writes synchronously, which is fine here because this runs on the
					// background thread.
					editor.commit();
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				// onPostExecute runs on the UI thread, so touching the view is allowed here.
				mSendButton.append(msg + " ");
			}
		}.execute(null, null, null);
	}

	public void sendMessage(View view) {
		new AsyncTask<Void, String, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					Bundle data = new Bundle();
					data.putString("hello", "world");
					// incrementAndGet gives every message of this activity instance a distinct id:
					// "1", then "2", and so on.
					String id = Integer.toString(mMsgId.incrementAndGet());
					// Upstream messages go to the sender id followed by "@gcm.googleapis.com", and
					// carry a one-entry data bundle.
					mGcm.send(GCM_SENDER_ID + "@gcm.googleapis.com", id, data);
					msg = "Sending message";
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				mSendButton.append(msg + " ");
			}
		}.execute(null, null, null);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The up arrow is enabled again each time the menu is prepared.
		mActionBar.setDisplayHomeAsUpEnabled(true);

		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        // Home closes the screen and is reported as handled; any other item goes to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
    	    finish();
        	processed = true;
        } else {
        	processed = super.onOptionsItemSelected(item);
        }

    	return processed;
    }

}
