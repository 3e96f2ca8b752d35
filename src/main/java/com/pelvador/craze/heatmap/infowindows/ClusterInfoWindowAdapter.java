/*
 * Fills the inner contents of Google Maps info windows for cluster markers. The map calls
 * getInfoContents, and renderEventMarker looks up the ClusterMapMarker by marker id in the shared
 * marker map. It writes the top people types, the event count, the distance and the venue details
 * into one view that is inflated once and reused for every marker. When the venue name, address or
 * icon is missing and no refresh is under way, it asks FourSquareClient for the venue and hands
 * over a callback holding the views, the marker and this adapter.
 */
package com.pelvador.craze.heatmap.infowindows;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvador.craze.R;
import com.pelvador.craze.heatmap.markers.ClusterMapMarker;
import com.pelvador.craze.heatmap.markers.IMarker;
import com.pelvador.craze.httpclients.FourSquareClient;
import com.pelvador.craze.httpclients.VenueInfoWindowCallback;
import com.pelvador.craze.utilities.GeoUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;

public class ClusterInfoWindowAdapter implements GoogleMap.InfoWindowAdapter, ICustomInfoWindowAdapter {
	/**
	 * Keyed by Marker id; entries looked up here must be ClusterMapMarker, or the cast in
	 * renderEventMarker throws ClassCastException.
	 */
	private HashMap<String, IMarker> mMarkerToCustomMarker;
	
	/**
	 * Inflated once without a parent, so each render overwrites the fields of the same view.
	 */
	private final View mContents;
	private Context mContext;
	
	private String mDoersTypeString;
	private String mEventCountPlural;
	private String mEventCountSingle;
	
	/**
	 * While true, renders skip the venue request; it is read and set through
	 * ICustomInfoWindowAdapter.
	 */
	private boolean mIsRefreshing = false;
	
	public ClusterInfoWindowAdapter (Context ctx, HashMap<String, IMarker> markerToCustomMarker) {
		mContext = ctx;
		mMarkerToCustomMarker = markerToCustomMarker;
		
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		mContents = (View)inflater.inflate (R.layout.cluster_info_contents, null);
		
		mEventCountSingle = mContext.getString (R.string.events_count_single);
    	mEventCountPlural = mContext.getString (R.string.events_count_plural);
		// Count first, then label, so the pair (3, "runners") yields "3 runners".
		mDoersTypeString = "%1$d %2$s";
	}

	@Override
	public View getInfoContents (Marker marker) {
		renderEventMarker (marker, mContents);
		return mContents;
	}

	@Override
	public View getInfoWindow (Marker marker) {
		// Null lets Maps draw its default frame and ask getInfoContents for the inner view.
		return null;
	}

	private void addTopTypesOfPeople (View view, ArrayList<Pair<Integer, String>> topTypesOfPeople) {
		int color = mContext.getResources().getColor (R.color.black);
		LinearLayout topPeopleContainer = (LinearLayout)view.findViewById (R.id.topPeopleContainer);
		// Cleared first because the container is reused across markers; a null or empty list
		// leaves it empty.
		topPeopleContainer.removeAllViews();
		if (topTypesOfPeople != null && topTypesOfPeople.size () > 0) {
			for (int i = 0; i < topTypesOfPeople.size (); ++i) {
				TextView textView = new TextView (mContext);
				Pair<Integer, String> pair = topTypesOfPeople.get (i);
				String newEntry = String.format (mDoersTypeString, pair.first, pair.second);
				textView.setTextColor (color);
				textView.setText (newEntry);
				topPeopleContainer.addView (textView);
			}
		}
	}
	
	private void showEventsCountIfNecessary (View view, int eventsCount) {
		if (eventsCount > 0) {
			View eventsCountWrapper = view.findViewById (R.id.events_count_wrapper);
			eventsCountWrapper.setVisibility (View.VISIBLE);
			
			TextView eventCountUi = (TextView)view.findViewById (R.id.event_count);
			String eventCountText;
			// Only positive counts reach here; 1 uses the singular string, while 2 or more use the
			// plural format.
			if (eventsCount != 1)
				eventCountText = String.format (mEventCountPlural, eventsCount);
			else
				eventCountText = String.format (mEventCountSingle, eventsCount);

			eventCountUi.setText (eventCountText);
		} else {
			// Hidden so that a previous marker's count does not remain in the reused view.
			view.findViewById (R.id.events_count_wrapper).setVisibility (View.GONE);
		}
	}

	// custom information window	
	private void renderEventMarker (Marker marker, View view) {
		ClusterMapMarker customMarker = (ClusterMapMarker)
				mMarkerToCustomMarker.get (marker.getId());
		if (customMarker != null) {
			addTopTypesOfPeople (view, customMarker.getTypesOfPeople(mContext));
			showEventsCountIfNecessary (view, customMarker.getEventsCount());
			
			double distance = customMarker.getDistance ();
			String stringDistance = GeoUtils.formatDistance (distance, mContext);
			TextView distanceUi = (TextView) view.findViewById (R.id.distance);
			distanceUi.setText ("Distance: " + stringDistance);

	        TextView venueName = (TextView)view.findViewById (R.id.venue_name);
			ImageView venueIcon = (ImageView)view.findViewById (R.id.venue_icon);
			// Layouts without these views skip the venue display entirely.
			if (venueName != null && venueIcon != null) {
		        if (customMarker.getVenueAddress () != null &&
		                customMarker.getVenueName () != null &&
		                customMarker.getVenueIcon() != null) {
		            venueName.setText (customMarker.getVenueName ());
		            venueIcon.setImageBitmap (customMarker.getVenueIcon());
		        } else {
		        	// While refreshing, no new venue request is started.
		        	if (!mIsRefreshing) {
		        		VenueInfoWindowCallback callback = new VenueInfoWindowCallback (venueName, null, venueIcon, customMarker, this);
		        		FourSquareClient.getVenue (customMarker.getVenueId(), callback);
		        	}
		        }
			}
		}
	}

	@Override
	public boolean isRefreshing() {
		return mIsRefreshing;
	}

	@Override
	public void setIsRefreshing(boolean isRefreshing) {
		mIsRefreshing = isRefreshing;
	}
}
