/*
 * Shows events as markers on a Google map and searches a server for events around the camera
 * target, within a date window chosen in a toolbar spinner. Every search path (the search button,
 * a submitted query, the spinner, a category tap, refresh, a search intent) ends in
 * searchForEventsOrClusters. Its response goes to handleQuery, which swaps the markers through
 * addMapMarker and removeMapMarkers. Those two methods keep mCurrentMarkers and the id-keyed
 * mMarkerToCustomMarker in step for the info window adapters and click handlers. When the heat
 * toggle is on, each camera change starts a worker thread that builds a bitmap, and a main-thread
 * Handler then places it as a ground overlay. Location updates feed LocationUtils and move the
 * camera, and results from the event and create-event screens remove, reload or clear markers.
 */
package com.pelvador.craze.heatmap;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.pelvador.craze.CrazeApplication;
import com.pelvador.craze.R;
import com.pelvador.craze.createevent.CreateEventFragmentActivity;
import com.pelvador.craze.entities.CategoryWrapper;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.Id;
import com.pelvador.craze.entities.Provider;
import com.pelvador.craze.event.EventFragmentActivity;
import com.pelvador.craze.heatmap.infowindows.ClusterInfoWindowAdapter;
import com.pelvador.craze.heatmap.infowindows.EventInfoWindowAdapter;
import com.pelvador.craze.heatmap.markers.ClusterMapMarker;
import com.pelvador.craze.heatmap.markers.EventMapMarker;
import com.pelvador.craze.heatmap.markers.IMarker;
import com.pelvador.craze.httpclients.FourSquareClient;
import com.pelvador.craze.httpclients.VenueLoadCallback;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.httpclients.odata.ODataRequest;
import com.pelvador.craze.lists.CategoriesView;
import com.pelvador.craze.lists.EventListElement;
import com.pelvador.craze.lists.OnFiltersChangedListener;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.CustomLeanplumActivity;
import com.pelvador.craze.utilities.DateTimeUtils;
import com.pelvador.craze.utilities.GeoUtils;
import com.pelvador.craze.utilities.InitUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.pelvador.craze.utilities.LocationUtils;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/*
 * Map activity that shows events as markers, with an optional heat overlay,
 * and lets the user search for events.
 */
