/*
 * Minimum a place exposes: its full address text, an identifier and LatLng coordinates.
 */
package com.pelvador.craze.entities;

import com.google.android.gms.maps.model.LatLng;

public interface IPlace {

    public String getFullAddress();

    public String getId();

    public LatLng getLocation();
}
