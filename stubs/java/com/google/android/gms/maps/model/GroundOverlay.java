/* Stand-in for Play services maps' GroundOverlay: an image the map keeps until it is removed. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
    private final List<GroundOverlay> mOwner;
    private final BitmapDescriptor mImage;
    private final LatLng mPosition;
    private final float mWidth;

    /** Made by GoogleMap.addGroundOverlay; owner is the map's list of overlays. */
    public GroundOverlay(List<GroundOverlay> owner, GroundOverlayOptions options) {
        mOwner = owner;
        mImage = options.mImage;
        mPosition = options.mPosition;
        mWidth = options.mWidth;
    }

    public BitmapDescriptor getImage() {
        return mImage;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public float getWidth() {
        return mWidth;
    }

    public void remove() {
        mOwner.remove(this);
    }
}
