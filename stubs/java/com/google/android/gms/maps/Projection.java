/*
 * Stand-in for Play services maps' Projection: plain Web-Mercator maths between coordinates and
 * pixels of the map view, for the camera and view size at the time it was taken. A world is
 * 256 dp wide at zoom 0 and doubles with each zoom level; the camera target is the view's centre.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double mWorldSize;
    private final double mCenterX;
    private final double mCenterY;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height, float density) {
        mWorldSize = 256d * density * Math.pow(2d, camera.zoom);
        mCenterX = worldX(camera.target);
        mCenterY = worldY(camera.target);
        mWidth = width;
        mHeight = height;
    }

    private double worldX(LatLng point) {
        return (point.longitude + 180d) / 360d * mWorldSize;
    }

    private double worldY(LatLng point) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        sin = Math.max(-0.9999d, Math.min(0.9999d, sin));
        return (0.5d - Math.log((1d + sin) / (1d - sin)) / (4d * Math.PI)) * mWorldSize;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location) - mCenterX;
        // The nearer copy of the world, across the date line.
        if (dx > mWorldSize / 2d) {
            dx -= mWorldSize;
        } else if (dx < -mWorldSize / 2d) {
            dx += mWorldSize;
        }
        double dy = worldY(location) - mCenterY;
        return new Point((int) Math.round(mWidth / 2d + dx), (int) Math.round(mHeight / 2d + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = mCenterX + point.x - mWidth / 2d;
        double y = mCenterY + point.y - mHeight / 2d;
        double longitude = x / mWorldSize * 360d - 180d;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1d - 2d * y / mWorldSize))));
        return new LatLng(latitude, longitude);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(
                fromScreenLocation(new Point(0, mHeight)),
                fromScreenLocation(new Point(mWidth, mHeight)),
                fromScreenLocation(new Point(0, 0)),
                fromScreenLocation(new Point(mWidth, 0)));
    }
}
