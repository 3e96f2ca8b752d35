/*
 * Wraps a Cluster with what the map layer needs to draw it as a marker: the Google Maps Marker, a
 * click callback, a BitmapDescriptor icon, a distance, and a venue name, address and icon set
 * through IMarker. Every field is read and written through plain getters and setters with no
 * checks. The constructor sets only the distance and icon, so the Marker, listener and venue
 * details stay null until their setters are called. Because the class is concrete, IMarker's
 * getEventId is met by the inherited Cluster.
 */
package com.pelvador.craze.heatmap.markers;

import android.graphics.Bitmap;

import com.pelvador.craze.entities.Cluster;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;

public class ClusterMapMarker extends Cluster implements IMarker {

	/**
	 * Null until setMarker is called.
	 */
	private Marker mMarker;
	private MarkerClickListener mClickListener;

	/**
	 * Package-private, unlike the other fields, so classes in this package can read or replace the
	 * icon directly as well as through getIcon and setIcon.
	 */
	BitmapDescriptor mIcon;

	private double mDistance;

	private String mVenueName;
	private String mVenueAddress;
	private Bitmap mVenueIcon;

	/**
	 * Starts true, so isMarkerInfoClickable reports clickable until setMarkerInfoClickable(false)
	 * is called.
	 */
	private boolean markerInfoClickable = true;

	
	/**
	 * Distance and icon are stored as given, with no range or null checks.
	 */
	public ClusterMapMarker(Cluster cluster, double distance, BitmapDescriptor markerDescriptor) {
		super(cluster);
		mDistance = distance;
		mIcon = markerDescriptor;
	}
	
	/* (non-Javadoc)
	 * @see com.pelvador.craze.heatmap.markers.IMarker#getMarker()
	 */
	@Override
	public Marker getMarker() {
		return mMarker;
	}

	/* (non-Javadoc)
	 * @see com.pelvador.craze.heatmap.markers.IMarker#setMarker(com.google.android.gms.maps.model.Marker)
	 */
	@Override
	public void setMarker(Marker marker) {
		this.mMarker = marker;
	}

	/* (non-Javadoc)
	 * @see com.pelvador.craze.heatmap.markers.IMarker#getClickListener()
	 */
	@Override
	public MarkerClickListener getClickListener() {
		return mClickListener;
	}

	/* (non-Javadoc)
	 * @see com.pelvador.craze.heatmap.markers.IMarker#setClickListener(com.pelvador.craze.heatmap.markers.MarkerClickListener)
	 */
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

	public void setDistance(double distance) {
		this.mDistance = distance;
	}

	public String getVenueName() {
		return mVenueName;
	}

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

	@Override
	public boolean isMarkerInfoClickable() {
		return markerInfoClickable;
	}

	public void setMarkerInfoClickable(boolean markerInfoClickable) {
		this.markerInfoClickable = markerInfoClickable;
	}
}
