/*
 * Click handler that records an event's id, name, dates, location and description when built. On
 * click, it starts EventFragmentActivity with these as intent extras, plus the parent code under
 * "parent". The activity is held in a static field, so every instance launches from the activity
 * passed to the most recently constructed listener.
 */
package com.pelvador.craze.lists;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.pelvador.craze.entities.Id;
import com.pelvador.craze.event.EventFragmentActivity;
import com.google.android.gms.maps.model.LatLng;

public class ParametrizedOnClickListener implements android.view.View.OnClickListener {
	private static final String TAG = "ParametrizedOnClickListener";
	private static final String PARENT = "parent";
	
	private Id mEventId;
	private String mEventName;
	private String mEventCategoryName;
	private String mEventStartDate;
	private String mEventEndDate;
	private LatLng mEventLocation;
	private int mParent;
    private String mEventDescription;

	private static Activity sActivity;
	
	public ParametrizedOnClickListener(EventListElement eventListElement, Activity activity, int eventListParent) {
		mEventId = eventListElement.getEventId(); 
		mEventName = eventListElement.getName();
		// This constructor does not take a category name from the element, so it always sends an
		// empty string.
		mEventCategoryName = "";
        mEventDescription = eventListElement.getDescription();
		mEventStartDate = eventListElement.getStartDateTime();
		mEventEndDate = eventListElement.getEndDateTime();
		mEventLocation = eventListElement.getLocation();

		mParent = eventListParent;
		sActivity = activity;
	}

	/**
	 * This constructor does not set the description, so its extra is sent as null.
	 */
	public ParametrizedOnClickListener(Id eventId, String eventName, String eventCategoryName,
									   String eventUtcStartDate, String eventUtcEndDate, LatLng eventLocation,
									   Activity activity, int eventListParent) {
		
		mEventId = eventId;
		mEventName = eventName;
		mEventCategoryName = eventCategoryName;
		mEventStartDate = eventUtcStartDate;
		mEventEndDate = eventUtcEndDate;
		mEventLocation = eventLocation;


		
		sActivity = activity;
		mParent = eventListParent;
		
	}
	
	@Override
	public void onClick(View v) {
		Log.d(TAG, "clicked");
		Intent intent = new Intent(sActivity, EventFragmentActivity.class);
		intent.putExtra(PARENT, mParent);
		Id.addIdDataToIntent(mEventId, intent, "event_id2", "event_id", "event_id_provider");
		intent.putExtra("event_name", mEventName);
		intent.putExtra("event_category_name",  mEventCategoryName);
		intent.putExtra("event_start_date", mEventStartDate);
		intent.putExtra("event_end_date", mEventEndDate);
		// The location must be non-null here, because its coordinates are read without a check.
		intent.putExtra("latitude", mEventLocation.latitude);
		intent.putExtra("longitude", mEventLocation.longitude);
        intent.putExtra("event_description", mEventDescription);

		// Request code 5 lets the launching activity recognise this result in onActivityResult.
		int eventActivityResult = 5;
		sActivity.startActivityForResult(intent, eventActivityResult); 
	}

}
