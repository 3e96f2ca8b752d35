package com.pelvador.craze;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvador.craze.entities.AllCategories;
import com.pelvador.craze.entities.CategoryWrapper;
import com.pelvador.craze.entities.EventWrapper;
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
import com.pelvador.craze.utilities.InitUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.pelvador.craze.utilities.LocationUtils;
import com.facebook.appevents.AppEventsLogger;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EventsFragmentActivity extends CustomLeanplumActivity
		implements LocationListener, MenuItemCompat.OnActionExpandListener, SwipeRefreshLayout.OnRefreshListener,
		DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
	protected boolean REC_FAV = false;

	private Context mContext;
	private String mTrackerScreenName;
	private Tracker mTracker;

	private final static String TAG = "EventsFragmentActivity";

	private boolean mIsOpenedFromNotification;
	private String mNotificationActionString;

	public static final String DATEPICKER_TAG = "datepicker";

	private Date mStartDateFilter;
	private Date mEndDateFilter;

	private Calendar mPickedDate;
	public static final String TIMEPICKER_TAG = "timepicker";

	private CategoriesView mCategoriesView;
	private MenuItem mSearchMenuItem;
	private SearchView mSearchView;
	private EndlessEventsAdapter mEventsAdapter;

	private ActionBar mActionBar;

	private LocationManager mLocationManager;

	private String mLastSentQuery = "";
	private String mLastTextChangeQuery = "";

	private TimePickerDialog mTimePickerDialog;

	/** Determines the radius that to use for querying.
	 */
	private double mSearchRadius = 10000.0;
	private LatLng mSearchLocation;

	private ListView mEventsListView;
	private View mNoEventsFoundView;

	private SwipeRefreshLayout mPullToRefreshView;
	private CustomEventArrayList mListElements;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize image loader
		InitUtils.initializeImageLoader(this);

		setContentView(R.layout.events_activity);

		mActionBar = getSupportActionBar();
		mContext = this;

		mTracker = ((CrazeApplication) getApplication()).getTracker();
		mTrackerScreenName = getResources().getString(R.string.analytics_search_screen_name);

		if (!AllCategories.categoriesAreInitialized()) {
			AllCategories.loadCategoriesFromStorage(mContext);
		}

		UserWrapper.getCurrentUser(mContext);

		// Runs before the location and categories setup so that a search location passed in the
		// intent is already set; initializeLocationService only fills in the device location when
		// mSearchLocation is still null.
		handleIntent(getIntent());

		initializeLocationService();

		// Must run before initializeEventsView: getStartDate and getEndDate read mCategoriesView
		// directly and would throw if it were still null.
		initializeCategoriesView();

		initializeEventsView();

		// Load data on start
		mEventsAdapter.setDataShouldLoad(true);

		// Setting the Leanplum tracking
		LeanplumUtils.initializeTracking(this);

		if (mIsOpenedFromNotification) {
			LeanplumUtils.trackNotificationEvent("Notification opened", mNotificationActionString);
		}

		// After orientation change, re-add callback.
		if (savedInstanceState != null) {
			mPickedDate = (Calendar) savedInstanceState.getSerializable("pickedDate");

			DatePickerDialog dpd = (DatePickerDialog) getSupportFragmentManager().findFragmentByTag(DATEPICKER_TAG);
			if (dpd != null) {
				dpd.setOnDateSetListener(this);
			}

			TimePickerDialog tpd = (TimePickerDialog) getSupportFragmentManager().findFragmentByTag(TIMEPICKER_TAG);
			if (tpd != null) {
				tpd.setOnTimeSetListener(this);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mPickedDate != null) {
			outState.putSerializable("pickedDate", mPickedDate);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsUtils.trackScreen(mContext, mTracker, mTrackerScreenName);

		// Send a screen view.
		LeanplumUtils.trackScreen(mTrackerScreenName);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this); // For fb
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Stop the analytics tracking
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onDestroy() {
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
		super.onDestroy();
	}

	// Handle search intents
	// Triggered when activity is running and new intent is received
	@Override
	protected void onNewIntent(Intent intent) {
		handleIntent(intent);
	}

	public void handleIntent(Intent intent) {
		if (intent.hasExtra("searchLatitude") && intent.hasExtra("searchLongitude")) {
			double lat = intent.getDoubleExtra("searchLatitude", 0);
			double lng = intent.getDoubleExtra("searchLongitude", 0);
			LatLng location = new LatLng(lat, lng);
			setSearchLocation(location);
		}
		
		if (intent.hasExtra("latitude") && intent.hasExtra("longitude")) {
			double lat = intent.getDoubleExtra("latitude", 0);
			double lng = intent.getDoubleExtra("longitude", 0);
			LatLng location = new LatLng(lat, lng);
			LocationUtils.setUserLocation(mContext, location);
		}

		// If start and end dates have been set
		if (intent.hasExtra("dateStart")) {
			mStartDateFilter = new Date(intent.getLongExtra("dateStart", 0));
		}
		if (intent.hasExtra("dateEnd")) {
			mEndDateFilter = new Date(intent.getLongExtra("dateEnd", 0));
		}

		// If this fragment has been opened from the push notification, track the event
		mIsOpenedFromNotification = intent.getBooleanExtra("openedFromNotification", false);
		mNotificationActionString = intent.getStringExtra("notificationAction");

		// Check if search query has been set
		mLastSentQuery = intent.getStringExtra(SearchManager.QUERY);
		mSearchRadius = intent.getDoubleExtra("Radius", mSearchRadius);
	}

	/**
	 * Returns null until the categories view exists.
	 */
	private ArrayList<CategoryWrapper> getSelectedCategories() {
		ArrayList<CategoryWrapper> categories = null;

		if (mCategoriesView != null) {
			categories = mCategoriesView.getSelectedCategories();
		}

		return categories;
	}

	/**
	 * Initialize the views for the events, as well
	 * as its adapter, and populate it.
	 */
	private void initializeEventsView() {
		mPullToRefreshView = (SwipeRefreshLayout) findViewById(R.id.ptr_layout);
		mEventsListView = (ListView) findViewById(R.id.events_pull_listview);

		mNoEventsFoundView = findViewById(R.id.no_events_found);
		TextView noEventsText = (TextView) mNoEventsFoundView.findViewById(R.id.no_countent_found_text_view);
		noEventsText.setText(R.string.information_no_events_increase_radius_prompt);

		mListElements = new CustomEventArrayList();

		RsvpOnClickListener rsvpListener = new RsvpOnClickListener() {
			@Override
			public void onClick(View v) {
				rsvpEvent(getEventId(), getUserHasJoined());
			}
		};

		mEventsAdapter = new EndlessEventsAdapter(this, mListElements, rsvpListener, new EndlessEventsAdapter.EndlessRequestBuilder() {
			@Override
			public ODataRequest createEndlessRequest(Context context, String apiUrl, int filterResults, int skip, int top,
													 String orderBy, String query, LatLng location, double rad, Date start, Date end,
													 List<CategoryWrapper> selectedCategories, Id saveCallback, EventWrapper.AttendanceType[] attendType) {
				return ODataClient.getEvents(context, apiUrl, filterResults, skip, top, orderBy, query, location, rad, start, end,
						selectedCategories);
			}

			@Override
			public ArrayList<EventListElement> parseEventListElements(String response, LatLng location) {
				return EventListElement.getEventElements(EventWrapper.parseDtoEvents(response), location);
			}
		});
		mEventsAdapter.setApiUrl("Events");
		mEventsAdapter.setNoEventsHandler(new ResponseHandler() {
			@Override
			public void run() {
				handleEventCount(getEventsCount(), getEventAdapterCount());
			}
		});
		// getStartDate falls back to the current time when no start date is picked, while the end
		// date stays null.
		mEventsAdapter.setDefaultSearchFilter(EventWrapper.FILTERS[0], mLastSentQuery, mSearchLocation, mSearchRadius, getStartDate(),
				getEndDate(), getSelectedCategories());
		mEventsAdapter.setUserLocation(LocationUtils.getUserLocation(mContext));

		mEventsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> eventAdapter, View anotherView, int position, long l) {
				EventListElement selectedEvent = (EventListElement) eventAdapter.getItemAtPosition(position);

				Intent openEventActivityIntent = new Intent(mContext, EventFragmentActivity.class);
				String serializedEvent = EventWrapper.gsonSerializeEvent(selectedEvent);

				openEventActivityIntent.putExtra("latitude", selectedEvent.getLocation().latitude);
				openEventActivityIntent.putExtra("longitude", selectedEvent.getLocation().longitude);
				openEventActivityIntent.putExtra("list_index", position);
				openEventActivityIntent.putExtra("serialized_event", serializedEvent);
				openEventActivityIntent.putExtra("parent", 1);
				// The index is returned in the result so refreshEventInfo can replace the matching
				// element.
				Id.addIdDataToIntent(selectedEvent.getEventId(), openEventActivityIntent, "event_id2", "event_id", "event_id_provider");

				// Request code 5 is handled in onActivityResult.
				startActivityForResult(openEventActivityIntent, 5);
			}
		});

		// Track the adapter
		mEventsAdapter.setTrackerInfo(mTracker, mTrackerScreenName);
		mEventsListView.setAdapter(mEventsAdapter);

		// Set up the pull to refresh
		mPullToRefreshView.setOnRefreshListener(this);
		mPullToRefreshView.setColorSchemeResources(R.color.accent_color_darker, R.color.accent_color_darker, R.color.accent_color,
				R.color.accent_color_darker);
	}

	/**
	 * The empty view is shown only when both counts are zero or negative. For example, 0 fetched
	 * with 3 still in the adapter keeps it hidden.
	 */
	private void handleEventCount(int eventCount, int eventsInAdapterCount) {
		if (eventCount <= 0 && eventsInAdapterCount <= 0) {
			mNoEventsFoundView.setVisibility(View.VISIBLE);
		} else {
			mNoEventsFoundView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
		// Starts from the current instant, so seconds and milliseconds of "now" are kept in the
		// picked date.
		mPickedDate = Calendar.getInstance();

		mPickedDate.set(Calendar.YEAR, year);
		mPickedDate.set(Calendar.MONTH, month);
		mPickedDate.set(Calendar.DAY_OF_MONTH, day);

		mTimePickerDialog.show(getSupportFragmentManager(), TIMEPICKER_TAG);
	}

	@Override
	public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
		// Relies on onDateSet having created mPickedDate first.
		mPickedDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
		mPickedDate.set(Calendar.MINUTE, minute);

		mCategoriesView.setPickedDate(mPickedDate.getTime(), mTracker, mTrackerScreenName);
	}

	/**
	 * Initializes the categoriesView
	 */
	private void initializeCategoriesView() {
		// Fetch the currently picked radius
		mCategoriesView = (CategoriesView) findViewById(R.id.categories_view);
		mCategoriesView.setParentId(1);

		// Replaces any radius read from the intent in handleIntent with the radius currently shown
		// by the categories view.
		mSearchRadius = mCategoriesView.getPickedRadius();

		// Try to fetch the last user location
		final LatLng userLocation = LocationUtils.getUserLocation(mContext);

		// Set radius picker on click callback
		mCategoriesView.setPickedRadiusOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, PickRadiusFragmentActivity.class);

				LatLng searchLoc = mCategoriesView.getSearchLocation();
				if (searchLoc != null) {
					intent.putExtra("lat", searchLoc.latitude);
					intent.putExtra("lng", searchLoc.longitude);
					intent.putExtra("radius", mSearchRadius);
				} else if (userLocation != null) {
					intent.putExtra("lat", userLocation.latitude);
					intent.putExtra("lng", userLocation.longitude);
					intent.putExtra("radius", mSearchRadius);
				}

				// Request code 8 is handled in onActivityResult. Without a search or user
				// location, the picker starts with no extras.
				startActivityForResult(intent, 8);
			}
		});

		mCategoriesView.setSearchLocation(mSearchLocation);

		// The menu and this view may be created in either order. Both places pass the SearchView,
		// so whichever runs last links them.
		if (mSearchView != null) {
			mCategoriesView.setSearchView(mSearchView);
		}

		// Search onClickListener
		mCategoriesView.setSearchOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleQuery();
			}
		});

		// Category filter onClickListener
		mCategoriesView.setCategoryOnClickListener(new CategoriesView.CategoryOnClickListener() {
			@Override
			public void onClick(View v) {
				handleQuery();
			}
		});

		// Populate the DatePickerDialog with today's date
		Calendar calendar = Calendar.getInstance();
		final DatePickerDialog startDatePickerDialog = DatePickerDialog
				.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), true);

		// Populate the TimePickerDialog with the current time
		mTimePickerDialog = TimePickerDialog
				.newInstance(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true, true);

		final EventsFragmentActivity activity = this;
		mCategoriesView.setOnStartDatePickerClickedListener(new Runnable() {
			@Override
			public void run() {
				startDatePickerDialog.show(activity.getSupportFragmentManager(), DATEPICKER_TAG);
			}
		});

		mCategoriesView.setOnEndDatePickerClickedListener(new Runnable() {
			@Override
			public void run() {
				// Defaults the end date to one day after the picked start date, or to tomorrow if
				// no start date is set. For example, a start of the 30th of a 30-day month gives
				// the 1st of the next month. This changes the shared calendar used above.
				if (mCategoriesView.getPickedStartDate() != null) {
					calendar.setTime(mCategoriesView.getPickedStartDate());
				} else {
					calendar.setTime(Calendar.getInstance().getTime());
				}
				calendar.add(Calendar.DAY_OF_MONTH, 1);
				final DatePickerDialog endDatePickerDialog = DatePickerDialog
						.newInstance(activity, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
								true);
				// Uses the same tag as the start picker, so the listener re-attach in onCreate
				// covers both.
				endDatePickerDialog.show(activity.getSupportFragmentManager(), DATEPICKER_TAG);
			}
		});

		mCategoriesView.setStartDate(mStartDateFilter);
		mCategoriesView.setEndDate(mEndDateFilter);
	}

	/**
	 * Handles the search input query by updating the action bar title,
	 * as well as re-querying the event adapter
	 * for the fetched events.
	 */
	private void handleQuery() {
		// Reads the text from the SearchView, so mSearchView must already be set by
		// onCreateOptionsMenu.
		mLastSentQuery = mSearchView.getQuery().toString();

		// Set the action bar title
		setActionBarSearchTitle(mActionBar, mCategoriesView, mLastSentQuery);

		mEventsAdapter.setDefaultSearchFilter(EventWrapper.FILTERS[0], mLastSentQuery, mSearchLocation, mSearchRadius, getStartDate(),
				getEndDate(), getSelectedCategories());

		// Track search event
		AnalyticsUtils.trackSearch(mTracker, mTrackerScreenName, getSelectedCategories());
		LeanplumUtils.trackSearch(getSelectedCategories());

		// Loading is enabled only after the new filter is set, so the reload uses the new query.
		mEventsAdapter.setDataShouldLoad(true);

		// Collapsing the search view also hides the categories view through
		// onMenuItemActionCollapse.
		MenuItemCompat.collapseActionView(mSearchMenuItem);
	}

	private void initializeLocationService() {
		// Acquire a reference to the system Location Manager
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Starting the LocationChanged estimate
		List<String> providers = mLocationManager.getAllProviders();

		// Request location updates from both providers every 15 minutes
		int locationChangedPeriod = 60 * 1000 * 15;
		// Radius in meters
		float locationChangedRadiusDelta = 600;

		if (providers.contains(LocationManager.GPS_PROVIDER)) {
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, locationChangedPeriod, locationChangedRadiusDelta, this);
		}

		// The network provider is used only when it is both present and enabled.
		if (providers.contains(LocationManager.NETWORK_PROVIDER) && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, locationChangedPeriod, locationChangedRadiusDelta,
					this);
		}

		// If the user gave permission to track the location
		Location bestLocation = getBestLocation();
		// Only seeds the search location when none came from the intent, so an explicit search
		// location is kept.
		if (bestLocation != null && mSearchLocation == null) {
			LatLng locationLatLng = new LatLng(bestLocation.getLatitude(), bestLocation.getLongitude());

			// States that the search location has not been set yet
			LatLng searchLocation = new LatLng(locationLatLng.latitude, locationLatLng.longitude);

			LocationUtils.setUserLocation(mContext, locationLatLng);
			setSearchLocation(searchLocation);
		}
	}

	/**
	 * Subscribing to an event is not supported yet.
	 */
	private void subscribeForEvent(Id eventId) {
		throw new UnsupportedOperationException();
	}

	// Unsubscribing from an event is not supported yet
	private void unsubscribeFromEvent(Id eventId) {
		throw new UnsupportedOperationException();
	}

	public void rsvpEvent(Id eventId, boolean userHasJoined) {
		if (userHasJoined) {
			subscribeForEvent(eventId);
		} else {
			unsubscribeFromEvent(eventId);
		}
	}

	/**
	 * Sets the ActionBar staring search title
	 */
	private void setActionBarSearchTitle(ActionBar actionBar, CategoriesView categoriesView, String lastSentQuery) {
		String title;

		// If there is a query string set the query string for the title
		if (lastSentQuery != null && !lastSentQuery.equals("")) {
			title = lastSentQuery;
			actionBar.setTitle(title);
		} else {
			// If there is no query string set the category name as title
			ArrayList<CategoryWrapper> selectedCategories = categoriesView.getSelectedCategories();
			if (selectedCategories.size() == 0) {
				title = getResources().getString(R.string.all_categories_selected_text);
			} else if (selectedCategories.size() == 1) {
				title = selectedCategories.get(0).toString();
			} else {
				title = LeanplumUtils.getLocalizedValue(CrazeApplication.sFeedSearchTitle);
			}
			actionBar.setTitle(title);
		}
	}

	// Executes the event query for the text change suggestions
	// Sets the callback to the handleTextChangeQuery method
	private void executeSuggestionQuery(String currentLastQuery) {
		// Fetch the nearby events that match the query, and pass them to the suggestion list
		ODataRequest oDataRequest = ODataClient.getEvents(mContext, "Events", EventWrapper.FILTERS[0], 0, 4, "DateStart", currentLastQuery,
				mSearchLocation, mSearchRadius, getStartDate(), getEndDate(), getSelectedCategories());
		// Captured so the callback hands back the query this request was made for.
		final String query = currentLastQuery;
		oDataRequest.execute(new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				handleTextChangeQuery(content, query);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Toast.makeText(mContext, R.string.error_events_fetch_failure, Toast.LENGTH_SHORT).show();
				super.onFailure(error, content);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_events_activity, menu);

		// Get the SearchView and set the searchable configuration
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		// Assign the search menu item, to set its collapse/expand listeners
		mSearchMenuItem = menu.findItem(R.id.menu_search);
		MenuItemCompat.setOnActionExpandListener(mSearchMenuItem, this);

		// Set the search menu item to call a search view
		mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);

		mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

		// Refresh the suggestions when the filters change
		OnFiltersChangedListener filtersListener = new OnFiltersChangedListener() {
			@Override
			public void onFiltersChanged() {
				// Perform the suggestion query only if the query text is longer than 1 character
				if (mLastTextChangeQuery.length() > 1) {
					executeSuggestionQuery(mLastTextChangeQuery);
				}
			}
		};
		mCategoriesView.setFiltersListener(filtersListener);

		// Set an onQueryTextListener to the SearchView
		SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				// Perform query only if new input has been added
				// and the query length is larger than 1 character
				mLastTextChangeQuery = newText;
				if (newText.length() > 1) {
					executeSuggestionQuery(newText);
				} else {
					ArrayList<EventListElement> suggestionEvents = new ArrayList<EventListElement>();
					mCategoriesView.refreshEventSuggestions(suggestionEvents);
				}
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				mLastSentQuery = query;
				handleQuery();
				return true;
			}
		};

		mSearchView.setOnQueryTextListener(queryTextListener);

		// Counterpart of the SearchView hand-off in initializeCategoriesView.
		if (mCategoriesView != null) {
			mCategoriesView.setSearchView(mSearchView);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Show the Up button in the action bar.
		mActionBar.setDisplayHomeAsUpEnabled(true);

		// Show the action bar title
		mActionBar.setDisplayShowTitleEnabled(true);

		// Recomputed every time the menu is prepared, so the title follows the latest query and
		// category selection.
		setActionBarSearchTitle(mActionBar, mCategoriesView, mLastSentQuery);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	// Callback for the suggestion request started in executeSuggestionQuery()
	private void handleTextChangeQuery(String eventsResponse, String lastSentQuery) {
		if (!lastSentQuery.equals(mLastTextChangeQuery)) {
			return;
		}
		// Parse the events for the TextChange suggestion list
		ArrayList<EventListElement> fetchedTextChangeEvents = EventListElement
				.getEventElements(EventWrapper.parseDtoEvents(eventsResponse), LocationUtils.getUserLocation(mContext));

		// Create the fetched suggestion events subset list
		ArrayList<EventListElement> suggestionEvents = new ArrayList<EventListElement>();

		// Populate the suggestions list
		int count = fetchedTextChangeEvents.size();
		// Caps the suggestion list at 10 elements. For example, 15 parsed events give 10
		// suggestions and 3 give 3.
		if (count > 10) {
			count = 10;
		}
		for (int i = 0; i < count; i++) {
			suggestionEvents.add(fetchedTextChangeEvents.get(i));
		}

		mCategoriesView.refreshEventSuggestions(suggestionEvents);
	}

	/**
	 * Starts a call to the API for a particular event.
	 *
	 * @param eventId - the id of the event that should be refreshed
	 */
	private void updateEventById(final Id eventId) {
		ODataRequest eventRequest = ODataClient.getEventSingle(mContext, eventId);
		eventRequest.execute(new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				EventWrapper updatedEvent = EventWrapper.parseDtoEvent(content);
				// The refetched element gets a distance of 0 and replaces every list entry with
				// the same id.
				EventListElement newEventObject = new EventListElement(updatedEvent, 0);
				mListElements.updateEvent(newEventObject);
			}
		});
	}

	private void setSearchLocation(LatLng location) {
		mSearchLocation = location;

		// May run from handleIntent before the categories view is created, hence the null check.
		if (mCategoriesView != null) {
			mCategoriesView.setSearchLocation(location);
		}
	}

	private Date getStartDate() {
		Date startDate;

		if (mCategoriesView.getPickedStartDate() != null) {
			startDate = mCategoriesView.getPickedStartDate();
		} else {
			startDate = DateTimeUtils.now();
		}

		return startDate;
	}

	private Date getEndDate() {
		return mCategoriesView.getPickedEndDate();
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		// Called when a new location is found by a location provider.

		// Copy the location and set it to the user current location
		Location oldLocation = new Location(newLocation);
		LatLng location = LocationUtils.getUserLocation(mContext);
		if (location != null) {
			oldLocation.setLatitude(location.latitude);
			oldLocation.setLongitude(location.longitude);
		}

		// Stop the updates once a better location has been received
		// Set the user location in the location utils
		if (LocationUtils.isBetterLocation(oldLocation, newLocation)) {
			mLocationManager.removeUpdates(this);
		}
		LatLng newLatLng = new LatLng(newLocation.getLatitude(), newLocation.getLongitude());
		LocationUtils.setUserLocation(mContext, newLatLng);

		// If search location has not been set
		if (mSearchLocation == null) {
			// States that the search location has not been set yet
			LatLng searchLocation = new LatLng(newLatLng.latitude, newLatLng.longitude);
			setSearchLocation(searchLocation);
		}

		// EndlessAdapter
		mEventsAdapter.setUserLocation(newLatLng);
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

	private Location getBestLocation() {
		Location gpslocation = getLocationByProvider(LocationManager.GPS_PROVIDER);
		Location networkLocation = getLocationByProvider(LocationManager.NETWORK_PROVIDER);

		Location pickedLocation = null;

		// If both providers have locations for last reading
		if (gpslocation != null && networkLocation != null) {
			// If gps provider has more actual reading
			if (gpslocation.getTime() > networkLocation.getTime()) {
				pickedLocation = gpslocation;
			} else {
				pickedLocation = networkLocation;
			}
			// If there is no location for gps provider
		} else if (gpslocation == null) {
			pickedLocation = networkLocation;
		} else {
			pickedLocation = gpslocation;
		}
		return pickedLocation;
	}

	/**
	 * Returns the last known location (if any) from the provider.
	 *
	 * @param provider the given provider
	 * @return the last location known
	 */
	private Location getLocationByProvider(String provider) {
		Location location = null;
		try {
			if (mLocationManager.isProviderEnabled(provider)) {
				location = mLocationManager.getLastKnownLocation(provider);
			}
		} catch (IllegalArgumentException e) {
		}
		return location;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem menuItem) {
		// Show the categories selection menu
		mCategoriesView.show();

		mSearchView = (SearchView) mSearchMenuItem.getActionView();
		mSearchView.onActionViewExpanded();
		// Restores the last sent query without submitting it again.
		mSearchView.setQuery(mLastSentQuery, false);

		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem menuItem) {
		// Hide the categories selection menu
		mCategoriesView.hide();

		return true;
	}

	private void refreshEventInfo(Intent data) {
		String serializedEvent = data.getStringExtra("serialized_event");
		EventWrapper event = EventWrapper.gsonDeserializeEvent(serializedEvent);

		// A missing index falls back to 0. The bounds check below keeps an index that no longer
		// fits the finite adapter from being used.
		int listIndex = data.getIntExtra("list_index", 0);

		if (listIndex >= 0 && listIndex < mEventsAdapter.getFiniteAdapter().getCount()) {
			EventListElement oldEvent = (EventListElement) mEventsAdapter.getFiniteAdapter().getItem(listIndex);
			// Keeps the distance of the old element, so the refreshed event shows the same
			// distance as before.
			EventListElement newEvent = new EventListElement(event, oldEvent.getDistance());

			mEventsAdapter.getFiniteAdapter().remove(oldEvent);
			mEventsAdapter.getFiniteAdapter().insert(newEvent, listIndex);

			mEventsAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			// Request code 5 comes from the event list item click; a result of 210 removes the
			// event from the list and 220 fetches it again from the API. refreshEventInfo runs
			// first unless the event was deleted (210 carries its ids only).
			if (requestCode == 5) {
				Id id = Id.getIdFromIntent(data, "event_id2", "event_id", "event_id_provider");

				if (resultCode != 210) refreshEventInfo(data);
				if (resultCode == 210) {
					mListElements.removeEventById(id);
				} else if (resultCode == 220) {
					updateEventById(id);
				}
			} else if (requestCode == 8 && resultCode == RESULT_OK) {
				double rad = data.getDoubleExtra("rad", 0);

				mSearchRadius = rad;
				mCategoriesView.setPickedRadius(rad);

				// If a location has been picked as well, use it as the search location
				if (data.hasExtra("lat")) {
					double lat = data.getDoubleExtra("lat", 0);
					double lng = data.getDoubleExtra("lng", 0);
					LatLng pickedLocation = new LatLng(lat, lng);

					setSearchLocation(pickedLocation);
				}
			}
		}
	}

	/**
	 * List of events that keeps the events adapter
	 * notified on changes.
	 */
	private class CustomEventArrayList extends ArrayList<EventListElement> {
		@Override
		public boolean add(EventListElement event) {
			super.add(event);

			// Adding the adapter to the event to notify on data change
			event.setAdapter(mEventsAdapter.getFiniteAdapter());
			return true;
		}

		@Override
		public void clear() {
			// Notifies the adapter so the list view does not keep showing cleared rows.
			super.clear();

			mEventsAdapter.notifyDataSetChanged();
		}

		/**
		 * Removes the event with the given id from the
		 * current list and notifies on data change.
		 */
		public boolean removeEventById(Id eventId) {
			boolean result = false;

			// Loop through the current element list and check
			// if the current element has the parameter id
			int index = -1;
			// Only the first element with a matching id is removed.
			for (int i = 0; i < size(); i++) {
				if (get(i).getEventId().equals(eventId)) {
					index = i;
					break;
				}
			}

			// If the element has been found
			if (index >= 0 && index < size()) {
				// Remove the element
				remove(index);
				result = true;
			}

			// Notify that the data set has changed
			mEventsAdapter.notifyDataSetChanged();

			return result;
		}

		/**
		 * Replaces the events having the same id as the parameter event
		 * with it, and notifies for data set change.
		 *
		 * @param newEvent - the new event object that needs to become current.
		 */
		public boolean updateEvent(EventListElement newEvent) {
			boolean result = false;

			// Loop through the current element list and check
			// if the current element is equal to the parameter element
			for (int i = 0; i < size(); i++) {
				if (get(i).getEventId().equals(newEvent.getEventId())) {
					// Update the element with the new one
					set(i, newEvent);
					result = true;
				}
			}

			// Notify that the data set has changed
			mEventsAdapter.notifyDataSetChanged();

			return result;
		}
	}

	/**
	 * Updates the adapter with a new list of events.
	 */
	private class RefreshListView extends AsyncTask<Void, Void, String[]> {

		@Override
		protected void onPostExecute(String[] result) {
			// A null response body is treated as a failed fetch: the empty view is updated and an
			// error toast is shown.
			if (result[0] != null) {
				ArrayList<EventListElement> fetchedEvents = EventListElement
						.getEventElements(EventWrapper.parseDtoEvents(result[0]), LocationUtils.getUserLocation(mContext));

				// The rows being replaced are not counted, since the adapter is cleared below and
				// will hold only the new rows.
				handleEventCount(fetchedEvents.size(), 0);

				// Clear the adapter, set the new cursor and maintain the filtering
				mEventsAdapter.clear();

				// ArrayAdapter.addAll exists only from Honeycomb on; older versions add one
				// element at a time.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mEventsAdapter.getFiniteAdapter().addAll(fetchedEvents);
				} else {
					for (EventListElement eventListElement : fetchedEvents) {
						mEventsAdapter.getFiniteAdapter().add(eventListElement);
					}
				}
				// Restores the search filter without clearing, so the events just added stay in
				// the list.
				mEventsAdapter
						.setDefaultJsonFilterWithoutClearing(EventWrapper.FILTERS[0], mLastSentQuery, mSearchLocation, mSearchRadius,
								getStartDate(), getEndDate(), getSelectedCategories());

				// Delay the toggle on data change method with 0.5 seconds, so the event adapter would not toggle on the
				// data
				// change just yet
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mEventsAdapter.setDataShouldLoad(true);
					}
				}, 500);
			} else {
				handleEventCount(0, mEventsAdapter.getCount());
				Toast.makeText(mContext, R.string.error_events_fetch_failure, Toast.LENGTH_SHORT).show();
			}

			// Complete the refresh animation
			mPullToRefreshView.setRefreshing(false);
		}

		@Override
		protected String[] doInBackground(Void... params) {
			String[] fetchedEvents = new String[1];

			// Fetch 10 (just about one screen full) events,
			fetchedEvents[0] = ODataClient.getEvents(mContext, "Events", EventWrapper.FILTERS[0], 0, 10, "DateStart", mLastSentQuery,
					mSearchLocation, mSearchRadius, getStartDate(), getEndDate(), getSelectedCategories()).executeSynchronous();
			return fetchedEvents;
		}
	}

	@Override
	public void onRefresh() {
		new RefreshListView().execute();
	}
}
