/*
 * Receives messages and data items from a connected phone and fans them out to listeners kept in
 * two static lists, which outlive any single service instance. Recommendation and error messages
 * go to notifyMessageObservers, and changed image or category-image data items have their asset
 * looked up and passed to notifyAssetObservers. Callers register listeners through the static
 * methods before the expected event arrives and unregister them afterwards. A listener marked as
 * used is skipped but stays in its list until removed. loadBitmapFromAsset is a separate blocking
 * helper that turns a received asset into a Bitmap.
 */
package com.pelvador.craze.receivers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Listens for messages from the phone. Keeps track of listeners registered and routes messages to
 * the appropriate callbacks.
 */
public class WearMessageListenerService extends WearableListenerService {
    private static final String TAG = "WearMessageListenerService";

    /**
     * Message routes.
     */
    private static final String RECOMMENDATIONS = "/recommendations";
    /**
     * IMAGE and CATEGORY_IMAGE are data item paths matched exactly in onDataChanged, while
     * RECOMMENDATIONS and ERROR are message paths matched ignoring case.
     */
    private static final String IMAGE = "/image";
    private static final String CATEGORY_IMAGE = "/category_image";
    private static final String ERROR = "/error";

    /*
     * Error types.
     */
    public static final String ERROR_LOGIN_FIRST = "login_first";
    public static final String ERROR_GENERIC = "error_generic";

    // How long we wait for the API client to connect before loading an asset.
    private static final long TIMEOUT_MS = 100;

    /**
     * Created lazily on first registration, so both lists are null until then and every reader
     * checks for null first.
     */
    private static List<OnMessageReceivedListener> sMessageReceivedCallbacks;
    private static List<OnAssetReceivedListener> sAssetReceivedCallbacks;
    private GoogleApiClient mApiClient;
    
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Messages on any other path are dropped, so a new route needs its own branch here.
        if (messageEvent.getPath().equalsIgnoreCase(RECOMMENDATIONS)) {
            notifyMessageObservers(RECOMMENDATIONS, messageEvent);
        }
        else if (messageEvent.getPath().equalsIgnoreCase(ERROR)) {
            notifyMessageObservers(ERROR, messageEvent);
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        // Each event in the buffer is checked on its own; deleted items and other paths fall
        // through without notification.
        Iterator<DataEvent> events = dataEvents.iterator();
        while (events.hasNext()) {
            DataEvent event = events.next();
            if (event.getType() == DataEvent.TYPE_CHANGED &&
                    (event.getDataItem().getUri().getPath().equals(IMAGE)
                    ||
                    event.getDataItem().getUri().getPath().equals(CATEGORY_IMAGE))) {
                DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                // The data map's "key" string names the asset entry to read and also becomes the
                // request id handed to asset listeners.
                String assetId = dataMapItem.getDataMap().getString("key");
                Asset profileAsset = dataMapItem.getDataMap().getAsset(assetId);
                // An item without that asset is dropped without notifying anyone.
                if (profileAsset != null) {
                    notifyAssetObservers(profileAsset, assetId);
                }
            }
        }
    }

    /**
     * Blocks the calling thread for up to TIMEOUT_MS (100 ms) to connect, then until the asset
     * fetch completes. Returns null if the connection fails or no stream comes back, and throws
     * for a null asset.
     */
    public static Bitmap loadBitmapFromAsset(GoogleApiClient apiClient, Asset asset) {
        if (asset == null) {
            throw new IllegalArgumentException("Asset must be non-null");
        }

        ConnectionResult result =
                apiClient.blockingConnect(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        if (!result.isSuccess()) {
            return null;
        }

        InputStream assetInputStream =
                Wearable.DataApi.getFdForAsset(apiClient, asset).await().getInputStream();

        if (assetInputStream == null) {
            Log.w(TAG, "Requested an unknown Asset.");
            return null;
        }

        // decodeStream yields null for data it cannot decode; the stream is closed either way, and
        // a close failure is only logged.
        try {
            return BitmapFactory.decodeStream(assetInputStream);
        } finally {
            try {
                assetInputStream.close();
            } catch (IOException e) {
                Log.w(TAG, "Failed to close asset stream.", e);
            }
        }
    }

    /**
     * The same listener can be added twice and is then called twice per event.
     */
    public static void registerMessageReceivedListener(OnMessageReceivedListener
                                                               messageReceivedListener) {
        if (sMessageReceivedCallbacks == null) {
            sMessageReceivedCallbacks = new ArrayList<OnMessageReceivedListener>();
        }
        sMessageReceivedCallbacks.add(messageReceivedListener);
    }

    public static void registerAssetReceivedListener(OnAssetReceivedListener
                                                             assetReceivedListener) {
        if (sAssetReceivedCallbacks == null) {
            sAssetReceivedCallbacks = new ArrayList<OnAssetReceivedListener>();
        }
        sAssetReceivedCallbacks.add(assetReceivedListener);
    }

    /**
     * remove drops only the first matching entry, so a twice-registered listener needs two calls.
     */
    public static void unregisterMessageReceivedListener(OnMessageReceivedListener
                                                                 messageReceivedListener) {
        if (sMessageReceivedCallbacks != null) {
            sMessageReceivedCallbacks.remove(messageReceivedListener);
        }
    }

    public static void unregisterAssetReceivedListener(OnAssetReceivedListener
                                                               assetReceivedListener) {
        if (sAssetReceivedCallbacks != null) {
            sAssetReceivedCallbacks.remove(assetReceivedListener);
        }
    }

    /**
     * removeAll drops every occurrence of each given listener; a null collection is ignored.
     */
    public static void unregisterMessageReceivedListeners(Collection<OnMessageReceivedListener>
                                                                  messageReceivedListeners) {
        if (sMessageReceivedCallbacks != null && messageReceivedListeners != null) {
            sMessageReceivedCallbacks.removeAll(messageReceivedListeners);
        }
    }

    public static void unregisterAssetReceivedListeners(Collection<OnAssetReceivedListener>
                                                                assetReceivedListeners) {
        if (sAssetReceivedCallbacks != null && assetReceivedListeners != null) {
            sAssetReceivedCallbacks.removeAll(assetReceivedListeners);
        }
    }

    /**
     * Iterates the live ArrayList, so a callback must not register or unregister listeners, or the
     * iterator throws ConcurrentModificationException.
     */
    public static void notifyMessageObservers(String messageType, MessageEvent messageEvent) {
        if (sMessageReceivedCallbacks != null) {
            for (OnMessageReceivedListener listener : sMessageReceivedCallbacks) {
                if (listener.hasBeenUsed()) {
                    continue;
                }
                // Any type other than ERROR, such as RECOMMENDATIONS, goes to onMessageReceived;
                // this check is case-sensitive.
                if (!messageType.equals(ERROR)) {
                    listener.onMessageReceived(messageEvent);
                }
                else {
                    listener.onError(messageEvent);
                }
            }
        }
    }

    /**
     * Every unused asset listener receives every asset, so each listener must filter by requestId
     * itself.
     */
    public static void notifyAssetObservers(Asset asset, String requestId) {
        if (sAssetReceivedCallbacks != null) {
            for (OnAssetReceivedListener listener : sAssetReceivedCallbacks) {
                if (listener.hasBeenUsed()) {
                    continue;
                }
                listener.onAssetReceived(asset, requestId);
            }
        }
    }

    @Override
    public void onPeerConnected(Node node) {
        super.onPeerConnected(node);
        node.getId();
        node.getDisplayName();
    }
}
