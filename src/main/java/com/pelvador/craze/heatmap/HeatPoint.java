/*
 * A map coordinate with an intensity that HeatBitmapFactory truncates to int and uses as the dot's
 * centre alpha, so 0 to 255 is meaningful.
 */
package com.pelvador.craze.heatmap;

import com.google.android.gms.maps.model.LatLng;

/**
 * Denotes a geo point with color intensity
 */
public class HeatPoint {
	public LatLng geoPoint;
	public double intensity;

	public HeatPoint() {
	}

	public HeatPoint(LatLng geoPoint, double frequency) {
		this.geoPoint = geoPoint;
		this.intensity = frequency;
	}

	public HeatPoint(double latitude, double longitude, double frequency) {
		this(new LatLng(latitude, longitude), frequency);
	}
}
