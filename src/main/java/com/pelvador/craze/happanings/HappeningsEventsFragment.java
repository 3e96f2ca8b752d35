/*
 * Shows one scrolling feed of events, whose query, date window, ordering, radius and cache key all
 * follow from the HappeningsEventsFragmentType chosen by one of the initializeAs methods, which
 * the owner must call before the fragment is created. onCreate reloads the last cached rows from
 * SharedPreferences. onCreateView wires an EndlessEventsAdapter that pages through ODataClient
 * results. A pull-to-refresh runs RefreshListView off the UI thread, and the NEARBY feed may also
 * run an automatic update; both end in bindEvents, which replaces the rows and records update
 * stamps through Utils. onPause cancels any refresh and writes up to ten rows back to the cache.
 */
package com.pelvador.craze.happanings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvador.craze.CrazeApplication;
import com.pelvador.craze.MainFragmentActivity;
import com.pelvador.craze.R;
import com.pelvador.craze.entities.CategoryWrapper;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.Id;
import com.pelvador.craze.entities.typeadapters.LocationDeserializer;
import com.pelvador.craze.entities.typeadapters.LocationSerializer;
import com.pelvador.craze.event.EventFragmentActivity;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.httpclients.odata.ODataRequest;
import com.pelvador.craze.lists.EndlessEventsAdapter;
import com.pelvador.craze.lists.EventListElement;
import com.pelvador.craze.lists.ResponseHandler;
import com.pelvador.craze.lists.RsvpOnClickListener;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.utilities.DateTimeUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.pelvador.craze.utilities.Utils;
import com.fourmob.poppyview.PoppyViewHelper;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HappeningsEventsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * TAG is also the prefix of the preference key built by createDistinctiveString and is passed
     * to the Utils update stamps, so renaming the class changes those stored keys.
     */
    private static final String TAG = HappeningsEventsFragment.class.getSimpleName();

    /**
     * Its presence in a Bundle marks that onSaveInstanceState wrote it, which is the only case
     * restoreFragmentViewState acts on.
     */
    private static final String SAVED_STATE_KEY = "saved_state";
    private static final String TYPE_KEY = "type";
    private static final String SEARCH_RADIUS_KEY = "search_radius";

    private static final String SAVED_EVENTS = "_saved_events";

    private SwipeRefreshLayout mPullToRefreshView = null;

    private Tracker mTracker;
    private String mTrackerScreenName;

    /**
     * Holds "_" plus the lowercased system name, for example "_nearby"; it keys the cached rows
     * and the Utils update stamps for this feed.
     */
    private String mDistinctiveString;
    private HappeningsEventsFragmentType mType;
    /**
     * Each initializeAs method overwrites this. PROMOTED, TODAY and TOMORROW store -1, which is
     * passed to the requests unchanged.
     */
    private double mSearchRadius = DEFAULT_SEARCH_RADIUS;

    /**
     * The date window is recomputed from the type before every first-page request, so a long-lived
     * fragment does not keep a stale "now".
     */
    private Date mStartDateFilter;
    private Date mEndDateFilter;

    /**
     * This is the backing list handed to the adapter. It is filled by restoreState and written out
     * by saveState.
     */
    private List<EventListElement> mEventsList;

    private EndlessEventsAdapter mEventsAdapter;

    private View mNoEventsFoundView;

    private Context mContext;
    /**
     * Set in onAttach and used for the Application in onCreate and for the tabs view in
     * initializeEventsListView.
     */
    private static MainFragmentActivity mActivity;

    private LatLng mUserLocation;
    private ListView mEventsListView = null;
    private PoppyViewHelper mPoppyHelper;
    /**
     * updateEventsIfNecessary does nothing while this is true.
     */
    private boolean mFragmentIsPaused;

    /**
     * getStringName and the time filters compare against these ids. Saved state uses the enum
     * ordinal instead, and the declaration order differs, since TRENDING is declared before
     * SUGGESTED.
     */
    private static final int SOON_FRAGMENT_ID = 0;
    private static final int LATER_FRAGMENT_ID = 1;
    private static final int NEARBY_FRAGMENT_ID = 2;
    private static final int SUGGESTED_FRAGMENT_ID = 3;
    private static final int TRENDING_FRAGMENT_ID = 4;
    private static final int WEEKEND_FRAGMENT_ID = 5;
    private static final int PROMOTED_FRAGMENT_ID = 6;
    private static final int TODAY_FRAGMENT_ID = 7;
    private static final int TOMORROW_FRAGMENT_ID = 8;

    private static final double DEFAULT_SEARCH_RADIUS = 15000d;
    private static final double NEARBY_EVENTS_SEARCH_RADIUS = 12000d;

    /**
     * System names feed mDistinctiveString and the tracker screen name; for example "Featured"
     * gives the key part "_featured" and the screen "Featured Screen".
     */
    public static final String SOON_FRAGMENT_NAME = "Soon";
    public static final String LATER_FRAGMENT_NAME = "Later";
    public static final String NEARBY_FRAGMENT_NAME = "Nearby";
    public static final String SUGGESTED_FRAGMENT_NAME = "Suggested";
    public static final String TRENDING_FRAGMENT_NAME = "Trending";
    public static final String WEEKEND_FRAGMENT_NAME = "Weekend";
    public static final String PROMOTED_FRAGMENT_NAME = "Featured";
    public static final String TODAY_FRAGMENT_NAME = "Today";
    public static final String TOMORROW_FRAGMENT_NAME = "Tomorrow";

    private String mApiUrl;

    public static final int PROFILE_FRAGMENT_PARENT = 3;

    /**
     * Background task that reloads the first page of events
     */
    private RefreshListView mRefreshView;

    /**
     * Each constant pairs a numeric id with a fixed system name; the display title is resolved
     * only when first asked for.
     */
    public enum HappeningsEventsFragmentType{
        SOON(SOON_FRAGMENT_ID, SOON_FRAGMENT_NAME),
        LATER(LATER_FRAGMENT_ID, LATER_FRAGMENT_NAME),
        NEARBY(NEARBY_FRAGMENT_ID, NEARBY_FRAGMENT_NAME),
        TRENDING(TRENDING_FRAGMENT_ID, TRENDING_FRAGMENT_NAME),
        SUGGESTED(SUGGESTED_FRAGMENT_ID, SUGGESTED_FRAGMENT_NAME),
        WEEKEND(WEEKEND_FRAGMENT_ID, WEEKEND_FRAGMENT_NAME),
        PROMOTED(PROMOTED_FRAGMENT_ID, PROMOTED_FRAGMENT_NAME),
        TODAY(TODAY_FRAGMENT_ID, TODAY_FRAGMENT_NAME),
        TOMORROW(TOMORROW_FRAGMENT_ID, TOMORROW_FRAGMENT_NAME);

        private int mType;
        private String mStringName;
        private String mSystemStringName;

        /**
         * mStringName is left null here so getStringName can resolve it lazily.
         */
        HappeningsEventsFragmentType(int type, String stringName){
            this.mType = type;
            this.mSystemStringName = stringName;
        }

        public int getType(){
            return mType;
        }

        public String getSystemStringName(){return mSystemStringName;}

        /**
         * The first non-null result is cached in the enum constant, which is shared by every
         * fragment, so later calls ignore ctx. SOON, LATER and TRENDING read string resources, and
         * the other types go through LeanplumUtils.getLocalizedValue. A null result is not cached,
         * so the next call tries again.
         */
        public String getStringName(Context ctx){
            if(mStringName != null){
                return mStringName;
            }

            if(this.mType == SOON_FRAGMENT_ID){
                mStringName = ctx.getResources().getString(R.string.tab_title_soon);
            }
            else if(this.mType == LATER_FRAGMENT_ID){
                mStringName = ctx.getResources().getString(R.string.tab_title_later);
            }
            else if(this.mType == NEARBY_FRAGMENT_ID){
                mStringName = LeanplumUtils.getLocalizedValue(CrazeApplication.sFeedNearbyTitle);
            }
            else if(this.mType == PROMOTED_FRAGMENT_ID){
                mStringName = LeanplumUtils.getLocalizedValue(CrazeApplication.sFeedFeaturedTitle);
            }
            else if(this.mType == TODAY_FRAGMENT_ID){
                mStringName = LeanplumUtils.getLocalizedValue(CrazeApplication.sFeedTodayTitle);
            }
            else if(this.mType == TOMORROW_FRAGMENT_ID){
                mStringName = LeanplumUtils.getLocalizedValue(CrazeApplication.sFeedTomorrowTitle);
            }
            else if(this.mType == SUGGESTED_FRAGMENT_ID){
                mStringName = LeanplumUtils.getLocalizedValue(CrazeApplication.sFeedSuggestedTitle);
            }
            else if(this.mType == TRENDING_FRAGMENT_ID){
                mStringName = ctx.getResources().getString(R.string.tab_title_trending);
            }
            else if(this.mType == WEEKEND_FRAGMENT_ID){
                mStringName = LeanplumUtils.getLocalizedValue(CrazeApplication.sFeedWeekendTitle);
            }

            return mStringName;
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mContext = activity;
        // The cast requires the host to be a MainFragmentActivity; any other activity fails here
        // with ClassCastException.
        mActivity = (MainFragmentActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CrazeApplication app = (CrazeApplication) mActivity.getApplication();
        mTracker = app.getTracker();
        // enable AdID Collection
        mTracker.enableAdvertisingIdCollection(true);

        // A fresh task is created so onPause can cancel it even when no refresh has run.
        mRefreshView = new RefreshListView();

        // This must run before restoreState. After recreation, mDistinctiveString, and with it the
        // preference key restoreState reads, is only set by restoring the Bundle.
        restoreFragmentViewState(savedInstanceState);
        restoreState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.happenings_events_fragment, container, false);

        restoreFragmentViewState(savedInstanceState);

        // This must be set before initializeEventsListView, which passes it to the adapter's
        // tracker info.
        mTrackerScreenName = mType.getSystemStringName() + " Screen";

        // set up the events list and pull to refresh
        initializeEventsListView(v);

        // nearby events may need an update right after initializing
        if(mType == HappeningsEventsFragmentType.NEARBY) {
            // Posting through the view delays the check by 500 ms, until after the view is in
            // place.
            v.postDelayed(new Runnable() {
                public void run() {
                    updateEventsIfNecessary();
                }
            }, 500);
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only results carrying a serialized event update the list; the request code and result
        // code are not checked.
        if (data != null && data.hasExtra("serialized_event")) {
            String selectedEventSerialized = data.getStringExtra("serialized_event");
            EventWrapper event = EventWrapper.gsonDeserializeEvent(selectedEventSerialized);

            // The stored index is shifted down by one before use. A missing extra gives -1, and
            // the update is skipped.
            int position = data.getIntExtra("list_index", 0) - 1;

            if (position >= 0 && position < mEventsAdapter.getFiniteAdapter().getCount()) {
                EventListElement previousEvent = (EventListElement) mEventsAdapter.getFiniteAdapter().getItem(position);
                // The updated event keeps the distance of the row it replaces, so it is not
                // re-measured.
                EventListElement newEvent = new EventListElement(event, previousEvent.getDistance());

                // Removing and inserting at the same index keeps the row in place while swapping
                // in the new data.
                mEventsAdapter.getFiniteAdapter().remove(previousEvent);
                mEventsAdapter.getFiniteAdapter().insert(newEvent, position);

                mEventsAdapter.notifyDataSetChanged();
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * This acts only on Bundles marked by SAVED_STATE_KEY. Location is rebuilt only when "lat"
     * exists, since getDouble returns 0.0 for a missing key and would otherwise produce a false
     * location.
     */
    private void restoreFragmentViewState(Bundle savedInstanceState){
        if(savedInstanceState != null
                && savedInstanceState.containsKey(SAVED_STATE_KEY)) {

            double lat = savedInstanceState.getDouble("lat");
            double lng = savedInstanceState.getDouble("lng");
            LatLng userLocation = savedInstanceState.containsKey("lat") ? new LatLng(lat, lng) : null;

            int typeN = savedInstanceState.getInt(TYPE_KEY);
            // The type is restored by ordinal, so reordering the enum constants would restore the
            // wrong feed from an existing Bundle.
            this.mType = HappeningsEventsFragmentType.values()[typeN];

            initialize(mType.getSystemStringName(), userLocation);
            // The radius is applied after initialize, replacing any value set earlier.
            this.mSearchRadius = savedInstanceState.getDouble(SEARCH_RADIUS_KEY);
        }
    }

    /**
     * For example, "Weekend" becomes "_weekend". Lowercasing uses the device's default locale.
     */
    public static String transformFragmentsName(String name){
        name = "_" + name.toLowerCase(Locale.getDefault());

        return name;
    }

    private void initialize(String distinctiveString, LatLng userLocation){
        mDistinctiveString = transformFragmentsName(distinctiveString);

        mUserLocation = userLocation;
    }

    /**
     * Each initializeAs method sets the type, the key part and the location, then the radius for
     * that feed; one of them must run before onCreate.
     */
    public void initializeAsSuggestedFragment(LatLng userLocation){
        mType = HappeningsEventsFragmentType.SUGGESTED;
        initialize(mType.getSystemStringName(), userLocation);

        mSearchRadius = DEFAULT_SEARCH_RADIUS;
    }

    public void initializeAsTrendingFragment(LatLng userLocation){
        mType = HappeningsEventsFragmentType.TRENDING;
        initialize(mType.getSystemStringName(), userLocation);

        mSearchRadius = DEFAULT_SEARCH_RADIUS;
    }

    public void initializeAsWeekendFragment(LatLng userLocation){
        mType = HappeningsEventsFragmentType.WEEKEND;
        initialize(mType.getSystemStringName(), userLocation);

        mSearchRadius = DEFAULT_SEARCH_RADIUS;
    }

    public void initializeAsSoonFragment(LatLng userLocation){
        mType = HappeningsEventsFragmentType.SOON;
        initialize(mType.getSystemStringName(), userLocation);

        mSearchRadius = DEFAULT_SEARCH_RADIUS;
    }

    public void initializeAsLaterFragment(LatLng userLocation){
        mType = HappeningsEventsFragmentType.LATER;
        initialize(mType.getSystemStringName(), userLocation);

        mSearchRadius = DEFAULT_SEARCH_RADIUS;
    }

    public void initializeAsNearbyFragment(LatLng userLocation){
        mType = HappeningsEventsFragmentType.NEARBY;
        initialize(mType.getSystemStringName(), userLocation);

        mSearchRadius = NEARBY_EVENTS_SEARCH_RADIUS;
    }

    public void initializeAsPromotedFragment(LatLng userLocation) {
        mType = HappeningsEventsFragmentType.PROMOTED;
        initialize(mType.getSystemStringName(), userLocation);

        // PROMOTED, TODAY and TOMORROW all store -1 as their radius.
        mSearchRadius = -1;
    }

    public void initializeAsTodayFragment(LatLng userLocation){
        mType = HappeningsEventsFragmentType.TODAY;
        initialize(mType.getSystemStringName(), userLocation);

        mSearchRadius = -1;
    }

    public void initializeAsTomorrowFragment(LatLng userLocation){
        mType = HappeningsEventsFragmentType.TOMORROW;
        initialize(mType.getSystemStringName(), userLocation);

        mSearchRadius = -1;
    }

    private void initializeEventsListView(final View v){
        mPullToRefreshView = (SwipeRefreshLayout) v.findViewById(R.id.ptr_layout);
        mEventsListView = (ListView) v.findViewById(R.id.happenings_events_pull_listview);
        mNoEventsFoundView = v.findViewById(R.id.no_events_found);

        // Rows restored from the cache are kept, so they show before any network load.
        if(mEventsList == null) {
            mEventsList = new ArrayList<>();
        }

        RsvpOnClickListener rsvpListener = new RsvpOnClickListener() {
            @Override
            public void onClick(View v) {
                // getEventId and getUserHasJoined come from the listener's own state.
                rsvpEvent(getEventId(), getUserHasJoined());
            }
        };
        // The adapter's own paging requests go through this builder. It drops userId and statuses
        // and parses the response into rows measured against the given location.
        EndlessEventsAdapter.EndlessRequestBuilder requestBuilder = new EndlessEventsAdapter.EndlessRequestBuilder() {
            @Override
            public ODataRequest createEndlessRequest(Context context, String apiUrl, int success, int skip, int take, String filter, String searchQuery, LatLng userLocation, double radius, Date startDate, Date endDate, List<CategoryWrapper> categories, Id userId, EventWrapper.AttendanceType[] statuses) {
                return ODataClient.getEvents(context,apiUrl, success, skip, take, filter, searchQuery, userLocation, radius, startDate, endDate, categories);
            }
            @Override
            public ArrayList<EventListElement> parseEventListElements(String responseString, LatLng userLocation) {
                return EventListElement.getEventElements(EventWrapper.parseDtoEvents(responseString), userLocation);
            }
        };
        // Cover display is only turned on for the PROMOTED, TODAY and TOMORROW feeds.
        boolean showCover = mType == HappeningsEventsFragmentType.PROMOTED || mType == HappeningsEventsFragmentType.TODAY || mType == HappeningsEventsFragmentType.TOMORROW;
        mEventsAdapter = new EndlessEventsAdapter(v.getContext(), mEventsList, rsvpListener, requestBuilder, getGroupHeaderLabel(), showCover);

        // Only SUGGESTED uses the recommendations path; every other type queries "Events".
        if(mType != HappeningsEventsFragmentType.SUGGESTED) {
            mApiUrl = "Events";
        } else {
            mApiUrl = "Recommendations/Events";
        }

        mEventsAdapter.setApiUrl(mApiUrl);
        // The adapter calls back here to show or hide the empty view.
        mEventsAdapter.setNoEventsHandler(new ResponseHandler() {
            @Override
            public void run() {
                handleEventCount(getEventsCount(), getEventAdapterCount());
            }
        });
        mEventsAdapter.setTrackerInfo(mTracker, mTrackerScreenName);

        mStartDateFilter = getStartTimeFilter(this.mType);
        mEndDateFilter = getEndTimeFilter(this.mType);

        mEventsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EventListElement el = (EventListElement) parent.getItemAtPosition(position);

                Intent myIntent = new Intent(view.getContext(), EventFragmentActivity.class);
                EventWrapper.addInfoToIntent(myIntent, el, position, 1);

                startActivityForResult(myIntent, 5);
            }
        });

        // The spacer header is the tab height minus one divider, so the first row starts below the
        // tabs. Because it sits at list position 0, every item position is shifted by one.
        int actionBarHeight = (int)mContext.getResources().getDimension(R.dimen.default_tabs_height);
        actionBarHeight -= mEventsListView.getDividerHeight();
        View headerView = new View(mContext);
        headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, actionBarHeight));
        // Passing false makes the spacer unselectable.
        mEventsListView.addHeaderView(headerView, null, false);

        mEventsListView.setAdapter(mEventsAdapter);
        mEventsAdapter.setUserLocation(mUserLocation);
        // An empty list gets a filter that clears the adapter and a full load. Cached rows are
        // kept, and only the filter is set so later pages follow on.
        if(mEventsList.isEmpty()) {
            mEventsAdapter.setDefaultSearchFilter(EventWrapper.FILTERS[0], "", getUserLocation(), mSearchRadius, mStartDateFilter, mEndDateFilter, null, null, null, getOrderByString());

            mEventsAdapter.setDataShouldLoad(true);
        }
        else {
            mEventsAdapter.setDefaultJsonFilterWithoutClearing(EventWrapper.FILTERS[0], "", getUserLocation(), mSearchRadius, mStartDateFilter, mEndDateFilter, null, null, null, getOrderByString());
        }

        View headerTabs = mActivity.findViewById(R.id.tabs);
        mPoppyHelper = new PoppyViewHelper(mActivity, PoppyViewHelper.PoppyViewPosition.TOP);
        mPoppyHelper.createPoppyViewOnListView(mEventsListView, headerTabs);

        // Positions 0 and 1 are the spacer and the first row, so the tabs are shown when the list
        // is at or near its top.
        if(mEventsListView.getFirstVisiblePosition() < 2){
            mPoppyHelper.showPoppyView();
        }

        mPullToRefreshView.setOnRefreshListener(this);
        mPullToRefreshView.setColorSchemeResources(R.color.accent_color_darker, R.color.accent_color_darker,
                R.color.accent_color, R.color.accent_color_darker);

        // The spinner travels from the spacer height to 1.2 times that height; for example, 119 px
        // gives an end offset of (int)142.8 = 142.
        mPullToRefreshView.setProgressViewOffset(false, actionBarHeight, (int)(actionBarHeight * 1.2));
    }

    /**
     * A true flag subscribes; false unsubscribes.
     */
    public void rsvpEvent(Id eventId, boolean userHasJoined){
        if(userHasJoined) {
            subscribeForEvent(eventId);
        } else {
            unsubscribeFromEvent(eventId);
        }
    }

    private void subscribeForEvent(Id eventId){
        throw new UnsupportedOperationException();
    }

    private void unsubscribeFromEvent(Id eventId){
        throw new UnsupportedOperationException();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This re-enables updateEventsIfNecessary after a pause.
        mFragmentIsPaused = false;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle){
        super.onSaveInstanceState(bundle);

        // The type is stored by ordinal, along with the radius and the marker key; the location is
        // written only when known, matching the "lat" check on restore.
        if(bundle != null && mType != null) {
            bundle.putInt(TYPE_KEY, mType.ordinal());
            bundle.putDouble(SEARCH_RADIUS_KEY, mSearchRadius);
            bundle.putBoolean(SAVED_STATE_KEY, true);

            if(mUserLocation != null) {
                bundle.putDouble("lat", mUserLocation.latitude);
                bundle.putDouble("lng", mUserLocation.longitude);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mFragmentIsPaused = true;
        // Cancelling stops a pending refresh from binding rows after the pause.
        mRefreshView.cancel(true);
        // Passing false caps the cache at ten rows.
        saveState(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override public void onDestroyView() {
        // This stops the spinner before the view hierarchy is torn down.
        mPullToRefreshView.setRefreshing(false);
        super.onDestroyView();
    }

    /**
     * For example, TAG with "_nearby" gives "HappeningsEventsFragment_nearby_saved_events".
     */
    public static String createDistinctiveString(String distinctivePart){
        String distrinctiveString = TAG + distinctivePart + SAVED_EVENTS;

        return distrinctiveString;
    }

    @SuppressWarnings("unchecked")
    private void restoreState(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String restoreStringPart = createDistinctiveString(mDistinctiveString);

        // A missing key yields "[]", so the list starts empty rather than null.
        String deserializedEvents = prefs.getString(restoreStringPart, "[]");

        // This configuration must match saveState. Only @Expose fields are read, and LatLng goes
        // through LocationDeserializer.
        Gson gsonLoader = new GsonBuilder()
                .serializeNulls()
                .registerTypeAdapter(LatLng.class, new LocationDeserializer())
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        Type type = new TypeToken<List<EventListElement>>(){}.getType();

        mEventsList = gsonLoader.fromJson(deserializedEvents, type);
    }

    private void saveState(boolean saveAll){
        String saveStringPart = createDistinctiveString(mDistinctiveString);

        Gson gsonLoader = new GsonBuilder()
                .serializeNulls()
                .registerTypeAdapter(LatLng.class, new LocationSerializer())
                .excludeFieldsWithoutExposeAnnotation()
                .create();

        List<EventListElement> eventList = mEventsList;
        // Only the first ten rows are cached unless saveAll is set; 25 rows store the first 10,
        // and 7 rows store all 7.
        if(!saveAll && mEventsList.size() >= 10){
            // subList is a view of mEventsList and is serialized at once, before the list can
            // change.
            eventList = mEventsList.subList(0,10);
        }
        String serializedEvents = gsonLoader.toJson(eventList);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();

        if(prefs.contains(saveStringPart)){
            editor.remove(saveStringPart);
        }
        editor.putString(saveStringPart, serializedEvents);
        // apply writes to disk asynchronously, so onPause is not blocked.
        editor.apply();
    }

    public void updateEventsIfNecessary () {
        try {
            if (!mFragmentIsPaused) {
                // Any spinner still showing is stopped first; performAutomaticUpdate turns it on
                // again if it runs.
                mPullToRefreshView.setRefreshing(false);

                boolean updateIsNeeded = Utils.checkIfUpdateIsNeeded(mContext, TAG, mDistinctiveString, mUserLocation);
                // An update runs only when the adapter already has rows and the Utils stamps for
                // this TAG, key and location call for one.
                boolean isRefreshable = mEventsAdapter.getCount() > 0;
                if (updateIsNeeded && isRefreshable) {
                    performAutomaticUpdate();
                }
            }
        }
        catch(NullPointerException ex) {
            ex.printStackTrace();
            if(mPullToRefreshView != null) {
                mPullToRefreshView.setRefreshing(false);
            }
        }
    }

    private void performAutomaticUpdate() throws NullPointerException{
        if(!mPullToRefreshView.isRefreshing())
            mPullToRefreshView.setRefreshing(true);

        // The window is recomputed so "now" based bounds are current.
        this.mStartDateFilter = getStartTimeFilter(this.mType);
        this.mEndDateFilter = getEndTimeFilter(this.mType);
        // This requests only the first page, skip 0 and take 10, with the same ordering, location,
        // radius and window the adapter uses.
        ODataRequest request = ODataClient.getEvents(mContext, mApiUrl, EventWrapper.FILTERS[0], 0, 10, getOrderByString(), "", getUserLocation(), mSearchRadius, mStartDateFilter, mEndDateFilter, null);
        request.execute(new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, String content){
                // Non-200 successes are ignored and leave the current rows.
                if(statusCode == 200){
                    bindEvents(content);
                }
            }

            @Override public void onFinish(){
                // onFinish runs after both success and failure, so the spinner always stops.
                mPullToRefreshView.setRefreshing(false);
                super.onFinish();
            }

            @Override
            public void onFailure(Throwable error, String content){
                Toast.makeText(mContext, R.string.error_events_fetch_failure, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void handleEventCount(int eventCount, int eventsInAdapterCount){
        // The empty view is shown only when both counts are zero or less.
        if(eventCount <= 0 && eventsInAdapterCount <= 0) {
            mNoEventsFoundView.setVisibility(View.VISIBLE);
        } else {
            mNoEventsFoundView.setVisibility(View.GONE);
        }
    }

    /**
     * Non-null content replaces every row with the parsed first page. Null content keeps the
     * current rows and shows an error toast.
     */
    private void bindEvents(String content){
        if(content != null) {
            ArrayList<EventListElement> eventListElements = EventListElement.getEventElements(EventWrapper.parseDtoEvents(content), mUserLocation);

            // The rows being replaced are not counted, since the adapter is cleared below and
            // will hold only the new rows.
            handleEventCount(eventListElements.size(), 0);

            mEventsAdapter.clear();
            // The adapter is cleared, marked so its loaded data is treated as invalid, and then
            // refilled.
            mEventsAdapter.setInvalidateLoadedData(true);
            // Builds below API 11 add rows one at a time.
            if(Build.VERSION.SDK_INT >= 11){
                mEventsAdapter.getFiniteAdapter().addAll(eventListElements);
            }
            else {
                for (EventListElement e : eventListElements) {
                    mEventsAdapter.getFiniteAdapter().add(e);
                }
            }
            // This sets the paging filter without clearing, so the adapter continues after these
            // rows.
            mEventsAdapter.setDefaultJsonFilterWithoutClearing(EventWrapper.FILTERS[0], "", getUserLocation(), mSearchRadius, mStartDateFilter, mEndDateFilter, null, null, null, getOrderByString());
            // Loading of later pages is switched back on 500 ms later.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                     mEventsAdapter.setDataShouldLoad(true);
                }
            }, 500);

            // The update is recorded under the same TAG and key that updateEventsIfNecessary
            // checks.
            Utils.changeForceLocationUpdateStamp(mContext, TAG, mDistinctiveString, mUserLocation);

            Utils.saveLastUpdateStamp(mContext, TAG, mDistinctiveString);
        }
        else{
            handleEventCount(0, mEventsAdapter.getCount());
            Toast.makeText(mContext, R.string.error_events_fetch_failure, Toast.LENGTH_SHORT).show();
        }

        mPullToRefreshView.setRefreshing(false);
    }

    @Override
    public void onRefresh(){
        // AsyncTask instances execute only once, so each pull creates a new one. The field keeps
        // it so onPause can cancel it.
        mRefreshView = new RefreshListView();
        mRefreshView.execute();
    }

    public LatLng getUserLocation(){
        LatLng userLocation = null;
        // SUGGESTED requests are sent without a location.
        if(!(mType == HappeningsEventsFragmentType.SUGGESTED)){
            userLocation = mUserLocation;
        }
        return userLocation;
    }

    public void setUserLocation(LatLng userLocation, Context activity, boolean updateFragment){
        mUserLocation = userLocation;
        // When asked, this records a forced-update stamp so a later updateEventsIfNecessary can
        // react to the new location.
        if(updateFragment)
            Utils.addForceLocationUpdateStamp(activity, TAG, mDistinctiveString, mUserLocation);
    }

    public HappeningsEventsFragmentType getType(){
        return mType;
    }

    public void showTabs(){
        // The tabs are shown only when the view exists and the list is near its top.
        if(mEventsListView != null && mEventsListView.getFirstVisiblePosition() < 2) {
            mPoppyHelper.showPoppyView();
        }
    }

    /**
     * SOON ends two days from now. TODAY ends three hours after the start of the day one day
     * ahead, and TOMORROW ends three hours after the start of the day two days ahead. WEEKEND ends
     * at the next weekend's end; other types get null.
     */
    private Date getEndTimeFilter(HappeningsEventsFragmentType aType){
        Date dateFilter = null;

        if(aType.getType() == HappeningsEventsFragmentType.SOON.getType()){
            dateFilter = DateTimeUtils.getNDaysFromNowTimeDate(2);
        }
        else if(aType.getType() == HappeningsEventsFragmentType.LATER.getType()){
            dateFilter = null;
        }
        else if(aType.getType() == HappeningsEventsFragmentType.NEARBY.getType()){
            dateFilter = null;
        }
        else if(aType.getType() == HappeningsEventsFragmentType.PROMOTED.getType()){
            dateFilter = null;
        }
        else if(aType.getType() == HappeningsEventsFragmentType.TODAY.getType()){
            Calendar todayLate = DateTimeUtils.getStartOfDay(DateTimeUtils.getNDaysFromNowTimeDate(1));
            todayLate.add(Calendar.HOUR_OF_DAY, 3);
            dateFilter = todayLate.getTime();
        }
        else if(aType.getType() == HappeningsEventsFragmentType.TOMORROW.getType()){
            Calendar todayLate = DateTimeUtils.getStartOfDay(DateTimeUtils.getNDaysFromNowTimeDate(2));
            todayLate.add(Calendar.HOUR_OF_DAY, 3);
            dateFilter = todayLate.getTime();
        }
        else if(aType == HappeningsEventsFragmentType.SUGGESTED){
            dateFilter = null;
        }
        else if(aType == HappeningsEventsFragmentType.TRENDING){
            dateFilter = null;
        }
        else if(aType == HappeningsEventsFragmentType.WEEKEND){
            dateFilter = DateTimeUtils.getNextWeekendEnd().getTime();
        }

        return dateFilter;
    }

    /**
     * LATER starts where SOON ends, two days ahead. TOMORROW starts three hours after the start of
     * the day one day ahead, which is where TODAY ends. WEEKEND starts at the next weekend's
     * start, SUGGESTED has no start, and the other types start now.
     */
    private Date getStartTimeFilter(HappeningsEventsFragmentType aType){
        Date dateFilter = null;

        if(aType.getType() == HappeningsEventsFragmentType.SOON.getType()){
            dateFilter = DateTimeUtils.now();
        }
        else if(aType.getType() == HappeningsEventsFragmentType.LATER.getType()){
            dateFilter = DateTimeUtils.getNDaysFromNowTimeDate(2);
        }
        else if(aType.getType() == HappeningsEventsFragmentType.NEARBY.getType()){
            dateFilter = DateTimeUtils.now();
        }
        else if(aType.getType() == HappeningsEventsFragmentType.PROMOTED.getType()){
            dateFilter = DateTimeUtils.now();
        }
        else if(aType.getType() == HappeningsEventsFragmentType.TODAY.getType()){
            dateFilter = DateTimeUtils.now();
        }
        else if(aType.getType() == HappeningsEventsFragmentType.TOMORROW.getType()){
            Calendar todayLate = DateTimeUtils.getStartOfDay(DateTimeUtils.getNDaysFromNowTimeDate(1));
            todayLate.add(Calendar.HOUR_OF_DAY, 3);
            dateFilter = todayLate.getTime();
        }
        else if(aType == HappeningsEventsFragmentType.SUGGESTED){
            dateFilter = null;
        }
        else if(aType == HappeningsEventsFragmentType.TRENDING){
            dateFilter = DateTimeUtils.now();
        }
        else if(aType == HappeningsEventsFragmentType.WEEKEND){
            dateFilter = DateTimeUtils.getNextWeekendStart().getTime();
        }

        return dateFilter;
    }

    /**
     * TRENDING sorts by descending score, SUGGESTED sends no ordering, and all other types sort by
     * start date.
     */
    private String getOrderByString(){
        String aReturn = "DateStart";

        if(mType == HappeningsEventsFragmentType.TRENDING){
            aReturn = "ZScore desc";
        }
        else if(mType == HappeningsEventsFragmentType.SUGGESTED){
            aReturn = null;
        }

        return aReturn;
    }

    /**
     * Only WEEKEND gets a label. From Friday to Sunday it reads as next weekend; on other days it
     * reads as this weekend.
     */
    private String getGroupHeaderLabel(){
        String aReturn = null;

        if(mType == HappeningsEventsFragmentType.WEEKEND){
            Calendar nowDate = Calendar.getInstance();
            int dayOfWeek = nowDate.get(Calendar.DAY_OF_WEEK);

            if(dayOfWeek == Calendar.FRIDAY || dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
                // Later weekend
                aReturn = mContext.getResources().getString(R.string.label_next_weekend);
            }
            else{
                // This weekend
                aReturn = mContext.getResources().getString(R.string.label_this_weekend);
            }
        }

        return aReturn;
    }

    /**
     * doInBackground fetches the first page synchronously off the UI thread. onPostExecute then
     * hands the body to bindEvents on the UI thread; a cancelled task skips onPostExecute.
     */
    private class RefreshListView extends AsyncTask<Void, Void, String[]>{
        @Override
        protected void onPostExecute(String[] result){
            bindEvents(result[0]);
        }

        @Override
        protected String[] doInBackground(Void... params){
            String[] toReturn = new String[1];

            // The date filters are written here from the background thread before the request is
            // built.
            mStartDateFilter = getStartTimeFilter(mType);
            mEndDateFilter = getEndTimeFilter(mType);
            toReturn[0] = ODataClient.getEvents(mContext, mApiUrl, EventWrapper.FILTERS[0], 0, 10, getOrderByString(), "", getUserLocation(), mSearchRadius, mStartDateFilter, mEndDateFilter, null).executeSynchronous();

            return toReturn;
        }
    }
}
