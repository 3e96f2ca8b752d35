/*
 * Serves a paired wearable over the Wearable message and data APIs. Each incoming message is
 * dispatched on its path: a recommendations request fetches up to three upcoming events nearby and
 * replies with them as JSON; image requests load a bitmap and publish it as a data item asset;
 * open requests launch an activity on the phone. Every reply goes through the single shared
 * mApiClient, which onMessageReceived builds and connects before dispatching. Failures for
 * recommendations are reported to the watch as an "/error" message carrying a short code, while a
 * failed image load sends nothing back.
 */
package com.pelvador.craze.receivers.wearable;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.pelvador.craze.MainFragmentActivity;
import com.pelvador.craze.entities.AllCategories;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.Id;
import com.pelvador.craze.entities.Provider;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.entities.wearable.EventWearableWrapper;
import com.pelvador.craze.event.EventFragmentActivity;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.utilities.DateTimeUtils;
import com.pelvador.craze.utilities.InitUtils;
import com.pelvador.craze.utilities.LocationUtils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MobileMessageListenerService extends WearableListenerService {
		
	/**
	 * Request paths ("/get_...", "/open_...") come from the watch and reply paths go back to it,
	 * so both sides must use identical strings. Paths are compared case-insensitively.
	 */
	private static final String GET_RECOMMENDATIONS_REQUEST = "/get_recommendations";
	private static final String RECOMMENDATIONS = "/recommendations";
    private static final String GET_IMAGE_REQUEST = "/get_image";
    private static final String GET_CATEGORY_IMAGE_REQUEST = "/get_category_image";
    private static final String IMAGE = "/image";
    private static final String CATEGORY_IMAGE = "/category_image";
    private static final String ERROR = "/error";
    /**
     * Payloads sent with the ERROR path to tell the watch why no recommendations came back.
     */
    private static final String ERROR_LOGIN_FIRST = "login_first";
    private static final String ERROR_GENERIC = "error_generic";
	private static final int SUGGESTIONS_EVENTS_COUNT = 3;
	private static final int SUGGESTIONS_HOURS_WINDOW = 12; 

    private static final String TAG = MobileMessageListenerService.class.getSimpleName();
	private static final String OPEN_APPLICATION = "/open_application";
	private static final String OPEN_EVENT = "/open_event";
	
	/**
	 * Shared by all handlers and by the sendMessage callback; it stays null until the first
	 * message arrives.
	 */
	private GoogleApiClient mApiClient;

    
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
    	// The client is built on the first message and reused. connect() is asynchronous and returns before the
    	// connection completes.
    	initGoogleApiClientIfNecessary();  
    	mApiClient.connect();
    	if( messageEvent.getPath().equalsIgnoreCase(GET_RECOMMENDATIONS_REQUEST)) {
            // Categories are loaded from storage when not yet in memory, because events refer to
            // categories by id.
            if (!AllCategories.categoriesAreInitialized()) {
    			AllCategories.loadCategoriesFromStorage(this.getApplicationContext());
    		}
    		// A missing user and a user not logged in get the same "login_first" reply, and no
    		// events are requested.
    		if(UserWrapper.getCurrentUser(this.getApplicationContext())==null || !UserWrapper.getCurrentUser(this.getApplicationContext()).isLoggedOnCraze()) {
    			sendMessage(ERROR,ERROR_LOGIN_FIRST);
    		}
    		else {
    			// The request blocks until the response arrives. It asks for
    			// SUGGESTIONS_EVENTS_COUNT (3) events ordered by "ZScore desc", near the user's
    			// location, between now and SUGGESTIONS_HOURS_WINDOW (12) hours from now.
    			String str = ODataClient.getEvents(this,
            			"Events",
            			EventWrapper.FILTERS[0], 
            			0, 
            			SUGGESTIONS_EVENTS_COUNT, 
    					"ZScore desc", 
    					"",
    					LocationUtils.getUserLocation(this), 
    					15000,
    					DateTimeUtils.now(),
    					DateTimeUtils.getNHoursFromNowTimeDate(SUGGESTIONS_HOURS_WINDOW), 
    					null).executeSynchronous();
            	// A null or empty response is treated as failure and becomes the "error_generic"
            	// reply.
            	if(str==null || str.equalsIgnoreCase("")) {
            		sendMessage(ERROR,ERROR_GENERIC);
            	}
            	else {
	            	ArrayList<EventWrapper> events = EventWrapper.parseDtoEvents(str);
	            	ArrayList<EventWearableWrapper> wearEvents = new ArrayList<EventWearableWrapper>();
	            	for (EventWrapper event : events) {
	            		// Only five fields per event go to the watch, which keeps the message
	            		// payload small.
	            		wearEvents.add(new EventWearableWrapper(event.getEventId(), event.getName(), event.getDescription(), event.getPictureUrl(),event.getCategoryId()));
	            	}
	            	// serializeNulls writes null fields as explicit JSON nulls instead of omitting
	            	// them, so the watch sees every key.
	            	Gson gson = new GsonBuilder().serializeNulls().create();
	            	String data = gson.toJson(wearEvents);
	    			sendMessage(RECOMMENDATIONS,data);
            	}
    		}

    	} else if (messageEvent.getPath().equalsIgnoreCase(GET_IMAGE_REQUEST)) {
    		// The payload is the image URL, decoded with the platform default charset. The URL is
    		// then used as both the data item key and the address to load.
    		String imageKey = new String(messageEvent.getData());
            int pictureSize = 640;
            int maxPictureSize = 400;
            // The loader is asked to decode to roughly 640 by 400 pixels rather than the full
            // source size.
            ImageSize targetImageSize = new ImageSize(pictureSize, maxPictureSize);
            loadImage(this,IMAGE,imageKey,imageKey,targetImageSize);
    	} else if (messageEvent.getPath().equalsIgnoreCase(GET_CATEGORY_IMAGE_REQUEST)) {
            if (!AllCategories.categoriesAreInitialized()) {
                AllCategories.loadCategoriesFromStorage(this);
            }
            String categoryId = new String(messageEvent.getData());
            // The payload must be the category id as decimal digits; otherwise Long.valueOf throws
            // NumberFormatException. The reply is keyed by that id, but the image comes from the
            // category's tile URL.
            String tileImageUrl = AllCategories.getCategory(Long.valueOf(categoryId)).getTileImageUrl();
            loadImage(this,CATEGORY_IMAGE,categoryId,tileImageUrl,null);
    	} else if (messageEvent.getPath().equalsIgnoreCase(OPEN_APPLICATION)) {
    		Intent intent = new Intent(this, MainFragmentActivity.class);
    		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a Service
    		// context, not from an activity.
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(intent);
    	} else if (messageEvent.getPath().equalsIgnoreCase(OPEN_EVENT)) {
    		String data = new String(messageEvent.getData());
            Gson gson = new GsonBuilder().serializeNulls().create();
            Type type = new TypeToken<EventWearableWrapper>() {}.getType();
    		// The payload is an EventWearableWrapper as JSON, the same shape the recommendations
    		// reply sends.
    		EventWearableWrapper event = gson.fromJson(data, type);
	    	Intent intent = new Intent(this, EventFragmentActivity.class);
	    	// The provider is upper-cased with Locale.US so that Provider.valueOf matches the enum
	    	// constant names under any device locale, for example a Turkish locale where "i" would
	    	// not map to "I".
	    	Id.addIdDataToIntent(new Id(event.id2,Provider.valueOf(event.provider.toUpperCase(Locale.US)),event.idFromProvider),intent,"id2","id","provider");
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(intent);
    	} else {
    		// Unknown paths fall through to the base class.
    		super.onMessageReceived( messageEvent );
    	}
    }
    
    /**
     * The image is published as a data item at the path given in category, so each new image
     * replaces the previous item on that path. The watch reads "key" to learn which asset entry
     * holds the image.
     */
    private void loadImage(final Context context, final String category, final String key, final String imageUrl, final ImageSize targetSize) {
        InitUtils.initializeImageLoader(context);
    	// Loading blocks the calling thread. If it fails, the method returns without any reply to
    	// the watch.
    	Bitmap bmp = ImageLoader.getInstance().loadImageSync(imageUrl,targetSize);
        if (bmp == null) {
            return;
        }
        Asset asset = createAssetFromBitmap(bmp);
        PutDataMapRequest dataMap = PutDataMapRequest.create(category);
        if(dataMap.getDataMap().containsKey("time")) {
        	dataMap.getDataMap().remove("time");
        }
        // The current time makes each put differ from the last. The Data API only reports changes,
        // so without it a repeat request for the same image would not notify the watch.
        dataMap.getDataMap().putLong("time", new Date().getTime());
        dataMap.getDataMap().putString("key", key);
        dataMap.getDataMap().putAsset(key, asset);
        PutDataRequest request = dataMap.asPutDataRequest();
        Wearable.DataApi.putDataItem(mApiClient, request);
    }
    
    private static Asset createAssetFromBitmap(Bitmap bitmap) {
    	ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    	// PNG is lossless, so the quality value of 100 has no effect on the output.
    	bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
    	Asset asset = Asset.createFromBytes(byteStream.toByteArray());
    	return asset;
    }

     
    @Override //WearableListenerService
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);

        String id = peer.getId();
        String name = peer.getDisplayName();
    }
    
    /**
     * The client is built once and reused on later calls. The connection callbacks do nothing.
     */
    private void initGoogleApiClientIfNecessary() {
        if (mApiClient != null) {
            return;
        }
        mApiClient = new GoogleApiClient.Builder( this )
                .addConnectionCallbacks( new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                    }
                } )
                .addApi( Wearable.API )
                .build();
    }
    
    private void sendMessage( final String path, final String text ) {
        // Nodes are looked up asynchronously, and the text is sent to every node connected when
        // the lookup completes. If no node is connected, nothing is sent.
        PendingResult<NodeApi.GetConnectedNodesResult> nodes = Wearable.NodeApi.getConnectedNodes( mApiClient );
        nodes.setResultCallback( new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult( NodeApi.GetConnectedNodesResult result ) {
                for( int i = 0; i < result.getNodes().size(); i++ ) {
                    Node node = result.getNodes().get( i );
                    Wearable.MessageApi
                            .sendMessage( mApiClient, node.getId(), path, text == null ? null : text.getBytes() );
                }
            }
        } );
    }
}
