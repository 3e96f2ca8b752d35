/*
 * Screen listing the guests of one event, identified by the intent, loaded in two stages. onCreate
 * wraps a plain GuestAdapter in EndlessGuestAdapter and first loads the app's own guests through
 * ODataClient, inserting each at the top of the list; only when that succeeds is endless loading
 * enabled, after which the endless adapter pages through the event's Facebook attending list 30 at
 * a time and appends new entries at the bottom. mAddedGuests is shared by both stages so a person
 * found in both sources is listed once. Refresh clears the list and disables paging before
 * repeating the same sequence; tapping a row opens that guest's profile.
 */
package com.pelvador.craze.event;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvador.craze.CrazeApplication;
import com.pelvador.craze.R;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.Guest;
import com.pelvador.craze.entities.Id;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.profile.ProfileFragmentActivity;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.CustomLeanplumActivity;
import com.pelvador.craze.utilities.ImageUtils;
import com.pelvador.craze.utilities.InitUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.pelvador.craze.widget.ActionButton;
import com.commonsware.cwac.endless.EndlessAdapter;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuestsFragmentActivity extends CustomLeanplumActivity {

    ///////////////////////////////////////////////////
    //
    // C O N S T A N T S
    //
    ///////////////////////////////////////////////////
    protected boolean REC_FAV = false;

    ///////////////////////////////////////////////////
    //
    // A T T R I B U T E S
    //
    ///////////////////////////////////////////////////
    private Context mContext;

    private EventWrapper mEvent;
    private ListView mGuestsListView;
    private EndlessGuestAdapter mGuestAdapter;
    private MenuItem mRefreshButton;
    /**
     * Last OData result, replaced on every successful fetch.
     */
    private ArrayList<Guest> mCrazeGuests;
    /**
     * Backing list of the finite GuestAdapter, holding guests from both sources in display order.
     */
    private ArrayList<Guest> mSocialNetworkGuests;
    /**
     * Checked before every insert from either source, and the Id is added right after, so each Id
     * gets one row.
     */
    private HashSet<Id> mAddedGuests; // does not allow duplicates

    /**
     * Event name from the intent, used as the action bar title.
     */
    private String mActivityName = null;

    ActionBar mActionBar;

    // Google Analytics - start
    private Tracker mTracker;
    private String mTrackerScreenName;
    // Google Analytics - end

    ///////////////////////////////////////////////////
    //
    // H E L P E R   M E T H O D S
    //
    ///////////////////////////////////////////////////
    private EventWrapper decodeIntent() {
        Intent intent = getIntent();

        // The returned event carries only the ID, built from these three extras, and the name.
        Id eventId = Id.getIdFromIntent(intent, "event_id2", "event_id", "event_id_provider");
        String eventName = intent.getStringExtra("event_name");

        EventWrapper event = new EventWrapper(eventId);
        event.setName(eventName);

        return event;
    }

    /**
     * Runs after the OData fetch either succeeds or fails, swapping the spinner for the list.
     */
    private void hideLoader() {
        findViewById(R.id.loader_view).setVisibility(View.GONE);
        mGuestsListView.setVisibility(View.VISIBLE);
    }

    private void getCrazeGuests(EventWrapper event) {
        // A fresh set per call, so after a refresh guests are deduplicated only against what this
        // load adds.
        mAddedGuests = new HashSet<Id>();
        ODataClient.getEventGuests(mContext, event.getEventId(), -1, -1).execute(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                mCrazeGuests = Guest.parseDtoGuests(response, "User");
                for (int i = 0; i < mCrazeGuests.size(); i++) {
                    Guest guest = mCrazeGuests.get(i);
                    // Skips duplicates within the response; inserting each at index 0 reverses the
                    // order, e.g. A, B, C from the server are shown as C, B, A, above any Facebook
                    // guests appended later.
                    if (!mAddedGuests.contains(guest.getId())) {
                        mGuestAdapter.add(guest, 0);
                        mAddedGuests.add(guest.getId());
                    }
                }
                // Enabling paging only here means Facebook guests are requested only after the
                // OData guests are listed and registered in mAddedGuests; on failure paging stays
                // off.
                mGuestAdapter.setDataShouldLoad(true);
                hideLoader();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Toast.makeText(mContext, R.string.error_guests_retrieval_failure, Toast.LENGTH_SHORT).show();
                hideLoader();
                super.onFailure(error, content);
            }
        });
    }

    ///////////////////////////////////////////////////
    //
    // I M P L E M E N T A T I O N   M E T H O D S
    //
    ///////////////////////////////////////////////////
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The refresh item is matched against the item stored in onPrepareOptionsMenu, which has
        // to have run first.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == mRefreshButton.getItemId()) {
            refreshGuestsInformation();
        }
        return false;
    }

    private void refreshGuestsInformation() {
        // Clearing and disabling paging first means no Facebook page is appended before the OData
        // guests are reloaded and paging is turned back on.
        mGuestAdapter.refreshGuests();
        this.getCrazeGuests(mEvent);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    ///////////////////////////////////////////////////
    //
    // S U B C L A S S E S
    //
    ///////////////////////////////////////////////////
    private class GuestAdapter extends ArrayAdapter<Guest> {
        // Instance variables
        private int mResource;
        /**
         * The same list passed to ArrayAdapter, so inserting here and calling notifyDataSetChanged
         * changes what the adapter shows.
         */
        private List<Guest> mGuests;
        private Context mContext;

        public GuestAdapter(Context context, int resource, List<Guest> objects) {
            super(context, resource, objects);
            mResource = resource;
            mGuests = objects;
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(mResource, parent, false);

            ImageView guestIcon = (ImageView) rowView.findViewById(R.id.guest_icon);
            TextView guestNameView = (TextView) rowView.findViewById(R.id.persons_name);

            final Guest guest = mGuests.get(position); // object to get data from

            ImageUtils.loadRoundedPictureImage(guest.getPictureUrl(), guestIcon);
            guestNameView.setText(guest.getDisplayName());

            // Creating follow/unfollow/edit button
            ActionButton followButton = (ActionButton) rowView.findViewById(R.id.follow_button);
            UserWrapper loggedUser = UserWrapper.getCurrentUser(mContext);
            // The follow button appears only for app guests other than the signed-in user;
            // Facebook guests and the user's own row hide it.
            if (guest.isCrazeGuest() && !guest.getId().equals(loggedUser.getUserId())) {
                followButton.setState(guest.getUser().getIsFollowedByYou());
                followButton.setTrackerInfo(mTracker, mTrackerScreenName);
                followButton.setOnSuccessAfteClickListener(new Runnable() {
                    @Override
                    public void run() {
                        // Flips the guest's cached follow flag so a row rebuilt later starts from
                        // the new state.
                        guest.getUser().setIsFollowedByYou(!guest.getUser().getIsFollowedByYou());
                    }
                }, guest.getUser().getUserId());
            } else {
                followButton.setVisibility(View.GONE);
            }

            return rowView; // Show the view
        }

        public void add(Guest guest, int index) {
            // Inserts at the given index, unlike ArrayAdapter.add, which appendCachedData uses to
            // append at the end.
            mGuests.add(index, guest);
            this.notifyDataSetChanged();
        }

    }

    /**
     * Wraps GuestAdapter and, while mDataShouldLoad is true, fetches further Facebook attending
     * pages as the list reaches its end: the EndlessAdapter base runs cacheInBackground off the UI
     * thread, then appendCachedData moves the page into the wrapped adapter. mNextPage carries the
     * Graph cursor between calls and mGuests holds the page in between.
     */
    private class EndlessGuestAdapter extends EndlessAdapter {
        private final String FB_DATA = "data";
        private final String FB_PAGING = "paging";
        private final String FB_CURSOR = "cursors";
        private final String FB_AFTER = "after";
        private final String FB_LIMIT = "limit";

        /**
         * Page size sent as the Graph limit parameter.
         */
        private final int GUEST_PULL_COUNT = 30;

        private ArrayList<Guest> mGuests;
        private View mPendingView;
        private RotateAnimation mRotate;
        private Id mEventId;
        /**
         * Graph after cursor; reset to empty whenever loading is reset or refreshed.
         */
        private String mNextPage;
        /**
         * Gate checked at the start of cacheInBackground; false until the OData load succeeds.
         */
        private boolean mDataShouldLoad;

        public EndlessGuestAdapter(Context context, ListAdapter wrapped, Id eventId) {
            super(context, wrapped, -1);
            mGuests = null;
            mRotate = null;
            mGuests = new ArrayList<Guest>();
            mNextPage = "";

            mEventId = eventId;

            initializeAnimation();
        }

        void startProgressAnimation() {
            if (mPendingView != null) {
                mPendingView.startAnimation(mRotate);
            }
        }

        private void initializeAnimation() {
            // One full turn around the view's center every 600 ms, repeating indefinitely.
            mRotate = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            mRotate.setDuration(600);
            mRotate.setRepeatMode(Animation.RESTART);
            mRotate.setRepeatCount(Animation.INFINITE);
        }

        @Override
        protected View getPendingView(ViewGroup parent) {
            View row = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.pending_row, null);
            // The text view in the pending row is hidden, and mPendingView ends up pointing at the
            // throbber, which is widened to the full row and spun.
            mPendingView = row.findViewById(android.R.id.text1);
            mPendingView.setVisibility(View.GONE);
            mPendingView = row.findViewById(R.id.throbber);
            mPendingView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = mPendingView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            mPendingView.setLayoutParams(params);
            startProgressAnimation();
            return (row);
        }

        @Override
        protected boolean cacheInBackground() throws Exception {
            boolean result = false;

            // This tells the adapter to load data or not
            if(!getShouldDataLoad()) {
                return false;
            }

            Bundle params = new Bundle();
            params.putString("after", mNextPage);
            params.putInt("limit", GUEST_PULL_COUNT);

            // executeAndWait blocks this background call until the callback has filled mGuests and
            // advanced mNextPage, which is why the result can be checked right after.
            new GraphRequest(
                    AccessToken.getCurrentAccessToken(), "/" + mEventId.getIdFromProvider() + "/attending", params, HttpMethod.GET,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse graphResponse) {
                            try {
                                JSONObject jData = graphResponse.getJSONObject();
                                if (jData == null) {
                                    // This runs on the loading thread, so the toast is shown from the UI thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(mContext, R.string.error_guests_retrieval_failure, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    return;
                                }
                                JSONArray jUsers = jData.getJSONArray(FB_DATA);
                                // Drops anything left from a previous call before collecting this
                                // page.
                                mGuests.clear();
                                ArrayList<Guest> facebookGuests = Guest.parseFacebookGuests(jUsers);
                                // Only guests not already registered from OData or earlier pages
                                // are kept for appending.
                                for (Guest guest : facebookGuests) {
                                    if (!mAddedGuests.contains(guest.getId())) {
                                        mGuests.add(guest);
                                        mAddedGuests.add(guest.getId());
                                    }
                                }
                                // Without a paging block the cursor stays as it was; the next call
                                // then re-requests a page whose guests are already registered,
                                // adds none and stops paging.
                                if (jData.has(FB_PAGING)) {
                                    mNextPage = jData.getJSONObject(FB_PAGING).getJSONObject(FB_CURSOR).getString(FB_AFTER);
                                }
                            } catch (JSONException e) {
                                // A parse error is only printed; the result then depends on what
                                // mGuests held when it was thrown.
                                e.printStackTrace();
                            }
                        }
                    }
            ).executeAndWait();
            // True only when this page added at least one new guest, e.g. a page of 30 where all
            // 30 are already listed returns false and ends paging.
            if (mGuests.size() > 0) {
                result = true;
            }
            return (result);
        }

        @Override
        protected void appendCachedData() {
            GuestAdapter adapter = (GuestAdapter) getWrappedAdapter();
            if (adapter != null && mGuests != null) {
                for (int i = 0; i < mGuests.size(); i++) {
                    // ArrayAdapter.add appends, so Facebook guests go below the OData guests, in
                    // the order Graph returned them.
                    adapter.add(mGuests.get(i));
                }
            }

            // Emptied after the copy so the next cacheInBackground starts from an empty page.
            mGuests.clear();
        }

        public void setDataShouldLoad(boolean shouldLoad) {
            mDataShouldLoad = shouldLoad;
            mNextPage = "";
            // Turning loading on also restarts the base adapter's appending, which a false result
            // from cacheInBackground had stopped, and the cursor reset makes paging begin from the
            // first page again.
            if (shouldLoad) {
                restartAppending();
            }
            getFiniteAdapter().notifyDataSetChanged();
        }

        public boolean getShouldDataLoad() {
            return mDataShouldLoad;
        }

        public  GuestAdapter getFiniteAdapter(){
            GuestAdapter adapter = (GuestAdapter) getWrappedAdapter();
            return adapter;
        }

        public void refreshGuests() {
            GuestAdapter adapter = (GuestAdapter) getWrappedAdapter();
            adapter.clear();
            mNextPage = "";
            // With the gate off, the next cacheInBackground call returns false until
            // getCrazeGuests enables loading again.
            mDataShouldLoad = false;
            adapter.notifyDataSetChanged();
        }

        /**
         * Used by getCrazeGuests to place OData guests at a chosen index in the wrapped adapter.
         */
        public void add(Guest guest, int index) {
            GuestAdapter adapter = (GuestAdapter) getWrappedAdapter();
            adapter.add(guest, index);
        }

    }

    ///////////////////////////////////////////////////
    //
    // L I F E   C Y C L E   M E T H O D S
    //
    ///////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guests_activity);

        mContext = this;

        mEvent = decodeIntent();
        mActivityName = mEvent.getName();

        InitUtils.initializeImageLoader(this);

        mTracker = ((CrazeApplication) getApplication()).getTracker();
        mTrackerScreenName = getResources().getString(R.string.analytics_guest_screen_name);

        mGuestsListView = (ListView) findViewById(R.id.guests_listview);
        mSocialNetworkGuests = new ArrayList<Guest>();
        // The finite adapter is backed by mSocialNetworkGuests and wrapped by the endless one,
        // which the list uses; inserts go through the wrapper.
        GuestAdapter finiteGuestAdapter = new GuestAdapter(mContext, R.layout.guest_item_clickable, mSocialNetworkGuests);
        mGuestAdapter = new EndlessGuestAdapter(mContext, finiteGuestAdapter, mEvent.getEventId());
        mGuestsListView.setAdapter(mGuestAdapter);
        // Add listener for when a guest is clicked
        mGuestsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                Intent intent = new Intent(mContext, ProfileFragmentActivity.class);
                Guest guest = (Guest) parent.getItemAtPosition(position);
                String serializedUser = UserWrapper.serializeUser(guest.getUser());
                intent.putExtra("SerializedUser", serializedUser);
                // Guests not from the app's own service are flagged as Facebook users for the
                // profile screen.
                intent.putExtra("isFacebookUser", !guest.isCrazeGuest());
                startActivity(intent);

            }

        });
        // Call to retrieve and display craze guests before enabling the endless adapter
        getCrazeGuests(mEvent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reported to both trackers each time the screen starts, under the same screen name.
        AnalyticsUtils.trackScreen(mContext, mTracker, mTrackerScreenName);
        LeanplumUtils.trackScreen(mTrackerScreenName);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // onPrepareOptionsMenu runs before each display of the menu, so the size check inflates it
        // and sets up the action bar only on the first call; it also stores the refresh item that
        // onOptionsItemSelected compares against.
        if (menu.size() == 0) {
            getMenuInflater().inflate(R.menu.menu_guests_activity, menu);
            mActionBar = getSupportActionBar();
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setTitle(mActivityName);
            mRefreshButton = menu.findItem(R.id.menu_refresh);
        }
        return true;
    }
}
