/*
 * Contract for an object behind a map marker: it holds the Marker and its click callback, receives
 * venue details, and reports an event id and whether its info window reacts to clicks.
 */
package com.pelvador.craze.heatmap.markers;

import android.graphics.Bitmap;

import com.pelvador.craze.entities.Id;
import com.google.android.gms.maps.model.Marker;

public interface IMarker {

	Marker getMarker();

	void setMarker(Marker marker);

	MarkerClickListener getClickListener();

	void setClickListener(MarkerClickListener clickListener);
	
	void setVenueName(String venueName);
	
	void setVenueAddress(String venueAddress);
	
	void setVenueIcon(Bitmap venueIcon);

	boolean isMarkerInfoClickable();

    Id getEventId();
}
