/*
 * Requests event recommendations from connected phone nodes over the Wearable message API and
 * shows them as a grid of pages. After the watch layout inflates, the activity builds and connects
 * a GoogleApiClient. On the first connection it registers a message listener with
 * WearMessageListenerService and sends a recommendations request to each connected node. The JSON
 * reply becomes a list of events that feeds SampleGridPagerAdapter, or an action view offering
 * retry or open-on-phone when the list is empty or an error arrives. The adapter requests each
 * row's background by sending its image URL and swaps the image in when the matching asset
 * listener fires, and onDestroy unregisters every listener added here.
 */
package com.pelvador.craze;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LruCache;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.CardFragment;
import android.support.wearable.view.DotsPageIndicator;
import android.support.wearable.view.FragmentGridPagerAdapter;
import android.support.wearable.view.GridPagerAdapter;
import android.support.wearable.view.GridViewPager;
import android.support.wearable.view.WatchViewStub;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvador.craze.entities.wearable.EventWearableWrapper;
import com.pelvador.craze.receivers.OnAssetReceivedListener;
import com.pelvador.craze.receivers.OnMessageReceivedListener;
import com.pelvador.craze.receivers.WearMessageListenerService;
import com.pelvador.craze.widgets.ActionFragment;
import com.pelvador.craze.widgets.ActionView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Shows event recommendations requested from the phone on Android Wear.
 */
public class Recommendations extends FragmentActivity {

    private static final String TAG = "Recommendations";
    /**
     * Message paths sent to the phone; a request carries either no payload or a string payload,
     * such as an image URL or a serialized event.
     */
    private static final String OPEN_APPLICATION = "/open_application";
    private static final String GET_RECOMMENDATIONS_REQUEST = "/get_recommendations";
    private static final String GET_IMAGE_REQUEST = "/get_image";
    private static final String OPEN_EVENT = "/open_event";

    private GoogleApiClient mApiClient;

