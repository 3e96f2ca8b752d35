/* Stand-in for Play services wearable's entry point: the API token and the node, message and data APIs, all served by the stand-in host. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {
    public static final Api API = new Api("Wearable.API");
    public static final NodeApi NodeApi = WearableHost.INSTANCE;
    public static final MessageApi MessageApi = WearableHost.INSTANCE;
    public static final DataApi DataApi = WearableHost.INSTANCE;

    private Wearable() {
    }
}
