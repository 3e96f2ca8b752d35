/*
 * Wraps an event for list display, adding the distance from a reference point, a back-reference to
 * the adapter showing it, and a row click listener. EventListAdapter sets the back-reference when
 * elements are passed in or added. The static getEventElements overloads turn plain events into
 * elements whose distances are computed by GeoUtils.
 */
package com.pelvador.craze.lists;

import android.location.Location;
import android.view.View;
import android.widget.ArrayAdapter;

import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.Id;
import com.pelvador.craze.utilities.GeoUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class EventListElement extends EventWrapper implements IBaseListElement {
	
    /**
     * Exposed to Gson under the key "Distance".
     */
    @Expose
    @SerializedName("Distance")
    private double mDistance;
    
    /**
     * Set by EventListAdapter's constructor and its add method.
     */
    private ArrayAdapter<EventListElement> mAdapter;
    
    private ParametrizedOnClickListener mListener;
	
	public EventListElement() {
		super();
	}
     
	/**
	 * Copies through EventWrapper's field constructor, passing only the creator's user id, then
	 * copies the distance.
	 */
	public EventListElement(EventListElement listElement) {
		super(listElement.getEventId(), listElement.getCreator().getUserId(), listElement.getVenueId(), 
				listElement.getVenueName(), listElement.getName(),
				listElement.getCategoryId(), listElement.getDescription(), listElement.getStartDate(), 
				listElement.getEndDate(), listElement.getLocation(), listElement.getPictureUrl(), listElement.getTilePictureUrl(), listElement.getAttendeesCount());
		
		mDistance = listElement.getDistance();
	}
	
	public EventListElement(EventWrapper event, double distance) {
		super(event);
		
		mDistance = distance;
	}
     
	public EventListElement(Id eventId, Id creatorId, Id venueId, String venueName, String eventName,
							int categoryId, String eventDescription, String eventUtcStartDate,
							String eventUtcEndDate, double distance, LatLng location) {
		
		super(eventId, creatorId, venueId, eventName, venueName, categoryId, eventDescription, eventUtcStartDate, eventUtcEndDate, location);
		
		mDistance = distance;
	}
     
    public ArrayAdapter<EventListElement> getAdapter() {
		return mAdapter;
	}

	public void setAdapter(ArrayAdapter<EventListElement> adapter) {
		mAdapter = adapter;
	}

	@Override
	public View.OnClickListener getOnClickListener() {
		return mListener;
	}
	
	public void setOnClickListener(ParametrizedOnClickListener listener) {
		mListener = listener;
	}
	 
	public double getDistance() {
		return mDistance;
	}

	public void setDistance(double distance) {
		this.mDistance = distance;
	}
	

	/**
	 * The result keeps the input's order and size, and an empty input gives an empty list. With a
	 * null location every distance stays 0; otherwise each event's location must be non-null.
	 */
	public static ArrayList<EventListElement> getEventElements(ArrayList<EventWrapper> events, LatLng location) {
		
		ArrayList<EventListElement> eventElements = new ArrayList<EventListElement>();

		
		for (EventWrapper element : events) {
			
			double distance = 0;
			
			if (location!= null) {
					distance = GeoUtils.distanceBetween(location.latitude, 
							location.longitude, element.getLocation().latitude, element.getLocation().longitude);
	
			}
			
			EventListElement newEventListElement = new EventListElement(element, distance);
			eventElements.add(newEventListElement);

	     }
		
		return eventElements;
		
	}
	
	public static ArrayList<EventListElement> getEventElements(ArrayList<EventWrapper> events, Location userLocation) {	
		
		// A null user location becomes (0, 0), which is non-null, so distances are then measured
		// from that point instead of staying 0.
		LatLng location = new LatLng(0, 0);

		if (userLocation != null) {
			location = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
		}
		
		ArrayList<EventListElement> eventElements = EventListElement.getEventElements(events, location);
		
		return eventElements;
		
	}
}
