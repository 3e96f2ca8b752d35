/* Stand-in for Play services maps' GroundOverlayOptions: an image laid on the map, centred on a point, so many metres wide. */
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    BitmapDescriptor mImage;
    LatLng mPosition;
    float mWidth;

    public GroundOverlayOptions image(BitmapDescriptor image) {
        mImage = image;
        return this;
    }

    public GroundOverlayOptions position(LatLng location, float width) {
        mPosition = location;
        mWidth = width;
        return this;
    }
}
