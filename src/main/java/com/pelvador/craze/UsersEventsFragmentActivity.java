/*
 * Shows the events a user has answered as maybe or will-go, read from the Attendances endpoint, in
 * a paged list that a toolbar drop-down splits into upcoming and past. The user id comes from the
 * launching intent. When that id is the current user, the loaded rows and the chosen tab are
 * stored in default shared preferences on pause and destroy, read back on create, and refreshed
 * 500 ms after creation if the saved update stamp says so. The search view and the CategoriesView
 * both rebuild the same filter on one EndlessEventsAdapter, and typing also fetches a short list
 * of suggestions. Location fixes from GPS and network are stored through LocationUtils and passed
 * to the adapter. Opened events return result codes that refresh, remove or refetch their row.
 */
package com.pelvador.craze;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvador.craze.entities.CategoryWrapper;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.EventWrapper.AttendanceType;
import com.pelvador.craze.entities.Id;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.event.EventFragmentActivity;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.httpclients.odata.ODataRequest;
import com.pelvador.craze.lists.CategoriesView;
import com.pelvador.craze.lists.EndlessEventsAdapter;
import com.pelvador.craze.lists.EventListElement;
import com.pelvador.craze.lists.OnFiltersChangedListener;
import com.pelvador.craze.lists.ResponseHandler;
import com.pelvador.craze.lists.RsvpOnClickListener;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.CustomLeanplumActivity;
import com.pelvador.craze.utilities.DateTimeUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.pelvador.craze.utilities.LocationUtils;
import com.pelvador.craze.utilities.Utils;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own location listener, search-expand listener and pull-to-refresh listener, so each
 * of these callbacks lands in this class and reads the shared fields below.
 */
