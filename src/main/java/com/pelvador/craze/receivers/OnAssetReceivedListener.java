package com.pelvador.craze.receivers;

import com.google.android.gms.wearable.Asset;

// A base class for asset listener objects.
public abstract class OnAssetReceivedListener extends BaseThingReceivedListener {
    public abstract Object getUniqueIdentifier();
    /**
     * requestId is the data map's "key" value, which is also the asset's entry name.
     */
    public abstract void onAssetReceived(Asset asset, String requestId);
}
