/*
 * Lets the user pick a place for an event and returns it to the calling activity as JSON. The map
 * tab and the venue list tab are fragments, and they receive a search centre taken from the intent
 * or the last known location. Typing in the action bar search view is debounced by 150 ms and sent
 * to whichever tab is current. Fragments report a choice through bindPlace, which stores it and
 * shows the venue and address panels. The done item serializes the stored place into the result;
 * the home item or collapsing the search cancels instead.
 */
package com.pelvador.craze.createevent;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.craze.R;
import com.pelvador.craze.entities.GooglePlace;
import com.pelvador.craze.entities.IPlace;
import com.pelvador.craze.entities.Venue;
import com.pelvador.craze.lists.VenueListElement;
import com.pelvador.craze.utilities.CustomLeanplumActivity;
import com.pelvador.craze.utilities.GeoUtils;
import com.pelvador.craze.utilities.InitUtils;
import com.pelvador.craze.utilities.LocationUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity that lets the user pick a venue or an address, either from
 * a list of venues or from a map.
 */
public class PickLocationFragmentActivity extends
		CustomLeanplumActivity implements LocationListener,
        MenuItemCompat.OnActionExpandListener {

    /**
     * Debounces venue searches. Each keystroke starts one task, the task sleeps 150 ms in the
     * background, and it searches only if the query it was given is still the latest one. For
     * example, typing "ca" then "caf" within 150 ms makes the "ca" task find mLastQuery equal to
     * "caf" and skip, while the "caf" task searches.
     */
    private class GetVenuesTask extends AsyncTask<String, Void, Boolean> {

        /**
         * The query this task was started with; it is read again in onPostExecute, on the UI
         * thread, to run the search.
         */
        private String mQuery = "";

        @Override
        protected void onPostExecute(Boolean shouldSearch) {
            // The search runs here rather than in doInBackground because it reaches into a
            // fragment, which must happen on the UI thread.
            if (shouldSearch) {
                performVenuesSearch(mQuery);
            }

            super.onPostExecute(shouldSearch);
        }

        @Override
        protected Boolean doInBackground(String... args) {
            if (args.length > 0) {
                //save the thread querying information
                String query = args[0];
                mQuery = query;
                try {
                    //a pause of 150ms means the user stopped typing
                    Thread.sleep(150);

                    // onQueryTextChange updates mLastQuery on every keystroke, so a mismatch means
                    // newer text arrived during the sleep.
                    if (mQuery.equals(mLastQuery)) {
                        Log.d("response","searching for places");

                        return true;
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

            // Reached when no argument was passed, when the query went stale, or when the sleep
            // was interrupted; in each case no search is made.
            return false;
        }
    }

    private FragmentTabHost mTabHost;
    /**
     * The place last reported through bindPlace; it is null until a fragment reports one, and it
     * is what the done item returns.
     */
    private IPlace mSelectedPlace;
    private List<VenueListElement> mVenueListElements = new ArrayList<VenueListElement>();

    //location related
    private static final double DEFAULT_SEARCH_RADIUS = 500;
    /**
     * Centre that is handed to both tabs and used for venue searches; it is set once in
     * decodeIntent and not updated by later location fixes.
     */
    private LatLng mCustomLocation;
    private LocationManager mLocationManager;
    /**
     * Best last known fix; it is refreshed in onLocationChanged and may stay null when no provider
     * has a fix.
     */
    private Location mUserLocation;

    /**
     * Tab tags, which also serve as fragment tags, so performVenuesSearch and
     * performAddressesSearch can find each fragment with findFragmentByTag.
     */
    private static final String VENUES_TAB_SPEC = "venuesTab";
    private static final String MAP_TAB_SPEC = "mapTab";

    //UI elements
    private ActionBar mActionBar;
    /**
     * mDoneButton stays null until onPrepareOptionsMenu has inflated the menu.
     */
    private MenuItem mSearchMenuItem, mDoneButton;
    private View mWholeView;
    /**
     * Counts successful keyboard dismissals in the layout listener; it stops acting once this
     * reaches KEYBOARDS_TO_BE_REMOVED.
     */
    private int mRemovedKeyboards = 0;

    //constants
    private static final int KEYBOARDS_TO_BE_REMOVED = 1;

    private static final String TAG = "CreateEventFragmentActivity";

    //search queries
    private String mLastQuery = "";
    private SearchView mSearchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: location updates are registered before decodeIntent, which
        // reads last known locations through mLocationManager. decodeIntent must come before
        // setTabContent, whose fragment arguments use mCustomLocation. mWholeView must be found
        // before addKeyboardTreeObserver uses it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pick_location);
        String activityName = getResources().getString(R.string.pick_location_activity);
        // Initialize the ImageLoader
        InitUtils.initializeImageLoader(this);

        // Initialize the ActionBar
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setTitle(activityName);

        mWholeView = findViewById(android.R.id.tabhost);

        initLocationService();

        // Decode intent
        decodeIntent(getIntent());

        // Designate the tab content
        setTabContent();

        // Add the listener that will remove the keyboard
        addKeyboardTreeObserver();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Picks the search location: the coordinates passed in the intent if any,
     * otherwise the user's last known location.
     */
    private void decodeIntent(Intent intent) {
        // Falls back to 0,0 if no location is known
        mUserLocation = getBestLocation();
        double latitude = 0, longitude = 0;

        // A last known location, when present, sets the default centre.
        if ( mUserLocation != null ) {
            latitude = mUserLocation.getLatitude();
            longitude = mUserLocation.getLongitude();
        }

        // Intent coordinates override the user location; only "latitude" is checked, and a missing
        // "longitude" reads as 0.
        if ( intent.hasExtra("latitude") ) {
            latitude = intent.getDoubleExtra("latitude", 0);
            longitude = intent.getDoubleExtra("longitude", 0);
        }

        mCustomLocation = new LatLng(latitude, longitude);
    }

    private void performVenuesSearch(String searchString) {
        // Only works once setTabContent has added the venues tab; the cast assumes the fragment
        // under that tag is the venues fragment.
        PickLocationVenuesFragment fragment = ((PickLocationVenuesFragment) getSupportFragmentManager()
                .findFragmentByTag(VENUES_TAB_SPEC));

        // Venue searches always use the initial centre and the fixed 500 radius, whatever the
        // user's current position is.
        fragment.searchVenues(mCustomLocation, DEFAULT_SEARCH_RADIUS, searchString);
    }

    private void performAddressesSearch(String searchString) {
        // Finds the map tab's fragment by its tag and passes it the raw text, without the centre
        // or radius used for venues.
        PickLocationMapFragment fragment = ((PickLocationMapFragment) getSupportFragmentManager()
                .findFragmentByTag(MAP_TAB_SPEC));

        fragment.searchAddresses(searchString);
    }

    private void setTabContent() {
        // Setup tabhost and layout.
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // FragmentTabHost creates each tab's fragment and attaches it under the tab's tag inside
        // the tabcontent container.
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        // Prepare the bundle argument.
        Bundle args = new Bundle();
        // Both fragments receive the same Bundle, so both start from the same centre and radius.
        args.putDouble("lat", mCustomLocation.latitude);
        args.putDouble("lng", mCustomLocation.longitude);
        args.putDouble("rad", DEFAULT_SEARCH_RADIUS);

        // Construct the tab with the children fragments
        LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View mVenuesIndicator = mInflater.inflate(R.layout.apptheme_tab_indicator_holo, mTabHost.getTabWidget(), false);
        ((TextView)mVenuesIndicator.findViewById(android.R.id.title)).setText(R.string.tab_title_venues);
        // Tab index 0 is the venue list and index 1 is the map; setCurrentTab(0) below depends on
        // this order.
        mTabHost.addTab(mTabHost.newTabSpec(VENUES_TAB_SPEC).setIndicator(mVenuesIndicator), PickLocationVenuesFragment.class, args);

        //construct the tab with the children fragments
        View mMapIndicator = mInflater.inflate(R.layout.apptheme_tab_indicator_holo, mTabHost.getTabWidget(), false);
        ((TextView)mMapIndicator.findViewById(android.R.id.title)).setText(R.string.tab_title_map);
        mTabHost.addTab(mTabHost.newTabSpec(MAP_TAB_SPEC).setIndicator(mMapIndicator), PickLocationMapFragment.class, args);

        //set the first one as current
        mTabHost.setCurrentTab(0);
    }

    private void initLocationService() {
        //get the location manager from the system
        mLocationManager = (LocationManager) this
                .getSystemService(Context.LOCATION_SERVICE);

        // Request updates every 15 minutes or 600 meters
        int gpsUpdateTime = 15 * 60 * 1000;
        // Updates arrive at most every 900000 ms (15 * 60 * 1000) and only after at least 600
        // metres of movement.
        float gpsUpdateMeters = 600;
        // GPS updates are requested whether or not GPS is enabled, while network updates are only
        // requested when that provider is enabled.
        mLocationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                gpsUpdateTime,
                gpsUpdateMeters, this);

        if ( mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ) {
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    gpsUpdateTime,
                    gpsUpdateMeters,
                    this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters this listener from both providers, so the manager no longer calls into a
        // destroyed activity.
        mLocationManager.removeUpdates(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void hideAddressContainer() {
        View container = findViewById(R.id.address_container);
        container.setVisibility(View.GONE);
    }

    public void hideVenueContainer() {
        View container = findViewById(R.id.venue_container);
        container.setVisibility(View.GONE);
    }

    /**
     * Fills the address panel and makes it visible; the city and country text comes from
     * GeoUtils.formatCityAndCountry.
     */
    private void bindAddress(String country, String city, String address) {
        TextView cityField = (TextView) findViewById(R.id.city_and_country);
        TextView addressField = (TextView) findViewById(R.id.address);
        String cityAndCountry = GeoUtils.formatCityAndCountry(country, city);

        cityField.setText(cityAndCountry);
        addressField.setText(address);

        // The container will by hidden by default so we need to show it
        View container = findViewById(R.id.address_container);
        container.setVisibility(View.VISIBLE);
    }

    private void bindVenue(Venue venue) {
        ImageView iconField = (ImageView) findViewById(R.id.venue_icon);
        TextView nameField = (TextView) findViewById(R.id.venue_name);

        // Display image
        ImageLoader.getInstance().displayImage(venue.getVenueTypeImageUrl(), iconField);
        nameField.setText(venue.getName());

        // The container will by hidden by default so we need to show it
        View container = findViewById(R.id.venue_container);
        container.setVisibility(View.VISIBLE);
    }

    /**
     * Called with the user's choice; the place is stored before any type check, so a place that is
     * neither a Venue nor a GooglePlace is still stored but changes no panel.
     */
    public void bindPlace(IPlace place) {
        mSelectedPlace = place;

        // A venue shows both the address and the venue panels, while a GooglePlace shows only the
        // address and hides the venue panel.
        if ( place instanceof Venue ) {
            Venue venue = (Venue)place;
            bindAddress(venue.getCountry(), venue.getCity(), venue.getAddress());
            bindVenue(venue);
        } else if ( place instanceof GooglePlace ) {
            GooglePlace gPlace = (GooglePlace) place;
            bindAddress(gPlace.getCountry(), gPlace.getCity(), gPlace.getFullAddress());
            hideVenueContainer();
        }
    }

    /**
     * Hides both panels while the search view has focus, giving room to results; it does nothing
     * when no place has been chosen yet.
     */
    private void hidePlaceBeforeSearch() {
        if ( mSelectedPlace != null) {
            View venueContainer = findViewById(R.id.venue_container);
            venueContainer.setVisibility(View.GONE);

            View addressContainer = findViewById(R.id.address_container);
            addressContainer.setVisibility(View.GONE);
        }
    }
    private void showPlaceAfterSearch() {
        if ( mSelectedPlace != null) {
            // The venue panel is shown again only for a Venue, matching what bindPlace displays
            // for each type.
            if ( mSelectedPlace instanceof Venue ) {
                View venueContainer = findViewById(R.id.venue_container);
                venueContainer.setVisibility(View.VISIBLE);
            }

            View addressContainer = findViewById(R.id.address_container);
            addressContainer.setVisibility(View.VISIBLE);
        }
    }

    /*************************** BUTTON CLICKS **************************************/

    public void getMyLocation(View v) {
        // Registers location updates again, which also restarts them if onLocationChanged had
        // removed them.
        initLocationService();

        if ( mUserLocation != null ) {
            mVenueListElements.clear();
        }
    }

    /*************************** END BUTTON CLICKS **********************************/

    public IPlace getPickedPlace() {
        return mSelectedPlace;
    }

    //
    //LOCATION RELATED METHODS
    //

    /**
     * Find the last known location by provider and try to
     * get the one that is the most recent
     */
    private Location getBestLocation() {
        // Compares last known fixes only; no new fix is requested here.
        Location gpslocation = getLocationByProvider(LocationManager.GPS_PROVIDER);
        Location networkLocation = getLocationByProvider(LocationManager.NETWORK_PROVIDER);

        //bad story, don't try to select a valid location
        if (gpslocation == null) {
            Log.d(TAG, "No GPS Location available.");
        } else if ( networkLocation == null ) {
            //only gps available - go with it
            Log.d(TAG, "No Network Location available");
            networkLocation = gpslocation;
        } else {
            //both valid pick the one that is the most recent
            if (gpslocation.getTime() > networkLocation.getTime()) {
                // Use GPS Location
                Log.d(TAG, "Returning gps(newer)");
                networkLocation = gpslocation;
            } else {
                Log.d(TAG, "Returning network(newer)");
            }
        }

        return networkLocation;
    }

    private Location getLocationByProvider(String provider) {
        Location location = null;
        // isProviderEnabled and getLastKnownLocation throw IllegalArgumentException for an unknown
        // provider name; that case is logged and yields null.
        try {
            if (mLocationManager.isProviderEnabled(provider)) {
                location = mLocationManager.getLastKnownLocation(provider);
            }
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Cannot acces Provider " + provider);
        }

        return location;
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

    @Override
    public void onLocationChanged(Location location) {
        //only ask again if we know there is a significant improvement in the estimate
        if ( LocationUtils.isBetterLocation(location, mUserLocation) ) {
            //we don't need updates anymore because we have a good estimate of our current location
            mLocationManager.removeUpdates(this);
        }

        // The stored location is rebuilt from the providers' last known fixes rather than taken
        // from the location argument.
        mUserLocation = getBestLocation();
    }

    /**
    * Handles different action items being clicked.
    */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        } else if ( item.getItemId() == mDoneButton.getItemId() ) {
            Intent returnIntent = new Intent();

            // Save the serialized object to the return intent
            Gson gsonLoader = new GsonBuilder().serializeNulls().excludeFieldsWithoutExposeAnnotation().create();
            String serializedPlace;

            // The extra key tells the caller which type to parse: "savedVenue" or "savedAddress".
            // If no place is chosen, RESULT_OK is sent with neither extra.
            if (mSelectedPlace instanceof Venue) {
                serializedPlace = gsonLoader.toJson(mSelectedPlace);
                returnIntent.putExtra("savedVenue", serializedPlace);
            } else if (mSelectedPlace instanceof GooglePlace) {
                serializedPlace = gsonLoader.toJson(mSelectedPlace);
                returnIntent.putExtra("savedAddress", serializedPlace);
            }

            setResult(RESULT_OK, returnIntent);
            finish();
        }

        // Runs for every item, including after finish has been called above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creating the menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // onPrepareOptionsMenu runs each time the menu is shown; the empty check makes inflating
        // and search setup happen only once.
        if (menu.size() == 0) {
            getMenuInflater().inflate(R.menu.menu_pick_location, menu);
            mSearchMenuItem = menu.findItem(R.id.menu_search);

            // We set the expand listener
            MenuItemCompat.setOnActionExpandListener(mSearchMenuItem, this);
            // Expands search at once; since collapsing finishes the activity, the search view
            // stays open for the activity's whole life.
            MenuItemCompat.expandActionView(mSearchMenuItem);

            initializeSearch(menu);

            // Save the done button
            mDoneButton = menu.findItem(R.id.menu_save);

        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void initializeSearch(Menu menu) {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // Finds the search item again from the menu passed in, so this method does not depend on
        // the field being set beforehand.
        mSearchMenuItem = menu.findItem(R.id.menu_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // Initialize the SearchView
        InitUtils.initSearchView(mSearchView);

        // Set the query hint
        String searchHint = getResources().getString(R.string.search_venue_hint);
        setQueryHint(searchHint);

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(final String query) {
                mLastQuery = query;
                // The search goes to the tab shown at the moment the text changes.
                String currentTab = mTabHost.getCurrentTabTag();

                if (currentTab.equals(VENUES_TAB_SPEC)) {
                    new GetVenuesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mLastQuery);
                } else if (currentTab.equals(MAP_TAB_SPEC)) {
                    // The map tab is debounced on the UI thread instead. The runnable compares
                    // references, so it searches only if mLastQuery still holds this very String
                    // object after 150 ms, meaning no later text change has replaced it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (query == mLastQuery) {
                                performAddressesSearch(query);
                            }
                        }
                    }, 150);
                }

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                mLastQuery = query;
                //automatically let the venues fragmen handle the search on submit
                performVenuesSearch(mLastQuery);
                return true;
            }
        };

        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Panels are hidden while typing and shown again when focus leaves the search
                // view.
                if ( hasFocus ) {
                    hidePlaceBeforeSearch();
                } else {
                    showPlaceAfterSearch();
                }
            }
        });

        mSearchView.setOnQueryTextListener(queryTextListener);
    }

    /**
     * Returns "" when the search view does not exist yet or has no query, so callers never receive
     * null.
     */
    public String getSearchQuery() {
        CharSequence query = null;

        if ( mSearchView != null ) {
            query = mSearchView.getQuery();
        }

        String stringQuery = "";

        if ( query != null ) {
            stringQuery = query.toString();
        }

        return stringQuery;
    }

    public void setQueryHint(String hint) {
        if ( mSearchView != null ) {
            mSearchView.setQueryHint(hint);
        }
    }

    private boolean hideKeyboard() {
        // Check if no view has focus:
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        // Returns true only when a focused view existed and had its keyboard hidden and focus
        // cleared; otherwise nothing changes and it returns false.
        if ( imm != null ) {
            View view = getCurrentFocus();
            if ( view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                view.clearFocus();

                return true;
            }
        }

        return false;
    }

    private void addKeyboardTreeObserver() {
        // The listener is attached to the tab host view and stays registered, but it stops acting
        // once the counter reaches the limit.
        ViewTreeObserver vto = mWholeView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // Remove the keyboards
            if ( mRemovedKeyboards < KEYBOARDS_TO_BE_REMOVED ) {
                Log.d(TAG, "attempting to remove keyboard");
                if ( hideKeyboard() ) {
                    if ( mSearchView != null ) {
                        // Clearing the search view's focus as well also triggers its focus
                        // listener, which shows the chosen place's panels again.
                        mSearchView.clearFocus();
                    }

                    mRemovedKeyboards++;
                }
            }
        }
        });
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem menueItem) {
        // Collapsing the search closes the picker without a result
        setResult(RESULT_CANCELED);
        finish();

        // Returning false keeps the search view from collapsing while the activity finishes.
        return false;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem menuItem) {
        // We're just gonna let the menu item to be
        return true;
    }
}
