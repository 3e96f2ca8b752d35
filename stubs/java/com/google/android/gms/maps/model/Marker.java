/* Stand-in for Play services maps' Marker: a pin the map keeps; its info window is shown by the GoogleMap that made it. */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap mMap;
    private final String mId;
    private LatLng mPosition;
    /**
     * The title is fixed here, since this stub has no setTitle, while the library's Marker can
     * change its title after it has been added.
     */
    private final String mTitle;
    private String mSnippet;
    private BitmapDescriptor mIcon;

    /** Made by GoogleMap.addMarker. */
    public Marker(GoogleMap map, String id, MarkerOptions options) {
        mMap = map;
        mId = id;
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
        mIcon = options.getIcon();
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public void showInfoWindow() {
        mMap.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        if (mMap.getInfoWindowMarker() == this) {
            mMap.hideInfoWindow();
        }
    }

    public void remove() {
        mMap.removeMarker(this);
    }
}
