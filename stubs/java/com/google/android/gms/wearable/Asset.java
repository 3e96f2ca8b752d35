/* Stand-in for Play services wearable's Asset: a blob sent with a data item; it keeps its bytes. */
package com.google.android.gms.wearable;

public final class Asset {
    private final byte[] mData;

    private Asset(byte[] data) {
        mData = data;
    }

    public static Asset createFromBytes(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("Asset data cannot be null");
        }
        return new Asset(data.clone());
    }

    byte[] getData() {
        return mData;
    }
}
