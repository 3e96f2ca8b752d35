package com.pelvador.craze.heatmap.markers;

import android.graphics.Bitmap;

import com.pelvador.craze.entities.EventWrapper;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;

/**
 * An EventWrapper that also holds its Google Maps pin state: the Marker, its click listener, icon,
 * distance and venue details. The fields added here carry no Expose annotation, so Gson's
 * Expose-only serialization of the event leaves them out.
 */
public class EventMapMarker extends EventWrapper implements IMarker {

	private Marker mMarker;
	private MarkerClickListener mClickListener;

	BitmapDescriptor mIcon;

	private double mDistance;

	private String mVenueAddress;
	private Bitmap mVenueIcon;

	/**
	 * Built from an existing event plus the distance and pin descriptor that were worked out for
	 * it.
	 */
	public EventMapMarker(EventWrapper event, double distance, BitmapDescriptor markerDescriptor) {
		super(event);
		mDistance = distance;
		mIcon = markerDescriptor;
	}

	@Override
	public Marker getMarker() {
		return mMarker;
	}

	@Override
	public void setMarker(Marker marker) {
		this.mMarker = marker;
	}

	@Override
	public MarkerClickListener getClickListener() {
		return mClickListener;
	}

	@Override
	public void setClickListener(MarkerClickListener clickListener) {
		this.mClickListener = clickListener;
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.mIcon = icon;
	}

	public double getDistance() {
		return mDistance;
	}

	/**
	 * The venue name is the event's own, so a loaded venue replaces it.
	 */
	@Override
	public void setVenueName(String venueName) {
		this.mVenueName = venueName;
	}

	public String getVenueAddress() {
		return mVenueAddress;
	}

	@Override
	public void setVenueAddress(String venueAddress) {
		this.mVenueAddress = venueAddress;
	}

	public Bitmap getVenueIcon() {
		return mVenueIcon;
	}

	@Override
	public void setVenueIcon(Bitmap icon) {
		this.mVenueIcon = icon;
	}

	/**
	 * An event's info window always opens the event.
	 */
	@Override
	public boolean isMarkerInfoClickable() {
		return true;
	}
}
