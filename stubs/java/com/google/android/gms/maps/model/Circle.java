/* Stand-in for Play services maps' Circle: a circle the map keeps (radius in metres). */
package com.google.android.gms.maps.model;

public final class Circle {
    private LatLng mCenter;
    private double mRadius;
    private int mFillColor;

    /** Made by GoogleMap.addCircle. */
    public Circle(CircleOptions options) {
        mCenter = options.mCenter;
        mRadius = options.mRadius;
        mFillColor = options.mFillColor;
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public void setCenter(LatLng center) {
        mCenter = center;
    }

    public double getRadius() {
        return mRadius;
    }

    public void setRadius(double radius) {
        mRadius = radius;
    }

    public int getFillColor() {
        return mFillColor;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }
}
