/* Stand-in for Play services wearable's Node: a device linked to this one. */
package com.google.android.gms.wearable;

public interface Node {
    String getId();

    String getDisplayName();
}