    private GridViewPager mPager;
    /**
     * Set on the first onConnected so that a later reconnection neither registers a second reply
     * listener nor sends the request again.
     */
    private boolean mRecommendationsRetrieved = false;
    private View mLoader;
    private View mContentContainer;
    private ActionView mActionView;
    private Context mContext;
    /**
     * Local copies of every listener handed to WearMessageListenerService, kept so that onDestroy
     * can unregister exactly these.
     */
    private List<OnMessageReceivedListener> mMessageListeners;
    private List<OnAssetReceivedListener> mAssetListeners;
    /**
     * Ids of the connected nodes, filled once by the first sendMessage that finds it null and
     * reused for the rest of the activity's life.
     */
    private HashSet<String> mNodeIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommendations);
        mContext = this;
        mMessageListeners = new ArrayList<OnMessageReceivedListener>();
        mAssetListeners = new ArrayList<OnAssetReceivedListener>();
        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        // The pager, loader, content container and action view exist only after inflation, so the
        // API client is created here and its callbacks can safely touch these fields.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                mPager = (GridViewPager) stub.findViewById(R.id.pager);
                final DotsPageIndicator dotsPageIndicator = (DotsPageIndicator) findViewById(R.id.page_indicator);
                dotsPageIndicator.setPager(mPager);
                mLoader = stub.findViewById(R.id.loader);
                mContentContainer = stub.findViewById(R.id.content_container);
                mActionView = (ActionView) stub.findViewById(R.id.action_view);
                initGoogleApiClient();
            }
        });
    }

    /**
     * Builds a client for the Wearable API and connects it asynchronously. All work happens in
     * onConnected. Suspension and failure callbacks do nothing, so a failed connection leaves the
     * loader showing.
     */
    private void initGoogleApiClient() {
        mApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    public void onConnected(Bundle bundle) {
                        if (!mRecommendationsRetrieved) {
                            Log.d(TAG, "getting recommendations");
                            mRecommendationsRetrieved = true;

                            // Registered before the request below is sent, so a reply cannot
                            // arrive while no listener is in place.
                            registerMessageListener(new OnMessageReceivedListener() {
                                @Override
                                public void onMessageReceived(MessageEvent messageEvent) {
                                    // The payload is read with the platform default charset,
                                    // matching the String.getBytes call in sendMessageCore. It is
                                    // expected to be a JSON array of events.
                                    String serializedEvents = new String(messageEvent.getData());
                                    Gson gsonLoader = new GsonBuilder().serializeNulls().create();
                                    Type type = new TypeToken<List<EventWearableWrapper>>() {
                                    }.getType();
                                    final List<EventWearableWrapper> events = gsonLoader.fromJson(serializedEvents, type);
                                    // The adapter is built before the size check, so it is also
                                    // created for an empty list, and its constructor already
                                    // starts the background image requests for each event.
                                    final SampleGridPagerAdapter adapter = new SampleGridPagerAdapter(mContext, getFragmentManager(), events);

                                    if (events.size() > 0) {
                                        markAsUsed();
                                    }

                                    // The view changes are posted to the UI thread, whatever
                                    // thread delivered the message.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (events.size() > 0) {
                                                mPager.setAdapter(adapter);
                                                mLoader.setVisibility(View.GONE);
                                                mContentContainer.setVisibility(View.VISIBLE);
                                            } else {
                                                mActionView.setVisibility(View.VISIBLE);
                                                mContentContainer.setVisibility(View.GONE);
                                                mLoader.setVisibility(View.GONE);
                                                mActionView.setIcon(R.drawable.ic_action_refresh);
                                                mActionView.setLabel(R.string.label_no_events_found);
                                                mActionView.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        mActionView.setVisibility(View.GONE);
                                                        mContentContainer.setVisibility(View.GONE);
                                                        mLoader.setVisibility(View.VISIBLE);
                                                        sendMessage(GET_RECOMMENDATIONS_REQUEST, null);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onError(MessageEvent messageEvent) {
                                    final String message = new String(messageEvent.getData());
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (message.equals("login_first")) {
                                                mActionView.setVisibility(View.VISIBLE);
                                                mContentContainer.setVisibility(View.GONE);
                                                mLoader.setVisibility(View.GONE);
                                                mActionView.setIcon(R.drawable.go_to_phone_animation);
                                                mActionView.setLabel(R.string.label_error_login_first);
                                                mActionView.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // The phone is asked to open the app, and the system
                                                        // confirmation screen plays its open-on-phone
                                                        // animation with a message.
                                                        sendMessage(OPEN_APPLICATION, null);
                                                        Intent intent = new Intent(mContext, ConfirmationActivity.class);
                                                        intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.OPEN_ON_PHONE_ANIMATION);
                                                        intent.putExtra(ConfirmationActivity.EXTRA_MESSAGE,
                                                                getString(R.string.label_opened_on_phone));
                                                        startActivity(intent);
                                                    }
                                                });
                                            } else if (message.equals("error_generic")) {
                                                mActionView.setVisibility(View.VISIBLE);
                                                mContentContainer.setVisibility(View.GONE);
                                                mLoader.setVisibility(View.GONE);
                                                mActionView.setIcon(R.drawable.ic_action_refresh);
                                                mActionView.setLabel(R.string.label_error_occurred);
                                                mActionView.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        mActionView.setVisibility(View.GONE);
                                                        mContentContainer.setVisibility(View.GONE);
                                                        mLoader.setVisibility(View.VISIBLE);
                                                        sendMessage(GET_RECOMMENDATIONS_REQUEST, null);
                                                    }
                                                });
                                            }
                                        }
                                    });

                                }

                            });
                            // Reaches every connected node. The first call also discovers and
                            // caches the node ids.
                            sendMessage(GET_RECOMMENDATIONS_REQUEST, null);
                        }
                    }

                    public void onConnectionSuspended(int i) {
                    }
                })
                        .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(ConnectionResult connectionResult) {

                            }
                        })
                .addApi(Wearable.API)
                .build();

        mApiClient.connect();
    }

    /**
     * Sends one message to one node, with a null text becoming a null payload. The send result is
     * received and ignored, so delivery failures go unnoticed.
     */
    private void sendMessageCore(String nodeId, String path, String text) {
        PendingResult<MessageApi.SendMessageResult> messageResult = Wearable.MessageApi.sendMessage(mApiClient, nodeId, path, text == null ? null : text.getBytes());
        messageResult.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
            @Override
            public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                return;
            }
        });
    }

    /**
     * Sends a path and optional text to every connected node. While mNodeIds is null it asks the
     * NodeApi for connected nodes and sends to each as the result arrives, caching their ids.
     * Later calls send straight to the cached ids. For example, with two nodes the first call
     * issues one node query and two sends, and each later call issues only two sends. Calls made
     * before the first query returns each start their own query.
     */
    private void sendMessage(final String path, final String text) {

        if (mNodeIds == null)
        {
            PendingResult<NodeApi.GetConnectedNodesResult> nodes = Wearable.NodeApi.getConnectedNodes(mApiClient);
            nodes.setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                @Override
                public void onResult(NodeApi.GetConnectedNodesResult result) {
                    mNodeIds = new HashSet<String>();
                    for (int i = 0; i < result.getNodes().size(); i++) {
                        Node node = result.getNodes().get(i);
                        mNodeIds.add(node.getId());
                        sendMessageCore(node.getId(), path, text);
                    }
                }
            });
        }
        else
        {
            // Copying to an array lets the loop run over a snapshot rather than iterating the set
            // directly.
            Object[] nodesIds = mNodeIds.toArray();
            for (Object nodeId : nodesIds)
            {
                sendMessageCore((String)nodeId, path, text);
            }
        }
    }

    /**
     * Listeners are unregistered from the shared service first so that no callback touches this
     * activity after it is gone. The client is null when the layout never inflated.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        WearMessageListenerService.unregisterAssetReceivedListeners(mAssetListeners);
        WearMessageListenerService.unregisterMessageReceivedListeners(mMessageListeners);
        if (mApiClient != null) {
            mApiClient.disconnect();
        }
    }

    /**
     * Asset listeners come from the background cache, one for each created row background.
     */
    private void registerAssetListener(OnAssetReceivedListener listener)
    {
        mAssetListeners.add(listener);
        WearMessageListenerService.registerAssetReceivedListener(listener);
    }

    private void registerMessageListener(OnMessageReceivedListener listener)
    {
        mMessageListeners.add(listener);
        WearMessageListenerService.registerMessageReceivedListener(listener);
    }


    /**
     * A card whose title, text and click handler come from initializeListener, which must be
     * called before the content view is created. Otherwise the texts and listener are null.
     */
    public static class CustomCardFragment extends CardFragment {

        View.OnClickListener mListener;
        private String mText;
        private String mTitle;

        public void initializeListener(String title, String text, View.OnClickListener listener){
            mListener = listener;
            mTitle = title;
            mText = text;
        }

        @Override
        protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The card layout inflated by the superclass is expected to contain views with the ids
            // title and text, which receive the stored strings.
            final View view = super.onCreateContentView(inflater, container, savedInstanceState);
            view.setOnClickListener(mListener);
            final TextView titleView = (TextView)view.findViewById(R.id.title);
            titleView.setText(mTitle);
            final TextView textView = (TextView)view.findViewById(R.id.text);
            textView.setText(mText);
            return view;
        }

    }

    /**
     * One row per event: a card, an empty page and an "open on phone" action.
     * Row backgrounds are requested from the phone as image assets.
     */
    private class SampleGridPagerAdapter extends FragmentGridPagerAdapter {

        /**
         * Parallel to mEvents: row n holds the fragments for event n.
         */
        private List<Row> mRows;

        private List<EventWearableWrapper> mEvents;
        private ColorDrawable mClearBg;

        private final Context mContext;

        /**
         * Holds at most five row backgrounds keyed by row index. A miss calls create, which caches
         * a placeholder at once and later replaces it when the image asset arrives.
         */
        LruCache<Integer, Drawable> mPageBackgrounds = new LruCache<Integer, Drawable>(5) {

            public static final int TRANSITION_DURATION_MILLIS = 100;

            // Looks up the event's imageUrl, registers an asset listener whose identifier is that
            // URL, sends the URL as a GET_IMAGE_REQUEST, and returns BACKGROUND_NONE for now. The
            // cache stores that placeholder. Each call registers a new listener, so a row that is
            // evicted and requested again asks for its image a second time.
            @Override
            protected Drawable create(final Integer row) {
                final String key = mEvents.get(row).imageUrl;
                Drawable drawable = GridPagerAdapter.BACKGROUND_NONE;

                registerAssetListener(new OnAssetReceivedListener() {
                    @Override
                    public void onAssetReceived(Asset asset, String imageUrlKey) {
                        // Only assets whose key equals this row's image URL are handled. If two
                        // events share a URL, each of their listeners matches the same asset.
                        if (getUniqueIdentifier().equals(imageUrlKey)) {
                            markAsUsed();
                            Bitmap bitmap = WearMessageListenerService.loadBitmapFromAsset(mApiClient, asset);
                            final Drawable result = new BitmapDrawable(getResources(), bitmap);
                            // A transition from transparent to the bitmap lets the image fade in
                            // instead of appearing abruptly.
                            final TransitionDrawable background =
                                    new TransitionDrawable(new Drawable[]{mClearBg, result});
                            // Replaces the cached placeholder, so the getBackgroundForRow call
                            // triggered by the notification below returns this drawable. For
                            // example, row 2 first yields BACKGROUND_NONE; when its asset arrives,
                            // put(2, transition) runs, row 2 is notified, and the pager then
                            // receives the fading drawable.
                            mPageBackgrounds.put(row, background);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The pager is told on the UI thread to fetch row 2's
                                    // background again, and the fade then runs over 100
                                    // milliseconds.
                                    SampleGridPagerAdapter.this.notifyRowBackgroundChanged(row);
                                    background.startTransition(TRANSITION_DURATION_MILLIS);
                                }
                            });
                        }
                    }

                    @Override
                    public Object getUniqueIdentifier() {
                        return key;
                    }
                });

                sendMessage(GET_IMAGE_REQUEST, key);
                return drawable;
            }
        };

        /**
         * Builds three columns per event: the expandable card, a blank page, and an open-on-phone
         * action. The enhanced-for variable is captured by the action listener, so each row's
         * action sends its own event.
         */
        public SampleGridPagerAdapter(Context ctx, FragmentManager fm, List<EventWearableWrapper> events) {
            super(fm);
            mContext = ctx;
            mClearBg = new ColorDrawable(getResources().getColor(android.R.color.transparent));
            mRows = new ArrayList<Row>();
            mEvents = events;

            for (EventWearableWrapper event : events) {
                mRows.add(new Row(
                        createCardFragment(event.name, event.description, event),
                        new Fragment(),
                        ActionFragment.create(R.drawable.go_to_phone_animation, R.string.label_open_on_phone, new ActionFragment.Listener() {
                            @Override
                            public void onActionPerformed() {
                                Gson gsonLoader = new GsonBuilder().serializeNulls().create();
                                String serializedWearEvent = gsonLoader.toJson(event);
                                sendMessage(OPEN_EVENT, serializedWearEvent);
                                Intent intent = new Intent(mContext, ConfirmationActivity.class);
                                intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.OPEN_ON_PHONE_ANIMATION);
                                intent.putExtra(ConfirmationActivity.EXTRA_MESSAGE,
                                        getString(R.string.label_opened_on_phone));
                                startActivity(intent);
                            }
                        })));
            }

            // Start loading all row backgrounds up front
            for (int i = 0; i < mEvents.size(); i++) {
                // With more than five events the early entries are evicted from the cache during
                // this loop. For example, with seven events, rows 0 and 1 drop out after rows 5
                // and 6 are added. Their listeners stay registered, so an arriving asset still
                // puts the image back into the cache.
                mPageBackgrounds.get(i);
            }
        }

        /**
         * May trigger create on a cache miss, which sends another image request for that row.
         */
        @Override public Drawable getBackgroundForRow(int row) {
            return mPageBackgrounds.get(row);
        }

        @Override
        public Fragment getFragment(int row, int col) {
            // Every row is built with three columns, so col ranges from 0 to 2.
            Fragment fragment = mRows.get(row).getColumn(col);
            return fragment;
        }

        @Override
        public int getColumnCount(int i) {
            return mRows.get(i).getColumnCount();
        }

        @Override
        public int getRowCount() {
            return mRows.size();
        }

        /**
         * Tapping the card serializes its event and opens EventDetails with the JSON in the
         * "serialized_event" extra, the key EventDetails reads.
         */
        private Fragment createCardFragment(String title, String text, final EventWearableWrapper event) {
            CustomCardFragment fragment = new CustomCardFragment();
            fragment.initializeListener(title, text, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Gson gsonLoader = new GsonBuilder().serializeNulls().create();
                    String serializedWearEvent = gsonLoader.toJson(event);
                    Intent intent = new Intent(getApplicationContext(), EventDetails.class);
                    intent.putExtra("serialized_event", serializedWearEvent);
                    startActivity(intent);
                }
            });
            // The card sits at the bottom of the page and can expand downward, to 0.7 of the
            // expansion height.
            fragment.setExpansionEnabled(true);
            fragment.setCardGravity(Gravity.BOTTOM);
            fragment.setExpansionFactor(0.7f);
            fragment.setExpansionDirection(CardFragment.EXPAND_DOWN);
            return fragment;
        }

        /**
         * An ordered list of the fragments shown across one row, indexed by column.
         */
        private class Row {
            final List<Fragment> columns = new ArrayList<Fragment>();

            public Row(Fragment... fragments) {
                for (Fragment f : fragments) {
                    add(f);
                }
            }

            public void add(Fragment f) {
                columns.add(f);
            }

            Fragment getColumn(int i) {
                return columns.get(i);
            }

            public int getColumnCount() {
                return columns.size();
            }
        }
    }

}