public class HeatMap extends CustomLeanplumActivity implements MenuItemCompat.OnActionExpandListener,
        GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMapLongClickListener,
        LocationListener {

    private final static String TAG = "HeatMap";

    /**
     * Spinner positions. mSelectedFilter is compared against these in getStartDateFilter and
     * getEndDateFilter to pick the date window of a search.
     */
    private static final int LATER = 2;
    private static final int TODAY = 0;
    private static final int TOMORROW = 1;

    /**
     * Bundle keys that onSaveInstanceState writes and onRestoreInstanceState reads for the map
     * center and zoom.
     */
    private static final String LATITUDE_KEY = "lat";
    private static final String LONGTITUDE_KEY = "lng";
    private static final String ZOOMLEVEL_KEY = "zoom";
    private static final String PARENT = "parent";

    /**
     * Page size for a full map search; the as-you-type suggestion request in
     * executeTextChangeQuery asks for only 4.
     */
    private static final int MAX_EVENTS_COUNT = 30;
    /** Parent type definitions **/
    private static final int MAP_FRAGMENT_PARENT = 0;

    /**
     * Used as the first camera zoom, as the fallback in onRestoreInstanceState and as the zoom for
     * every camera move in onLocationChanged.
     */
    private static final int DEFAULT_ZOOM_LEVEL = 15;
    
    /**
     * Passed to HeatBitmapFactory as the radius of each heat dot.
     */
    private final static float DEFAULT_DOT_RADIUS = 50f;
    /**
     * 1000 * 60 * 30 ms is 1,800,000 ms, which is 30 minutes.
     */
    private final static long MIN_GPS_UPDATE_TIME = 1000 * 60 * 30;
    private final static float MIN_GPS_UPDATE_METERS = 800;
    /**
     * Upper bound for getSearchRadius(), in the units GeoUtils.getBiggerScreenSide returns. Both
     * request paths show a toast and send nothing above it, so a map zoomed out too far cannot be
     * searched.
     */
    private final static int MAX_SEARCH_RADIUS = 3000;

    /**
     * Set by toggleHeatMap. setUpMap checks it before starting a bitmap thread, and the handler
     * checks it before adding an overlay, so a late bitmap is dropped once the toggle is off.
     */
    private boolean mShowHeatmap = false;
    /**
     * Set by toggleClusters. While true, handleQuery builds no event markers from the response.
     */
    private boolean mClustersAreVisible = false;
    /**
     * Number of full searches in flight. The progress view is hidden only when this drops to zero.
     * For example, with two requests pending the count is 2, and after the first reply it is 1, so
     * the indicator stays visible.
     */
    private int mLoadedIndicators = 0;
    private int mSelectedFilter = 0;
    /**
     * Text of the latest query. handleTextChangeQuery compares against it to drop replies to older
     * keystrokes, and the search view is refilled with it on expand.
     */
    private String mLastSentQuery = "";

    /**
     * Created in initialize() on the main thread, so its messages run there. The heat worker
     * thread sends message 1 to it once a bitmap is ready.
     */
    private static Handler sBitmapHandler;

    private CategoriesView mCategoriesView;

    private Button mNewEventHereButton;
    private ActionBar mActionBar;
    private Context mContext;

    private Marker mNewEventHereMarker;
    private MenuItem mCreateEventButton, mSearchMenuItem;
    private MenuItem mRefreshButton;

    private View mProgressIndicator;
    private VisibleRegion mRegion;

    /**
     * Every marker passed to addMapMarker, including ones added while mMap is still null, which
     * then have no Google marker.
     */
    private ArrayList<IMarker> mCurrentMarkers;
    /**
     * Maps a Google Marker id to its event or cluster marker. The same instance is handed to the
     * info window adapters, so each add and remove must update it together with mCurrentMarkers.
     */
    private HashMap<String, IMarker> mMarkerToCustomMarker = new HashMap<String, IMarker>();

    private DisplayMetrics mFragmentMetrics;

    private GoogleMap mMap;
    private GroundOverlay mHeatOverlay;
    private HeatBitmapFactory mHeatBitmapFactory;
    /**
     * Updated on each camera change and saved in the instance bundle. The heat bitmap is computed
     * around it and the overlay is centered on it.
     */
    private LatLng mMapCenter = new LatLng(0, 0);
    /**
     * Random points from createDemoEntries; they are the only input of the heat bitmap thread.
     */
    private List<HeatPoint> mDemoHeatPoints;
    private float mZoomLevel = DEFAULT_ZOOM_LEVEL, mDotRadius = DEFAULT_DOT_RADIUS;
    private LocationManager mLocationManager;


    private SearchView mSearchView;
    private Toolbar mToolbar;

    /**
     * At most one runs at a time: setUpMap stops and joins any live thread before starting
     * another.
     */
    private CreateHeatBitmapThread mBitmapThread;
    /**
     * Written by the worker thread and read on the main thread by addHeatOverlay after the handler
     * message arrives.
     */
    private Bitmap mHeatBitmap;

    private Tracker mTracker;
    private String mTrackerScreenName;


    /*
     * Something to be executed when new map pins are loaded.
     */
    private Runnable mOnNewMapPinLoadedListener = new Runnable() {
        @Override
        public void run() {
            // set new icon for map pins
            for (IMarker mapMarker : mCurrentMarkers) {
                EventMapMarker eventElement = (EventMapMarker) mapMarker;
                mapMarker.getMarker().setIcon(eventElement.getIcon());
            }
        }
    };

    /*
     * Initialize the members with their default values.
     */
    public void initialize() {
        mZoomLevel = DEFAULT_ZOOM_LEVEL;
        mDotRadius = DEFAULT_DOT_RADIUS;
        mFragmentMetrics = new DisplayMetrics();
        mCurrentMarkers = new ArrayList<IMarker>();
        createDemoEntries();

        sBitmapHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (mShowHeatmap) {
                    addHeatOverlay();
                }
            }
        };
    }

    /**
     * Builds 349 points (i runs from 1 to 349) around fixed coordinates. Java's % keeps the sign,
     * so rng.nextInt() % 1000 lies in -999..999. After subtracting 500 and dividing by 60000, each
     * offset lies between about -0.025 and 0.0083 degrees. The frequency lies in -99..99.
     */
    private void createDemoEntries() {
        mDemoHeatPoints = new ArrayList<HeatPoint>();
        double latitude, longtitude, x_change, y_change, frequency;
        latitude = 42.6978731;
        longtitude = 23.3348765;
        Random rng = new Random();
        for (int i = 1; i < 350; i++) {
            x_change = ((rng.nextInt() % 1000) - 500);
            x_change /= 60000;
            y_change = ((rng.nextInt() % 1000) - 500);
            y_change /= 60000;
            frequency = rng.nextInt() % 100;
            mDemoHeatPoints.add(new HeatPoint(latitude + x_change, longtitude + y_change, frequency));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.heat_map);

        mContext = this;

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);

        mProgressIndicator = findViewById(R.id.progress_indicator);

        mTracker = ((CrazeApplication) getApplication()).getTracker();
        mTrackerScreenName = getResources().getString(R.string.analytics_explore_screen_name);

        MapsInitializer.initialize(this);
        InitUtils.initializeImageLoader(this);
        initialize();
        initializeLocationService();
        initializeDropDownNavigation();

        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS) {
            // The bitmap factory is sized to the whole default display, not to the map fragment.
            getWindowManager().getDefaultDisplay().getMetrics(mFragmentMetrics);
            mHeatBitmapFactory = new HeatBitmapFactory(
                    mFragmentMetrics.widthPixels, mFragmentMetrics.heightPixels, mDotRadius);
            mNewEventHereButton = (Button) findViewById(R.id.create_event_button);
            setUpMapIfNeeded();
        }

        final View searchButton = findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchForEventsOrClusters(EventWrapper.FILTERS[0]);
            }
        });

        final ImageView searchIcon = (ImageView) searchButton.findViewById(R.id.search_icon);
        final TextView searchText = (TextView) searchButton.findViewById(R.id.search_text);
        searchButton.setFocusable(true);
        // Swaps the icon tint and text color between white and the darker palette as the search
        // button gains or loses focus.
        searchButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    searchIcon.setColorFilter(getResources().getColor(R.color.white));
                    searchText.setTextColor(getResources().getColor(R.color.white));
                } else {
                    searchIcon.setColorFilter(getResources().getColor(R.color.event_list_item_lighter_font_color));
                    searchText.setTextColor(getResources().getColor(R.color.text_darkest));
                }

            }
        });

        // Runs last so that a launch with ACTION_SEARCH sees the map, if one was obtained.
        handleIntent(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();

        AnalyticsUtils.trackScreen(mContext, mTracker, mTrackerScreenName);
        LeanplumUtils.trackScreen(mTrackerScreenName);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // stop analytics
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        // Stops the location callbacks registered in initializeLocationService so they do not
        // reach a destroyed activity.
        if (mLocationManager != null)
            mLocationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Retries obtaining the map in case getMap() returned null during onCreate.
        setUpMapIfNeeded();
        AppEventsLogger.activateApp(this);
    }

    /**
     * Only ACTION_SEARCH starts a search. The query text is taken from mSearchView inside
     * searchForEventsOrClusters, not from the intent extras.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            loadNewEntries(EventWrapper.FILTERS[0]);
        }
    }

    /*
     * Clear old entries & load new ones based on new filtering parameters.
     */
    private void loadNewEntries(int visibilityFilter) {
        removeMapMarkers();
        searchForEventsOrClusters(visibilityFilter);
    }

    private void initializeDropDownNavigation() {
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                mActionBar.getThemedContext(), R.array.future_event_types,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LeanplumUtils.trackEvent("Dropdown navigation", 1.0, mTrackerScreenName, 1);
                AnalyticsUtils.trackEvent(
                        mTracker, mTrackerScreenName, "Dropdown navigation",
                        (String) adapter.getItem(position), -1L);
                // The spinner position becomes the date-window selector. The visibility filter
                // passed on is always FILTERS[0].
                mSelectedFilter = position;
                loadNewEntries(EventWrapper.FILTERS[0]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        Spinner spinner = (Spinner) findViewById(R.id.spinner_nav);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(onItemSelectedListener);
    }
    /**
     * Half of the bigger side of the visible region. For example, a side of 5000 gives 2500, which
     * passes the MAX_SEARCH_RADIUS check, while 7000 gives 3500, which is rejected. It
     * dereferences mMap, so the map must exist.
     */
    private double getSearchRadius() {
        VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();
        double searchRadius = GeoUtils.getBiggerScreenSide(visibleRegion) / 2;
        return searchRadius;
    }

    /**
     * Returns null until initializeSearch has created mCategoriesView, which happens when the
     * options menu is first prepared.
     */
    private ArrayList<CategoryWrapper> getSelectedCategories() {
        ArrayList<CategoryWrapper> categories = null;
        if (mCategoriesView != null)
            categories = mCategoriesView.getSelectedCategories();
        return categories;
    }

    /**
     * The camera target, or null without a map; searchForEventsOrClusters uses null to skip the
     * search.
     */
    private LatLng getSearchLocation() {
        LatLng target = null;
        if (mMap != null)
            target = mMap.getCameraPosition().target;
        return target;
    }

    /**
     * Start of the date window: now for TODAY, one day ahead for TOMORROW and two days ahead for
     * LATER, with DateTimeUtils doing the rounding. Any other position gives null. Paired with
     * getEndDateFilter, the windows are 0 to 1, 1 to 2 and 2 to 9 days.
     */
    private Date getStartDateFilter() {
        Date filter = null;
        if (mSelectedFilter == TODAY)
            filter = DateTimeUtils.now();
        else if (mSelectedFilter == TOMORROW)
            filter = DateTimeUtils.getNDaysFromNowRoundedTimeDate(1);
        else if (mSelectedFilter == LATER)
            filter = DateTimeUtils.getNDaysFromNowRoundedTimeDate(2);
        return filter;
    }

    private Date getEndDateFilter() {
        Date filter = null;
        if (mSelectedFilter == TODAY)
            filter = DateTimeUtils.getNDaysFromNowRoundedTimeDate(1);
        else if (mSelectedFilter == TOMORROW)
            filter = DateTimeUtils.getNDaysFromNowRoundedTimeDate(2);
        else if (mSelectedFilter == LATER)
            filter = DateTimeUtils.getNDaysFromNowRoundedTimeDate(9);
        return filter;
    }

    /**
     * Drops stale replies. If "ro" is sent and then "roc", mLastSentQuery becomes "roc", so a late
     * reply for "ro" fails the comparison and is ignored.
     */
    private void handleTextChangeQuery(String response, String query) {
        if (!query.equals(mLastSentQuery)) {
            return;
        }
        ArrayList<EventListElement> jEvents = EventListElement.getEventElements(
                EventWrapper.parseDtoEvents(response), LocationUtils.getUserLocation(mContext));
        mCategoriesView.refreshEventSuggestions(jEvents);
    }

    /**
     * Replaces all markers with the events parsed from a full search response.
     */
    private void handleQuery(String response) {
        removeMapMarkers();
        ArrayList<IMarker> jHappenings = new ArrayList<IMarker>();

        if (!mClustersAreVisible) {
            jHappenings.addAll(EventMapMarker.transformEventsToMapEvents(
                    mContext, EventWrapper.parseDtoEvents(response),
                    LocationUtils.getUserLocation(mContext), mOnNewMapPinLoadedListener));
        }

        addMapMarkers(jHappenings);
    }

    /**
     * Pairs with hideProgressIndicator; each request must call both exactly once, on success or on
     * failure.
     */
    private void showProgressIndicator() {
        mLoadedIndicators++;
        mProgressIndicator.setVisibility(View.VISIBLE);
    }

    private void hideProgressIndicator() {
        mLoadedIndicators--;
        if (mLoadedIndicators <= 0)
            mProgressIndicator.setVisibility(View.GONE);
    }

    /**
     * Fetches up to 4 suggestions for the panel as the user types, using the same location,
     * radius, date and category filters as a full search but without the progress indicator.
     */
    private void executeTextChangeQuery() {
        if (getSearchRadius() > MAX_SEARCH_RADIUS) {
            Toast.makeText(mContext, R.string.error_radius_too_big,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Captured at send time so the reply can be checked against later keystrokes.
        final String query = mLastSentQuery;
        ODataRequest request = ODataClient.getEvents(mContext,
                "Events",
                EventWrapper.FILTERS[0],
                0,
                4,
                "DateStart",
                mLastSentQuery,
                getSearchLocation(),
                getSearchRadius(),
                getStartDateFilter(),
                getEndDateFilter(),
                getSelectedCategories());

        request.execute(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                handleTextChangeQuery(response, query);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Toast.makeText(mContext, R.string.error_events_fetch_failure,
                        Toast.LENGTH_SHORT).show();
                super.onFailure(error, content);
            }
        });

    }

    /**
     * Called once from onPrepareOptionsMenu. It connects the action-bar SearchView to the
     * categories panel and hides that panel's radius and time sections.
     */
    private void initializeSearch(Menu menu) {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        mSearchMenuItem = menu.findItem(R.id.menu_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        mCategoriesView = (CategoriesView) findViewById(R.id.categories_view);
        mCategoriesView.clearSelectedCategories();
        mCategoriesView.setParentId(MAP_FRAGMENT_PARENT);
        mCategoriesView.hidePickRadiusSection();
        mCategoriesView.hidePickTimeSection();

        OnFiltersChangedListener filtersListener = new OnFiltersChangedListener() {
            @Override
            public void onFiltersChanged() {
                // A filter change refreshes suggestions only when the query has at least 2
                // characters, the same threshold as typing.
                if (mLastSentQuery.length() > 1)
                    executeTextChangeQuery();
            }
        };
        mCategoriesView.setFiltersListener(filtersListener);

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // runs on every keypress
                if (query.length() > 1) {
                    mLastSentQuery = query;
                    executeTextChangeQuery();
                } else {
                    // A query of 0 or 1 characters sends nothing and clears the suggestion list.
                    ArrayList<EventListElement> events = new ArrayList<EventListElement>();
                    mCategoriesView.refreshEventSuggestions(events);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // searchForEventsOrClusters reads the query from the search view again, which
                // overwrites this value with the same text.
                mLastSentQuery = query;
                // execute search immediately
                searchForEventsOrClusters(EventWrapper.FILTERS[0]);
                // collapse action view
                MenuItemCompat.collapseActionView(mSearchMenuItem);
                return true;
            }
        };
        mSearchView.setOnQueryTextListener(queryTextListener);
        mCategoriesView.setSearchView(mSearchView);

        // Runs a full search with the panel's current criteria and closes the search view.
        mCategoriesView.setSearchOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // make search with these criteria
                searchForEventsOrClusters(EventWrapper.FILTERS[0]);
                // collapse action view
                MenuItemCompat.collapseActionView(mSearchMenuItem);
            }
        });

        // Tapping a category clears the map and searches again, then closes the search view.
        mCategoriesView.setCategoryOnClickListener(new CategoriesView.CategoryOnClickListener() {
            @Override
            public void onClick(View v) {
                loadNewEntries(EventWrapper.FILTERS[0]);
                MenuItemCompat.collapseActionView(mSearchMenuItem);
            }
        });
    }

    /**
     * The marker is always appended to mCurrentMarkers; a Google marker and an id mapping are
     * created only when mMap exists. Event markers fetch their venue only when the venue id's
     * provider is Foursquare, while cluster markers always fetch theirs. The Google marker is
     * attached back to the element so it can be removed later.
     */
    public void addMapMarker(IMarker marker) {
        mCurrentMarkers.add(marker);
        if (mMap != null) {
            if (marker instanceof EventMapMarker) {
                EventMapMarker eventElement = (EventMapMarker) marker;
                VenueLoadCallback callback = new VenueLoadCallback(eventElement, this);
                if (eventElement.getVenueId().getProvider().getId() == Provider.FOURSQUARE.getId())
                    FourSquareClient.getVenue(eventElement.getVenueIdToken(), callback);

                Marker mapMarker = mMap
                        .addMarker(new MarkerOptions().position(eventElement.getLocation())
                                .title(eventElement.getName()).icon(eventElement.getIcon())
                                .snippet(eventElement.getDescription()));
                // Registered under the Google id so the info window adapter and onInfoWindowClick
                // can find the element again.
                mMarkerToCustomMarker.put(mapMarker.getId(), marker);
                marker.setMarker(mapMarker);
            } else if (marker instanceof ClusterMapMarker) {
                ClusterMapMarker clusterElement = (ClusterMapMarker) marker;
                VenueLoadCallback callback = new VenueLoadCallback(clusterElement, mContext);
                FourSquareClient.getVenue(clusterElement.getVenueId(), callback);
                Marker mapMarker = mMap.addMarker(new MarkerOptions()
                        .position(clusterElement.getLocation()).icon(clusterElement.getIcon()));
                mMarkerToCustomMarker.put(mapMarker.getId(), clusterElement);
                marker.setMarker(mapMarker);
            }
        }
    }

    public void addMapMarkers(ArrayList<IMarker> markerList) {
        for (IMarker mapMarker : markerList) {
            addMapMarker(mapMarker);
        }
    }

    /**
     * Removes each Google marker and its id mapping, then empties the list; elements that never
     * got a Google marker are only dropped from the list.
     */
    public void removeMapMarkers() {
        for (IMarker mapMarker : mCurrentMarkers) {
            if (mapMarker.getMarker() != null) {
                mMarkerToCustomMarker.remove(mapMarker.getMarker().getId());
                mapMarker.getMarker().remove();
            }
        }
        mCurrentMarkers.clear();
    }

    /**
     * Null checks let it handle elements added while the map was missing.
     */
    public void removeMapMarker(IMarker marker) {
        if (marker.getMarker() != null && mMarkerToCustomMarker.containsKey(marker.getMarker().getId())) {
            mMarkerToCustomMarker.remove(marker.getMarker().getId());
        }
        if (marker.getMarker() != null)
            marker.getMarker().remove();
        mCurrentMarkers.remove(marker);
    }

    /*
     * Removes marker with associated event id.
     * @param eventId -- id of the event of interest
     * @return -- true if a marker was removed, false otherwise
     */
    public boolean removeMarkerByEventId(Id eventId) {
        boolean removed = false;
        int position = -1;
        for (int i = 0; i < mCurrentMarkers.size(); i++) {
            if (mCurrentMarkers.get(i).getEventId().equals(eventId)) {
                position = i;
                break;
            }
        }
        if (position >= 0 && position < mCurrentMarkers.size()) {
            removeMapMarker(mCurrentMarkers.remove(position));
            removed = true;
        }
        return removed;
    }

    /*
     * Reload an event from the server and update the visible markers that
     * represent this event.
     */
    private void updateEventById(Id eventId) {
        ODataClient.getEventSingle(mContext, eventId).execute(
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        EventWrapper event = EventWrapper.parseDtoEvent(response);
                        EventMapMarker eventElement = new EventMapMarker(event, 0,
                                BitmapDescriptorFactory.defaultMarker());
                        updateEvent(eventElement);
                    }
                });
    }

    /*
     * Remove old markers that correspond to inputted event (based on event id)
     * and add new. Used to keep map events synchronized with database.
     */
    private boolean updateEvent(EventMapMarker newEvent) {
        boolean updated = false;
        for (int i = 0; i < mCurrentMarkers.size(); i++) {
            if (mCurrentMarkers.get(i).getEventId().equals(newEvent.getEventId())) {
                removeMapMarker(mCurrentMarkers.get(i));
                updated = true;
                break;
            }
        }
        addMapMarker(newEvent);
        return updated;
    }

    /*
     * Initialize map if not initialized.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            mMap = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.heat_map)).getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        // Records the new center before setUpMap, so the heat thread and the
                        // overlay use the current position.
                        mMapCenter = mMap.getCameraPosition().target;
                        setUpMap();
                    }
                });
                mMap.setInfoWindowAdapter(new EventInfoWindowAdapter(mContext, mMarkerToCustomMarker));
                mMap.setOnInfoWindowClickListener(this);
                mMap.setOnMarkerClickListener(this);
                mMap.setMyLocationEnabled(true);
                mMap.setOnMapLongClickListener(this);

                // set mapView to the location of the user
                LatLng userLocation = LocationUtils.getUserLocation(mContext);
                if (userLocation != null) {
                    LatLng myLocation = new LatLng(userLocation.latitude, userLocation.longitude);
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, mZoomLevel));
                }

                MapsInitializer.initialize(this);
            }
        }
    }

    /*
     * Called by the xml button when it's state is changed
     * @param view -- view of the button
     */
    public void toggleHeatMap(View view) {
        boolean on = ((ToggleButton) view).isChecked();
        if (on) {
            mShowHeatmap = true;
            setUpMap();
        } else {
            mShowHeatmap = false;
            removeHeatOverlay();
        }
    }

    /*
     * Called when the cluster switch is toggled. Switches the info window
     * adapter and reloads the markers.
     */
    public void toggleClusters(View view) {
        mClustersAreVisible = ((ToggleButton) view).isChecked();
        if (mClustersAreVisible) {
            mMap.setInfoWindowAdapter(new ClusterInfoWindowAdapter(mContext, mMarkerToCustomMarker));

            loadNewEntries(EventWrapper.FILTERS[0]);

            // hide the newevent button if visible
            mNewEventHereButton.setVisibility(View.GONE);
            // remove the new event marker if any
            if (mNewEventHereMarker != null) {
                mNewEventHereMarker.remove();
                mNewEventHereMarker = null;
            }
        } else {
            mMap.setInfoWindowAdapter(new EventInfoWindowAdapter(mContext, mMarkerToCustomMarker));

            loadNewEntries(EventWrapper.FILTERS[0]);
        }
    }

    /*
     * Compute a new heat bitmap for current map view and add it to the view.
     */
    private void setUpMap() {
        // if a thread is running on map, make it terminate
        if (mBitmapThread != null && mBitmapThread.isAlive()) {
            try {
                mBitmapThread.notifyThreadToTerminate();
                mBitmapThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (mShowHeatmap) {
            mBitmapThread =
                    new CreateHeatBitmapThread(mMap.getProjection(), mDemoHeatPoints);
            mBitmapThread.start();
        }
    }

    /*
     * Add heat map to the map. Should be called only from a handler in the main
     * thread.
     */
    private void addHeatOverlay() {
        mRegion = mMap.getProjection().getVisibleRegion();
        float widthInMeters = GeoUtils.getWidthOfScreenInMeters(mRegion);
        removeHeatOverlay();
        mHeatOverlay = mMap.addGroundOverlay(new GroundOverlayOptions()
                .image(BitmapDescriptorFactory
                        .fromBitmap(mHeatBitmap))
                .position(mMapCenter, widthInMeters));
    }

    /*
     * Remove the last added heatmap overlay.
     */
    private void removeHeatOverlay() {
        if (mHeatOverlay != null) {
            mHeatOverlay.remove();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putDouble(LATITUDE_KEY, mMapCenter.latitude);

        savedInstanceState.putDouble(LONGTITUDE_KEY, mMapCenter.longitude);

        savedInstanceState.putFloat(ZOOMLEVEL_KEY, mZoomLevel);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        double latitude, longtitude;
        latitude = 0;
        longtitude = 0;
        mZoomLevel = DEFAULT_ZOOM_LEVEL;

        if (savedInstanceState != null) {
            latitude = savedInstanceState.getDouble(LATITUDE_KEY);

            longtitude = savedInstanceState.getDouble(LONGTITUDE_KEY);

            mZoomLevel = savedInstanceState.getFloat(ZOOMLEVEL_KEY);
        }
        mMapCenter = new LatLng(latitude, longtitude);
    }

    private void startClusterFragment(ClusterMapMarker selectedMarker) {
    }

    /*
     * Start event activity and supply it with the selected event, serialized.
     */
    private void startEventFragment(EventMapMarker selectedMarker) {
        Intent intent = new Intent(getApplicationContext(), EventFragmentActivity.class);
        intent.putExtra("parent", MAP_FRAGMENT_PARENT);

        String serializedEvent = EventWrapper.gsonSerializeEvent(selectedMarker);
        intent.putExtra("serialized_event", serializedEvent);

        startActivityForResult(intent, 5);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        IMarker customMarker = mMarkerToCustomMarker.get(marker.getId());
        if (customMarker != null && customMarker.isMarkerInfoClickable()) {
            if (customMarker instanceof EventMapMarker)
                startEventFragment((EventMapMarker) customMarker);
            else
                startClusterFragment((ClusterMapMarker) customMarker);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        int zoom = (int) mMap.getCameraPosition().zoom;
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                new LatLng(marker.getPosition().latitude + 125 / Math.pow(2, zoom),
                        marker.getPosition().longitude), zoom);
        mMap.animateCamera(cameraUpdate);
        marker.showInfoWindow();
        return true;
    }

    @Override
    public void onMapLongClick(LatLng pickedLocation) {
        // long click is not handled
    }

    /**
     * Requires mNewEventHereMarker to be set. Request code 6 is matched in onActivityResult, which
     * removes the marker when the result is RESULT_OK.
     */
    public void createNewEventHere(View view) {
        Intent intent = new Intent(HeatMap.this, CreateEventFragmentActivity.class);
        intent.putExtra(PARENT, MAP_FRAGMENT_PARENT);
        intent.putExtra("latitude", mNewEventHereMarker.getPosition().latitude);
        intent.putExtra("longitude", mNewEventHereMarker.getPosition().longitude);
        intent.putExtra("event_from_map", true);
        startActivityForResult(intent, 6);
    }

    /**
     * Without a camera target nothing is sent; with a radius too large a toast is shown instead.
     * Otherwise it records analytics and requests up to MAX_EVENTS_COUNT events ordered by
     * DateStart, then hands the reply to handleQuery.
     */
    public void searchForEventsOrClusters(int visibilityFilter) {
        if (getSearchLocation() == null)
            return;

        if (getSearchRadius() > MAX_SEARCH_RADIUS) {
            Toast.makeText(mContext, R.string.error_radius_too_big,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (mSearchView != null) {
            // Before the menu is prepared mSearchView is null, and the previous mLastSentQuery is
            // used.
            mLastSentQuery = mSearchView.getQuery().toString();
        }
        AnalyticsUtils.trackSearch(
                mTracker, mTrackerScreenName, getSelectedCategories());
        LeanplumUtils.trackSearch(getSelectedCategories());

        ODataRequest request = ODataClient.getEvents(mContext,
                "Events",
                EventWrapper.FILTERS[0],
                0,
                MAX_EVENTS_COUNT,
                "DateStart",
                mLastSentQuery,
                getSearchLocation(),
                getSearchRadius(),
                getStartDateFilter(),
                getEndDateFilter(),
                getSelectedCategories());

        showProgressIndicator();
        request.execute(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                handleQuery(response);
                hideProgressIndicator();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Toast.makeText(mContext, R.string.error_events_fetch_failure,
                        Toast.LENGTH_SHORT).show();
                hideProgressIndicator();
                super.onFailure(error, content);
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu.size() == 0) {
            getMenuInflater().inflate(R.menu.menu_map_activity, menu);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            InitUtils.initializeImageLoader(this);

            initializeSearch(menu);
            mCreateEventButton = menu.findItem(R.id.menu_add_event);
            mSearchMenuItem = menu.findItem(R.id.menu_search);
            mRefreshButton = menu.findItem(R.id.menu_refresh);
            MenuItemCompat.setOnActionExpandListener(mSearchMenuItem, this);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean val = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            val = true;
        } else if (item.getItemId() == mCreateEventButton.getItemId()) {
            Intent intent = new Intent(
                    getApplicationContext(),
                    CreateEventFragmentActivity.class);
            intent.putExtra(PARENT, MAP_FRAGMENT_PARENT);
            startActivity(intent);
        } else if (item.getItemId() == mRefreshButton.getItemId()) {
            loadNewEntries(EventWrapper.FILTERS[0]);
        }

        return val;
    }

    /**
     * Asks for updates at least 15 minutes (900,000 ms) and 600 m apart. GPS is requested whenever
     * the provider exists, while network is requested only when it is also enabled. The best
     * last-known fix is then stored as the user location.
     */
    private void initializeLocationService() {
        int minTime = 1000 * 60 * 15;
        float minDistance = 600;

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getAllProviders();

        if (providers.contains(LocationManager.GPS_PROVIDER))
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    minTime, minDistance, (LocationListener) this);
        if (providers.contains(LocationManager.NETWORK_PROVIDER)
                && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    minTime, minDistance,
                    (LocationListener) this);

        Location location = getBestLocation();
        if (location != null) {
            LatLng newLocation = new LatLng(location.getLatitude(),
                    location.getLongitude());
            LocationUtils.setUserLocation(mContext, newLocation);
        }

    }

    @Override
    public void onLocationChanged(Location location) {
        Location oldLocation = new Location(location);
        LatLng userLocation = LocationUtils.getUserLocation(mContext);
        if (oldLocation != null && userLocation != null) {
            oldLocation.setLatitude(userLocation.latitude);
            oldLocation.setLongitude(userLocation.longitude);
        }
        if (LocationUtils.isBetterLocation(oldLocation, location)) {
            mLocationManager.removeUpdates(this);
            mLocationManager.removeUpdates((LocationListener) this);
        }

        // The new fix is always stored and, when the map is ready, the camera moves to it at the
        // default zoom, whether or not updates were stopped.
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        LocationUtils.setUserLocation(mContext, latLng);

        MapsInitializer.initialize(this);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng,
                DEFAULT_ZOOM_LEVEL);
        if (mMap != null)
            mMap.animateCamera(cameraUpdate);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * The fix with the later timestamp wins, and a tie goes to network. For example, GPS at time
     * 2000 and network at time 1500 gives GPS.
     */
    private Location getBestLocation() {
        Location location;
        Location networkLocation;
        Location gpslocation;

        gpslocation = getLocationByProvider(LocationManager.GPS_PROVIDER);
        networkLocation = getLocationByProvider(LocationManager.NETWORK_PROVIDER);

        location = networkLocation;

        // if there are both values use the latest one
        if (gpslocation != null) {
            if (networkLocation == null)
                location = gpslocation;
            else if (gpslocation.getTime() > networkLocation.getTime())
                location = gpslocation;
            else
                location = networkLocation;
        }
        return location;
    }

    /**
     * Returns null for a disabled provider, and for one the manager rejects with
     * IllegalArgumentException.
     */
    private Location getLocationByProvider(String provider) {
        Location location = null;
        try {
            if (mLocationManager.isProviderEnabled(provider))
                location = mLocationManager.getLastKnownLocation(provider);
        } catch (IllegalArgumentException e) {
        }
        return location;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        mCategoriesView.hide();

        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        mCategoriesView.show();

        mSearchView = (SearchView) mSearchMenuItem.getActionView();
        mSearchView.onActionViewExpanded();

        mSearchView.setQuery(mLastSentQuery, false);

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // try remove new event marker only if a request was done
        if (requestCode == 6) {
            if (resultCode == RESULT_OK) {
                mNewEventHereMarker.remove();
                mNewEventHereMarker = null;
            }
        } else if (requestCode == 5) {
            Id eventId = Id.getIdFromIntent(data, "event_id2", "event_id", "event_id_provider");

            if (resultCode == 210) {
                removeMarkerByEventId(eventId);
            } else if (resultCode == 220) {
                updateEventById(eventId);
            }
        }

    }

    /*
     * Thread that computes the heatmap bitmap for a given map projection and a
     * list of locations on the map.
     */
    private class CreateHeatBitmapThread extends Thread {
        private Projection mapProjection;
        private List<HeatPoint> geoPoints;
        private boolean shouldRun = true;

        public CreateHeatBitmapThread(Projection mapProjection, List<HeatPoint> geoPoints) {
            this.mapProjection = mapProjection;
            this.geoPoints = geoPoints;
            shouldRun = true;
        }

        /**
         * Sets the factory's kill flag as well as the local flag, so a computation already in
         * progress can stop early.
         */
        public void notifyThreadToTerminate() {
            mHeatBitmapFactory.setKillProcess(true);
            shouldRun = false;
        }

        @Override
        public void run() {
            mHeatBitmap = mHeatBitmapFactory.createBitmap(mMapCenter, mZoomLevel, mapProjection,
                    geoPoints);
            if (shouldRun)
                sBitmapHandler.sendEmptyMessage(1);
        }
    }

}
