/* Stand-in for Play services wearable's MessageEvent: a message delivered to a listener service. */
package com.google.android.gms.wearable;

public interface MessageEvent {
    int getRequestId();

    String getPath();

    byte[] getData();

    String getSourceNodeId();
}
