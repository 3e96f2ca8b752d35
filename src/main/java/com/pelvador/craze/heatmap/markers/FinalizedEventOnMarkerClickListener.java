/*
 * Handles marker taps by animating the camera to a point just north of the tapped marker, keeping
 * the current zoom, and then opening the marker's info window.
 */
package com.pelvador.craze.heatmap.markers;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class FinalizedEventOnMarkerClickListener implements
		GoogleMap.OnMarkerClickListener {
	/**
	 * Subtracted from longitude; at 0 the camera keeps the marker's longitude.
	 */
	private static final double MAP_D_RIGHT = 0;
	/**
	 * Added to latitude in degrees: a marker at latitude 40.0 gives a camera target of 40.0061, so
	 * the marker sits below screen centre; as a fixed angle, its on-screen offset grows as the map
	 * zooms in.
	 */
	private static final double MAP_D_DOWN = 0.0061;

	private GoogleMap map;

	public FinalizedEventOnMarkerClickListener(GoogleMap map) {
		this.map = map;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		LatLng position = marker.getPosition();
		float zoom = map.getCameraPosition().zoom;

		LatLng modifiedPos = new LatLng(position.latitude + MAP_D_DOWN,
				position.longitude - MAP_D_RIGHT);

		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
				modifiedPos, zoom);
		map.animateCamera(cameraUpdate);
		marker.showInfoWindow();
		// Returning true consumes the tap, so the map's default camera move and info window are
		// skipped and the explicit calls above are used instead.
		return true;
	}

}
