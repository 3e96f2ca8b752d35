/* Stand-in for Play services maps' BitmapDescriptor: an icon, kept as a bitmap or a drawable resource id. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap mBitmap;
    private final int mResourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        mBitmap = bitmap;
        mResourceId = resourceId;
    }

    /** The bitmap this icon was made from, or null. */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /** The drawable resource this icon was made from, or 0. */
    public int getResourceId() {
        return mResourceId;
    }
}