public class UsersEventsFragmentActivity extends CustomLeanplumActivity implements LocationListener,
        MenuItemCompat.OnActionExpandListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Compile-time switch for the lifecycle log lines; with true, onCreate and onResume write a
     * debug line under TAG.
     */
    private final static boolean DEBUG = true;
    /**
     * Besides logging, TAG is the prefix of both preference keys and is passed with SAVED_EVENTS
     * to the update-stamp helpers, so renaming it orphans stored lists, tabs and stamps.
     */
    private final static String TAG = "UsersEventsFragmentActivity";
    /**
     * Tab positions: these values match spinner positions and index EVENT_APIS and
     * DROPDOWN_ITEM_NAMES, so the order of those arrays must follow them.
     */
    private final static int UPCOMING_EVENT_TYPE = 0;
    private final static int PAST_EVENT_TYPE = 1;
    /**
     * Key suffixes joined to TAG. The first names the stored event list JSON and the update stamp;
     * the second names the stored tab index.
     */
    private final static String SAVED_EVENTS = "_saved_events";
    private final static String SELECTED_DROPDOWN = "_selected_dropdown";
    /**
     * Context variables
     */
    private Context mContext;
    /**
     * Filled in onCreate before the drop-down is built, because initializeDropDownNavigation needs
     * its themed context; onPrepareOptionsMenu fetches it again if it is still null.
     */
    ActionBar mActionBar;
    private LocationManager mLocationManager;
    private Tracker mTracker;
    private String mTrackerScreenName;
    /**
     * UI variables
     */
    private SwipeRefreshLayout mPullToRefreshView;
    private CategoriesView mCategoriesView;
    private SearchView mSearchView;
    private MenuItem mSearchMenuItem;
    private ListView mEventsListView;
    /**
     * Holds the adapter of this instance of the activity. CustomEventArrayList and every
     * callback here go through this field.
     */
    private EndlessEventsAdapter mEventsAdapter;
    private View mNoEventsFoundView;
    /**
     * Business logic variables
     */
    private UserWrapper mLoggedUser;
    /**
     * Latest text from the search view, null until the user types; every request built here sends
     * it as the query filter, and it is what stale suggestion responses are checked against.
     */
    private String mLastSentQuery;
    /**
     * 0 for upcoming or 1 for past; it picks the date bounds and sort order in the getters at the
     * end of the class and is persisted with the list.
     */
    private int mSelectedType = 0;
    /**
     * Both tabs use the same endpoint, so switching tabs changes only the date bounds and sort
     * order, not the URL.
     */
    private final String[] EVENT_APIS = new String[]{
            "Attendances",
            "Attendances"
    };
    /**
     * English names sent to analytics on tab selection; the visible spinner labels are the
     * localized Leanplum values instead.
     */
    private final String[] DROPDOWN_ITEM_NAMES = new String[]{
            "Upcoming",
            "Past"
    };
    /**
     * Set only in decodeIntent, which runs before restoreState; it gates restoring, saving and the
     * delayed update, and picks the empty-list message.
     */
    private boolean mIsLoggedUser;
    protected boolean REC_FAV = false;
    /**
     * Backing list given to the adapter; created by restoreState for the current user, or by
     * initializeEventsView when it is still null.
     */
    private CustomEventArrayList mListElements;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The steps below depend on order: mContext must exist before decodeIntent reads the
        // current user, decodeIntent must set mIsLoggedUser before restoreState checks it, and
        // location is stored before initializeEventsView reads it for the adapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.users_events_activity);

        if (DEBUG) {
            Log.d(TAG, "onCreate called");
        }
        CrazeApplication application = (CrazeApplication) getApplication();
        mTracker = application.getTracker();
        mTrackerScreenName = getResources().getString(R.string.analytics_user_events_screen_name);

        mContext = this;

        mLoggedUser = decodeIntent(getIntent());

        restoreState();

        initializeLocationService();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mActionBar = getSupportActionBar();

        // The drop-down comes after the action bar is set, and the categories view is set up
        // before the events view so the first filter reads the view's selected categories instead
        // of null.
        initializeDropDownNavigation();

        initializeCategoriesView();

        initializeEventsView();

        // Only the current user's list is cached, so only it can be stale; the delay lets the
        // adapter set up its first load before the update check reads its row count.
        if (mIsLoggedUser) {
            // update only if it is the logged user
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateEventsIfNecessary();
                }
            }, 500);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (DEBUG) {
            Log.d(TAG, "onResume called");
        }
    }

    /**
     * Decode all the information we need from the intent
     */
    private UserWrapper decodeIntent(Intent intent) {
        // The id is read from three extras ("Id2", "IdFromProvider", "Provider"); the returned
        // wrapper carries only that id, with its other fields null.
        Id id = Id.getIdFromIntent(intent, "Id2", "IdFromProvider", "Provider");

        UserWrapper user = new UserWrapper(id, null, null, null);
        UserWrapper currentUser = UserWrapper.getCurrentUser(mContext);
        // Compares by user id with the stored current user; on a mismatch mIsLoggedUser keeps its
        // default false, so nothing is restored or saved.
        if (user.getUserId().equals(currentUser.getUserId())) {
            mIsLoggedUser = true;
        }

        return user;
    }

    /**
     * Returns the given path as it is, so the adapter's API URL equals the EVENT_APIS entry.
     */
    private String createRelativeUrl(String shortRelativeUrl) {
        String relativeUrl = shortRelativeUrl;

        return relativeUrl;
    }

    private void initializeCategoriesView() {
        mCategoriesView = (CategoriesView) findViewById(R.id.categories_view);
        // Clears any earlier selection and hides the radius and time pickers, so the only filters
        // this view supplies here are categories and search text.
        mCategoriesView.setParentId(1);
        mCategoriesView.clearSelectedCategories();
        mCategoriesView.hidePickRadiusSection();
        mCategoriesView.hidePickTimeSection();
        // The search view exists only after onPrepareOptionsMenu has run; if the menu comes later,
        // onPrepareOptionsMenu makes the same link from its side.
        if (mSearchView != null) {
            mCategoriesView.setSearchView(mSearchView);
        }
        // The search button and each category tap rebuild the full filter with the current query,
        // tab and categories, start a fresh load, then collapse the search item, which hides this
        // view through onMenuItemActionCollapse.
        mCategoriesView.setSearchOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEventsAdapter.setDefaultSearchFilter(EventWrapper.FILTERS[0],
                        mLastSentQuery, null, 1, getStartDateFilter(mSelectedType),
                        getEndDateFilter(mSelectedType), getSelectedCateogires(), mLoggedUser.getUserId(),
                        new AttendanceType[]{AttendanceType.MAYBE, AttendanceType.WILLGO},
                        getOrderString(mSelectedType));
                mEventsAdapter.setDataShouldLoad(true);
                MenuItemCompat.collapseActionView(mSearchMenuItem);
            }
        });
        CategoriesView.CategoryOnClickListener categoryOnClickListener = new CategoriesView.CategoryOnClickListener() {
            @Override
            public void onClick(View v) {
                mEventsAdapter.setDefaultSearchFilter(EventWrapper.FILTERS[0],
                        mLastSentQuery, null, 1, getStartDateFilter(mSelectedType),
                        getEndDateFilter(mSelectedType), getSelectedCateogires(), mLoggedUser.getUserId(),
                        new AttendanceType[]{AttendanceType.MAYBE, AttendanceType.WILLGO},
                        getOrderString(mSelectedType));
                mEventsAdapter.setDataShouldLoad(true);
                MenuItemCompat.collapseActionView(mSearchMenuItem);
            }
        };
        mCategoriesView.setCategoryOnClickListener(categoryOnClickListener);
        // When categories change while a query of two or more characters is typed, the suggestions
        // are fetched again so they match the new categories.
        OnFiltersChangedListener onFiltersChangedListener = new OnFiltersChangedListener() {
            @Override
            public void onFiltersChanged() {
                if (mLastSentQuery != null && mLastSentQuery.length() > 1) {
                    executeTextChangeQuery();
                }
            }
        };
        mCategoriesView.setFiltersListener(onFiltersChangedListener);
        if (mSearchView != null) {
            mCategoriesView.setSearchView(mSearchView);
        }
    }


    private void initializeDropDownNavigation() {
        // Labels are added in tab order, future then past, so position 0 is UPCOMING_EVENT_TYPE
        // and position 1 is PAST_EVENT_TYPE.
        ArrayAdapter<CharSequence> mSpinnerAdapter = new ArrayAdapter<>(
                mActionBar.getThemedContext(),
                android.R.layout.simple_spinner_item);

        mSpinnerAdapter.add(LeanplumUtils.getLocalizedValue(CrazeApplication.sFeedFutureTitle));
        mSpinnerAdapter.add(LeanplumUtils.getLocalizedValue(CrazeApplication.sFeedPastTitle));
        mSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        AdapterView.OnItemSelectedListener spinnerSelect = new AdapterView.OnItemSelectedListener() {
            // Kept per listener instance; it turns true to false on the first callback, so only
            // later selections reload the list.
            public boolean firstLoad = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String trackerName;
                // Every selection, the first included, is tracked as a screen view under the
                // English tab name.
                trackerName = DROPDOWN_ITEM_NAMES[position];
                trackView(trackerName);
                if (firstLoad) {
                    firstLoad = false;
                } else {
                    String relativeUrl = createRelativeUrl(EVENT_APIS[position]);
                    // mSelectedType is set before loadNewEvents because that method reads it for
                    // the date bounds and order.
                    mSelectedType = position;
                    loadNewEvents(relativeUrl);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        Spinner mSpinner = (Spinner) findViewById(R.id.spinner_nav);
        mSpinner.setAdapter(mSpinnerAdapter);
        // Restores the tab saved by saveState. The listener skips the callback this causes at layout.
        mSpinner.setSelection(mSelectedType);
        mSpinner.setOnItemSelectedListener(spinnerSelect);
    }

    private void trackView(String trackerName) {
        // Sends the same screen name to both Google Analytics and Leanplum.
        AnalyticsUtils.trackScreen(mContext, mTracker, trackerName);
        LeanplumUtils.trackScreen(trackerName);
    }

    private void initializeEventsView() {
        mPullToRefreshView = (SwipeRefreshLayout) findViewById(R.id.ptr_layout);
        mEventsListView = (ListView) findViewById(R.id.events_listview);
        mNoEventsFoundView = findViewById(R.id.no_events_found);
        TextView textView = (TextView) mNoEventsFoundView.findViewById(R.id.no_countent_found_text_view);

        // The current user and other users get different empty-list messages.
        if (!mIsLoggedUser) {
            textView.setText(R.string.information_no_events_joined_events);
        } else {
            textView.setText(R.string.information_no_events_logged_user_joined_events);
        }

        if (mListElements == null) {
            mListElements = new CustomEventArrayList();
        }

        // The RSVP button passes the row's event id and joined flag straight to rsvpEvent.
        RsvpOnClickListener rsvpListener = new RsvpOnClickListener() {
            @Override
            public void onClick(View v) {
                rsvpEvent(getEventId(), getUserHasJoined());
            }
        };
        // The adapter calls this builder for each page it fetches; every call records the category
        // filter as a search in both analytics tools before the request is built, and each
        // response is parsed as attendances into rows placed with the stored user location.
        EndlessEventsAdapter.EndlessRequestBuilder endlessRequestBuilder = new EndlessEventsAdapter.EndlessRequestBuilder() {
            @Override
            public ODataRequest createEndlessRequest(Context context, String apiUrl, int visibilityFilter, int skip,
                                                     int take, String orderByFilter, String queryFilter,
                                                     LatLng userLocation, double maxRange,
                                                     Date startDateFilter, Date endDateFilter,
                                                     List<CategoryWrapper> categoryTreeFilter, Id userId,
                                                     EventWrapper.AttendanceType[] activityFilter) {
                AnalyticsUtils.trackSearch(mTracker, mTrackerScreenName, categoryTreeFilter, true);
                LeanplumUtils.trackSearch(categoryTreeFilter);

                return ODataClient.getUsersEvents(context, apiUrl, visibilityFilter, skip, take, orderByFilter, queryFilter,
                        userLocation, maxRange, startDateFilter, endDateFilter, categoryTreeFilter,
                        userId, activityFilter);
            }

            @Override
            public ArrayList<EventListElement> parseEventListElements(String responseJson, LatLng userLocation) {
                return EventListElement.getEventElements(EventWrapper.parseDtoAttendances(responseJson), userLocation);
            }
        };
        mEventsAdapter = new EndlessEventsAdapter(mContext, mListElements, rsvpListener, endlessRequestBuilder);
        // Uses the location stored by initializeLocationService; later fixes replace it through
        // onLocationChanged.
        mEventsAdapter.setUserLocation(LocationUtils.getUserLocation(mContext));

        String url = createRelativeUrl(EVENT_APIS[mSelectedType]);
        mEventsAdapter.setApiUrl(url);
        // After each response the adapter reports its counts here, which toggles the empty-list
        // view.
        mEventsAdapter.setNoEventsHandler(new ResponseHandler() {
            @Override
            public void run() {
                handleEventCount(getEventsCount(), getEventAdapterCount());
            }
        });
        mEventsAdapter.setTrackerInfo(mTracker, mTrackerScreenName);

        // An empty list gets a full search filter and an immediate load. A list restored from
        // preferences keeps its rows, so the filter is set without clearing and no load is forced.
        if (mListElements.isEmpty()) {
            mEventsAdapter.setDefaultSearchFilter(EventWrapper.FILTERS[0],
                    mLastSentQuery, null, 1, getStartDateFilter(mSelectedType),
                    getEndDateFilter(mSelectedType), getSelectedCateogires(), mLoggedUser.getUserId(),
                    new AttendanceType[]{AttendanceType.MAYBE, AttendanceType.WILLGO},
                    getOrderString(mSelectedType));
            mEventsAdapter.setDataShouldLoad(true);
        } else {
            mEventsAdapter.setDefaultJsonFilterWithoutClearing(EventWrapper.FILTERS[0],
                    mLastSentQuery, null, 1, getStartDateFilter(mSelectedType),
                    getEndDateFilter(mSelectedType), getSelectedCateogires(), mLoggedUser.getUserId(),
                    new AttendanceType[]{AttendanceType.MAYBE, AttendanceType.WILLGO},
                    getOrderString(mSelectedType));
        }
        // Opens the tapped event with request code 5, which onActivityResult checks for before
        // acting on the result.
        mEventsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EventListElement event = (EventListElement) parent.getItemAtPosition(position);
                Intent intent = new Intent(mContext, EventFragmentActivity.class);
                EventWrapper.addInfoToIntent(intent, event, position, 4);
                startActivityForResult(intent, 5);
            }
        });
        mEventsListView.setAdapter(mEventsAdapter);

        // Pull-to-refresh calls onRefresh on this activity, which reloads the first page in the
        // background.
        mPullToRefreshView.setOnRefreshListener(this);
        mPullToRefreshView.setColorSchemeResources(R.color.accent_color_darker, R.color.accent_color_darker, R.color.accent_color, R.color.accent_color_darker);
    }

    private void handleEventCount(int responseEventCount, int totalEventCount) {
        // The view is hidden when either count is above zero; for example a response of 0 with 12
        // rows already shown still hides it, and only 0 and 0 shows it.
        if (responseEventCount > 0 || totalEventCount > 0) {
            // events found = hide the empty list view
            mNoEventsFoundView.setVisibility(View.GONE);
        } else {
            // events not found = show the empty list message content
            mNoEventsFoundView.setVisibility(View.VISIBLE);
        }
    }

    private void loadNewEvents(String url) {
        // Points the adapter at the new URL, replaces the filter for the current tab and asks it
        // to load the first page.
        mEventsAdapter.setApiUrl(url);
        mEventsAdapter.setDefaultSearchFilter(EventWrapper.FILTERS[0],
                mLastSentQuery, null, 1, getStartDateFilter(mSelectedType),
                getEndDateFilter(mSelectedType), getSelectedCateogires(), mLoggedUser.getUserId(),
                new AttendanceType[]{AttendanceType.MAYBE, AttendanceType.WILLGO},
                getOrderString(mSelectedType));
        mEventsAdapter.setDataShouldLoad(true);
    }

    private void subscribeForEvent(Id eventId) {
        throw new UnsupportedOperationException();
    }

    private void unsubscribeFromEvent(Id eventId) {
        throw new UnsupportedOperationException();
    }

    /**
     * Routes by the flag: true goes to subscribeForEvent, false to unsubscribeFromEvent.
     */
    public void rsvpEvent(Id eventId, boolean isSubscribed) {
        if (isSubscribed) {
            subscribeForEvent(eventId);
        } else {
            unsubscribeFromEvent(eventId);
        }
    }

    private void handleTextChangeQuery(String responseJson, String query) {
        // Drops responses for queries that are no longer current. For example, typing "ro" then
        // "roc" sends two requests; if the "ro" reply arrives after mLastSentQuery became "roc",
        // it is ignored.
        if (!query.equals(mLastSentQuery)) {
            return;
        }
        ArrayList<EventListElement> elements = EventListElement.getEventElements(EventWrapper.parseDtoAttendances(responseJson),
                LocationUtils.getUserLocation(mContext));
        mCategoriesView.refreshEventSuggestions(elements);
    }

    private void updateEventById(Id eventId) {
        // Fetches one event by id and puts it in place of every row with that id through
        // updateEvent; the new row gets distance 0.
        ODataRequest request = ODataClient.getEventSingle(mContext, eventId);
        request.execute(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                EventWrapper event = EventWrapper.parseDtoEvent(response);
                EventListElement element = new EventListElement(event, 0);
                mListElements.updateEvent(element);
            }
        });
    }

    private void executeTextChangeQuery() {
        // The query is captured in a final local so the response can be matched against the query
        // that caused it, even if mLastSentQuery changes before the reply.
        final String query = mLastSentQuery;
        // Asks for the first 10 matches (skip 0, take 10) with the current tab and category
        // filters; the results only feed the suggestions in CategoriesView, not the main list.
        ODataRequest textChangeRequest = ODataClient.getUsersEvents(mContext, "Attendances", EventWrapper.FILTERS[0], 0,
                10,
                getOrderString(mSelectedType), mLastSentQuery, null,
                1, getStartDateFilter(mSelectedType), getEndDateFilter(mSelectedType),
                getSelectedCateogires(), mLoggedUser.getUserId(),
                new AttendanceType[]{AttendanceType.MAYBE, AttendanceType.WILLGO});
        AsyncHttpResponseHandler textSearchResponseHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                handleTextChangeQuery(response, query);
            }

            @Override
            public void onFailure(Throwable e, String response) {
                Toast.makeText(mContext, R.string.error_events_fetch_failure, Toast.LENGTH_SHORT).show();
            }
        };
        textChangeRequest.execute(textSearchResponseHandler);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and inflated again on each call, so the search view, its listeners
        // and its link to CategoriesView are attached to the new items every time.
        menu.clear();
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_my_events_activity, menu);

        if (mActionBar == null) {
            mActionBar = getSupportActionBar();
        }

        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        mSearchMenuItem = menu.findItem(R.id.menu_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
        mSearchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                mLastSentQuery = newText;
                // Queries of one character or none do not hit the server; the suggestion list is
                // emptied instead.
                if (newText.length() > 1) {
                    executeTextChangeQuery();
                } else {
                    ArrayList<EventListElement> eventElements = new ArrayList<>();
                    mCategoriesView.refreshEventSuggestions(eventElements);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting replaces the main list with results for the query, unlike typing,
                // which only updates suggestions.
                mLastSentQuery = query;
                mEventsAdapter.setDefaultSearchFilter(EventWrapper.FILTERS[0],
                        mLastSentQuery, null, 1, getStartDateFilter(mSelectedType),
                        getEndDateFilter(mSelectedType), getSelectedCateogires(), mLoggedUser.getUserId(),
                        new AttendanceType[]{AttendanceType.MAYBE, AttendanceType.WILLGO},
                        getOrderString(mSelectedType));
                mEventsAdapter.setDataShouldLoad(true);
                MenuItemCompat.collapseActionView(mSearchMenuItem);
                return true;
            }
        };
        mSearchView.setOnQueryTextListener(queryTextListener);
        mSearchMenuItem = menu.findItem(R.id.menu_search);
        MenuItemCompat.setOnActionExpandListener(mSearchMenuItem, UsersEventsFragmentActivity.this);
        if (mCategoriesView != null) {
            mCategoriesView.setSearchView(mSearchView);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow closes this screen; the item is still passed to the superclass.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * If update is needed this call will call an update
     */
    public void updateEventsIfNecessary() {
        // Any running spinner is stopped first, so it shows only while the request below is in
        // flight.
        mPullToRefreshView.setRefreshing(false);

        LatLng noLocation = null;
        // No location is passed, so the check relies only on what Utils keeps under TAG and
        // SAVED_EVENTS, the same pair bindEvents stamps after a successful refresh.
        boolean needsUpdate = Utils.checkIfUpdateIsNeeded(mContext, TAG, SAVED_EVENTS, noLocation);
        // Updating is skipped when the adapter holds no rows, since that list is already loaded
        // fresh from the first page.
        boolean eventsExist = mEventsAdapter.getCount() > 0;
        if (needsUpdate && eventsExist) {
            mPullToRefreshView.setRefreshing(true);
            // Fetches the first 10 rows of the current tab; only a 200 status rebinds the list,
            // and the spinner stops on success or failure.
            ODataRequest request = ODataClient.getUsersEvents(mContext, "Attendances", EventWrapper.FILTERS[0], 0,
                    10, getOrderString(mSelectedType), mLastSentQuery, null,
                    1, getStartDateFilter(mSelectedType), getEndDateFilter(mSelectedType),
                    getSelectedCateogires(), mLoggedUser.getUserId(),
                    new AttendanceType[]{AttendanceType.WILLGO, AttendanceType.MAYBE});
            request.execute(new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, String content) {
                    if (statusCode == 200) {
                        bindEvents(content);
                    }
                    mPullToRefreshView.setRefreshing(false);
                }

                @Override
                public void onFailure(Throwable e, String response) {
                    mPullToRefreshView.setRefreshing(false);
                }
            });
        }
    }

    private void bindEvents(String content) {
        // A null body leaves the rows as they are; the empty view then depends only on the adapter
        // count, and a fetch error toast is shown.
        if (content != null) {

            ArrayList<EventListElement> eventElements = EventListElement.getEventElements(EventWrapper.parseDtoAttendances(content),
                    LocationUtils.getUserLocation(mContext));
            // The rows being replaced are not counted, since the adapter is cleared below and
            // will hold only the new rows.
            handleEventCount(eventElements.size(), 0);
            // Old rows are cleared and loaded data is marked invalid before the new page is added,
            // so the adapter does not merge the fresh rows with stale pages.
            mEventsAdapter.clear();
            mEventsAdapter.setInvalidateLoadedData(true);

            // ArrayAdapter.addAll exists from API 11; older devices add each row one at a time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mEventsAdapter.getFiniteAdapter().addAll(eventElements);
            } else {
                //noinspection ForLoopReplaceableByForEach
                for (Iterator<EventListElement> it = eventElements.iterator(); it.hasNext(); ) {
                    EventListElement currentItem = it.next();
                    mEventsAdapter.getFiniteAdapter().add(currentItem);
                }
            }
            // The filter is restored without clearing, so the rows just added stay and later pages
            // continue after them.
            mEventsAdapter.setDefaultJsonFilterWithoutClearing(EventWrapper.FILTERS[0],
                    mLastSentQuery, null, 1, getStartDateFilter(mSelectedType),
                    getEndDateFilter(mSelectedType), getSelectedCateogires(), mLoggedUser.getUserId(),
                    new AttendanceType[]{AttendanceType.MAYBE, AttendanceType.WILLGO}, getOrderString(mSelectedType));
            // this enables adapter calling back and asking for new events, after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mEventsAdapter.setDataShouldLoad(true);
                }
            }, 500);

            // Stamps the successful refresh so updateEventsIfNecessary can tell when the next one
            // is due.
            Utils.saveLastUpdateStamp(mContext, TAG, SAVED_EVENTS);
        } else {
            handleEventCount(0, mEventsAdapter.getCount());
            Toast.makeText(mContext, R.string.error_events_fetch_failure, Toast.LENGTH_SHORT).show();
        }

        mPullToRefreshView.setRefreshing(false);
    }

    /**
     * Returns null when the categories view has not been created yet; callers pass that value to
     * the request builder as it is.
     */
    private ArrayList<CategoryWrapper> getSelectedCateogires() {
        ArrayList<CategoryWrapper> selectedCategories = null;
        if (mCategoriesView != null) {
            selectedCategories = mCategoriesView.getSelectedCategories();
        }

        return selectedCategories;
    }

    /**
     * Upcoming sets the start bound to now and leaves the end open; past does the reverse in
     * getEndDateFilter. For example, tab 0 gives start = now, end = null, and tab 1 gives start =
     * null, end = now.
     */
    private Date getStartDateFilter(int selectedType) {
        Date startDate = null;
        if (selectedType == UPCOMING_EVENT_TYPE) {
            startDate = DateTimeUtils.now();
        }

        return startDate;
    }

    private Date getEndDateFilter(int selectedType) {
        Date endDate = null;
        if (selectedType == PAST_EVENT_TYPE) {
            endDate = DateTimeUtils.now();
        }

        return endDate;
    }

    /**
     * Both tabs sort by event start date: tab 0 gives "Event/DateStart", so the soonest event
     * comes first, and tab 1 gives "Event/DateStart desc", so the most recent past event comes
     * first.
     */
    private String getOrderString(int selectedType) {
        String orderString = "Event/DateStart";
        if (selectedType == PAST_EVENT_TYPE) {
            orderString += " desc";
        }

        return orderString;
    }

    /**
     * Builds the preference key for the stored list; being static, it can be computed without an
     * instance of the activity.
     */
    public static String createDistinctiveString () {
        return TAG + SAVED_EVENTS;
    }

    private void restoreState() {
        // For other users nothing is read, mSelectedType stays 0 and mListElements stays null
        // until initializeEventsView creates an empty list.
        if (mIsLoggedUser) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            String savedEventsKey = createDistinctiveString();
            String savedSelectedFilterKey = TAG + SELECTED_DROPDOWN;
            // Without a stored list the default "[]" parses to no rows, so the adapter starts with
            // a full load; without a stored tab the default is upcoming.
            String jsonEvents = preferences.getString(savedEventsKey, "[]");
            mSelectedType = preferences.getInt(savedSelectedFilterKey, UPCOMING_EVENT_TYPE);
            // Only fields marked with Gson's Expose annotation are read, matching the settings
            // saveState writes with.
            Gson gson = new GsonBuilder()
                    .serializeNulls()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create();
            Type listType = new TypeToken<CustomEventArrayList>() {
            }.getType();
            mListElements = new CustomEventArrayList();
            ArrayList<EventListElement> events = gson.fromJson(jsonEvents, listType);
            mListElements.addAll(events);
        }
    }

    /**
     * Writes the list as JSON and the tab index under the TAG-prefixed keys; the flag picks the
     * whole list or at most its first 20 rows.
     */
    private void saveState(boolean shouldSaveFullList) {
        if (mIsLoggedUser) {
            Gson gson = new GsonBuilder()
                    .serializeNulls()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create();
            List<EventListElement> listToSave = mListElements;
            if (shouldSaveFullList == false) {
                // keep only the first entries of the list
                if (mListElements.size() >= 20) {
                    listToSave = mListElements.subList(0, 20);
                }
            }
            String jsonEvents = gson.toJson(listToSave);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
            String savedEventsKey = createDistinctiveString();
            String savedSelectedFilterKey = TAG + SELECTED_DROPDOWN;
            SharedPreferences.Editor editor = settings.edit();
            if (settings.contains(savedEventsKey)) {
                editor.remove(savedEventsKey);
            }
            editor.putString(savedEventsKey, jsonEvents);
            if (settings.contains(savedSelectedFilterKey)) {
                editor.remove(savedSelectedFilterKey);
            }
            editor.putInt(savedSelectedFilterKey, mSelectedType);
            // apply() writes asynchronously, so this does not block onPause or onDestroy.
            editor.apply();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pausing stores the whole list, so returning to the screen restores every loaded row.
        saveState(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the GPS and network updates registered in initializeLocationService so no fix
        // reaches a destroyed activity.
        mLocationManager.removeUpdates(this);

        // On destroy only the first 20 rows are kept, which keeps the stored JSON small for the
        // next launch.
        saveState(false);
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Expanding the search item shows the categories panel, and collapsing hides it again.
        mCategoriesView.show();
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        mCategoriesView.hide();
        return true;
    }

    /**
     * List that tells the adapter about each change: additions, clears, removals and replacements
     * here refresh the list view without the caller doing it.
     */
    private class CustomEventArrayList extends ArrayList<EventListElement> {
        @Override
        public boolean add(EventListElement eventListElement) {
            // The element is stored first, then bound to the finite adapter, then the view is
            // refreshed; the method returns true in every case.
            super.add(eventListElement);
            // bind adapter after adding item to collection
            eventListElement.setAdapter(mEventsAdapter.getFiniteAdapter());
            mEventsAdapter.notifyDataSetChanged();
            return true;
        }

        @Override
        public void clear() {
            super.clear();
            mEventsAdapter.notifyDataSetChanged();
        }

        public boolean removeEventById(Id id) {
            int index = -1;
            boolean isSuccess = false;
            // Only the first row whose id equals the given id is removed; the view is refreshed
            // even when no row matched, and false is returned then.
            for (int i = 0; i < size(); i++) {
                if (get(i).getEventId().equals(id)) {
                    index = i;
                    break;
                }
            }
            if (index >= 0 && index < size()) {
                remove(index);
                isSuccess = true;
            }
            mEventsAdapter.notifyDataSetChanged();
            return isSuccess;
        }

        public boolean updateEvent(EventListElement listElement) {
            boolean isSuccess = false;

            // The loop does not stop at the first match, so every row with that id is replaced;
            // two null ids count as a match.
            for (int i = 0; i < size(); i++) {
                Id currentId = get(i).getEventId();
                if (currentId == null ? listElement.getEventId() == null : currentId.equals(listElement.getEventId())) {
                    set(i, listElement);
                    isSuccess = true;
                }
            }
            mEventsAdapter.notifyDataSetChanged();
            return isSuccess;
        }
    }

    private void refreshEventInfo(Intent data) {

        // The event arrives as JSON in "serialized_event"; its row is found by "list_index", which
        // defaults to 0 when absent.
        String jsonEvent = data.getStringExtra("serialized_event");
        EventWrapper event = EventWrapper.gsonDeserializeEvent(jsonEvent);

        int listIndex = data.getIntExtra("list_index", 0);
        // Indexes outside the finite adapter are ignored; the new row keeps the old row's distance
        // and is put back at the same index.
        if (listIndex >= 0 && listIndex < mEventsAdapter.getFiniteAdapter().getCount()) {
            EventListElement oldEvent = mEventsAdapter.getFiniteAdapter().getItem(listIndex);
            EventListElement element = new EventListElement(event, oldEvent.getDistance());
            mEventsAdapter.getFiniteAdapter().remove(oldEvent);
            mEventsAdapter.getFiniteAdapter().insert(element, listIndex);
            mEventsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 5 matches the one used when opening an event. The row is refreshed first
        // (not on 210, which carries ids only). Then 210 removes the event, and 220 fetches it again.
        if (data != null && requestCode == 5) {
            // The event id is rebuilt from three extras, the same way decodeIntent reads the user
            // id.
            Id eventId = Id.getIdFromIntent(data, "event_id2", "event_id", "event_id_provider");

            if (resultCode != 210) refreshEventInfo(data);

            switch (resultCode) {

                case 210:
                    // Removes the first row with this id from the backing list, which refreshes
                    // the view.
                    mListElements.removeEventById(eventId);
                    break;
                case 220:
                    // Refetches the event from the server and replaces every row with its id once
                    // the reply arrives.
                    updateEventById(eventId);
                    break;
            }
        }
    }

    private void initializeLocationService() {
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager
                .getAllProviders();

        // GPS updates are requested whenever the provider exists, network updates only while that
        // provider is enabled; both use a minimum of 900000 ms, which is 15 minutes, and 600
        // meters between fixes.
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    900000L,
                    600.0F,
                    this);
        }

        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                mLocationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        900000L,
                        600.0F,
                        this);
            }
        }

        // The newest last known fix is stored at once, so the adapter has a location before any
        // update arrives.
        Location bestLocation = getBestLocation();
        if (bestLocation != null) {
            LatLng userLocation = new LatLng(bestLocation.getLatitude(),
                    bestLocation.getLongitude());
            LocationUtils.setUserLocation(mContext, userLocation);
        }
    }

    private Location getLocationByProvider(String provider) {
        Location location = null;
        // Returns null for a disabled provider and for a provider name the manager rejects with
        // IllegalArgumentException.
        try {
            if (mLocationManager.isProviderEnabled(provider)) {
                location = mLocationManager.getLastKnownLocation(provider);
            }
        } catch (IllegalArgumentException e) {
        }
        return location;
    }

    private Location getBestLocation() {
        Location bestLocation = null;
        Location gpsLocation = getLocationByProvider(LocationManager.GPS_PROVIDER);
        Location networkLocation = getLocationByProvider(LocationManager.NETWORK_PROVIDER);

        // The fix with the later timestamp wins, and a tie goes to network; for example, GPS at
        // time 1000 and network at 2000 picks network, and GPS alone is used when network is null.
        if (gpsLocation != null) {
            if (networkLocation == null) {
                bestLocation = gpsLocation;
            } else if (gpsLocation.getTime() > networkLocation.getTime()) {
                bestLocation = gpsLocation;
            } else {
                bestLocation = networkLocation;
            }
        } else {
            bestLocation = networkLocation;
        }

        return bestLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The comparison location copies the new fix but carries the stored coordinates, so it
        // differs from the new fix only in latitude and longitude.
        Location oldLocation = new Location(location);
        final LatLng oldLatLng = LocationUtils.getUserLocation(mContext);
        if (oldLocation != null) {
            oldLocation.setLatitude(oldLatLng.latitude);
            oldLocation.setLongitude(oldLatLng.longitude);
        }

        // Once LocationUtils reports the new fix as better, all updates to this listener stop.
        if (LocationUtils.isBetterLocation(oldLocation, location)) {
            mLocationManager.removeUpdates(this);
        }

        // The new coordinates are stored for other screens and passed to the adapter for the rows
        // it builds.
        if (location != null) {
            final LatLng newLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            LocationUtils.setUserLocation(mContext, newLatLng);
            mEventsAdapter.setUserLocation(newLatLng);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onRefresh() {
        // Runs the request on a background thread; onPostExecute then binds the result on the main
        // thread.
        new RefreshListView().execute();
    }

    private class RefreshListView extends AsyncTask<Void, Void, String[]> {

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);

            // Passes the body to bindEvents, whose null branch handles an empty result.
            bindEvents(result[0]);
        }

        @Override
        protected String[] doInBackground(Void... params) {

            String[] result = new String[1];

            ODataRequest request = ODataClient.getUsersEvents(mContext, "Attendances", EventWrapper.FILTERS[0], 0,
                    10, getOrderString(mSelectedType), mLastSentQuery, null,
                    1, getStartDateFilter(mSelectedType), getEndDateFilter(mSelectedType),
                    getSelectedCateogires(), mLoggedUser.getUserId(),
                    new AttendanceType[]{AttendanceType.MAYBE, AttendanceType.WILLGO});
            // A blocking call, which is allowed here because doInBackground runs off the main
            // thread; like the update check, it fetches only the first 10 rows of the current tab.
            result[0] = request.executeSynchronous();

            return result;
        }
    }
}
