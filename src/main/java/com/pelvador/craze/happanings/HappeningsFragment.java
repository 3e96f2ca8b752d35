/*
 * Shows a tabbed pager of event lists with a filter panel for categories, search area, radius,
 * dates and a search box, and keeps the user's location current from the device's providers.
 * Filter state lives in shared fields: the search location, the radius, the last query text and
 * the date being picked. Typing two or more characters sends a suggestion request that carries the
 * current filters and shows at most four matches. Submitting a query or tapping a category starts
 * the search activity with those filters as extras. Callers must keep the lifecycle order:
 * onAttach sets the activity before onCreate starts location services, and onPrepareOptionsMenu
 * fetches the menu items before any search or menu handler uses them.
 */
package com.pelvador.craze.happanings;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.pelvador.craze.CrazeApplication;
import com.pelvador.craze.EventsFragmentActivity;
import com.pelvador.craze.MainFragmentActivity;
import com.pelvador.craze.PickRadiusFragmentActivity;
import com.pelvador.craze.R;
import com.pelvador.craze.createevent.CreateEventFragmentActivity;
import com.pelvador.craze.entities.CategoryWrapper;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.Id;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.httpclients.odata.ODataRequest;
import com.pelvador.craze.lists.CategoriesView;
import com.pelvador.craze.lists.EventListElement;
import com.pelvador.craze.lists.OnFiltersChangedListener;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.DateTimeUtils;
import com.pelvador.craze.utilities.GcmUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.pelvador.craze.utilities.LocationUtils;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Fragment that hosts pages of events together with category, location,
 * date and search filters.
 */
public class HappeningsFragment extends Fragment implements
        LocationListener, MenuItemCompat.OnActionExpandListener, DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener {
    public static final int PROFILE_FRAGMENT_PARENT = 3;
    /**
     * Each picker dialog is shown under one of these tags, and onCreate looks it up by the same
     * tag after recreation, so the two uses must match.
     */
    public static final String TIMEPICKER_TAG = "timepicker";
    public static final String DATEPICKER_TAG = "datepicker";

    private static final String TAG = "HappeningsFragment";
    private static final int REAUTH_ACTIVITY_CODE = 100;

    private MenuItem mNotificationsButton;
    private MenuItem mCreateEventButton;
    private MenuItem mSearchMenuItem;

    private LocationManager mLocationManager;
    private ActionBar mActionBar;
    private MainFragmentActivity mMainActivity;
    private Context mContext;
    private CategoriesView mCategoriesView;
    private SearchView mSearchView;
    private TimePickerDialog mTimePickerDialog;
    /**
     * Holds the date chosen in a date picker until the time picker fills in hour and minute; it is
     * saved under "pickedDate" so a time picker restored after recreation still has a date to
     * complete.
     */
    private Calendar mPickedDate;
    /**
     * Stays false until the first non-null location update has been handled, and is passed to the
     * adapter's setUserLocation as that flag.
     */
    private boolean mPostInitLocationUpdate;

    private Tracker mTracker;
    private String mTrackerScreenName;

    private LatLng mSearchLocation;
    /**
     * Search radius sent with suggestion requests, search intents and the radius picker; the
     * picker's "rad" result replaces it.
     */
    private double mSearchRadius = 10000;

    /**
     * Latest text from the search box. It starts empty, so filter changes request nothing until at
     * least two characters are typed. Each response is checked against it to drop stale
     * suggestions.
     */
    private String mLastSentQuery = "";

    /**
     * Snapshot of the fragment's view taken at pause and used as the pager background in
     * onDestroyView. It is static, so every instance shares it, and it is reset to null once used.
     */
    private static Bitmap mCapturedLayout;
    ViewPager mPager;
    private HappeningsEventsFragmentAdapter mPagerAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must be a MainFragmentActivity or this cast throws ClassCastException; mContext
        // refers to the same activity.
        mMainActivity = (MainFragmentActivity) activity;
        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs mMainActivity from onAttach. restoreState then replaces mSearchLocation with the
        // stored user location, which this step has just updated when a last-known fix exists.
        initializeLocationService();
        mActionBar = ((ActionBarActivity) mContext).getSupportActionBar();

        mTracker = ((CrazeApplication) mMainActivity.getApplication()).getTracker();
        mTracker.enableAdvertisingIdCollection(true);
        mTrackerScreenName = getResources().getString(R.string.analytics_happenings_screen_name);

        restoreState();

        // A restored date or time dialog keeps no link to this fragment, so it is found again by
        // the tag it was shown with and rebound here. The lookup has to use the activity's
        // support fragment manager, because show() uses that manager too.
        if (savedInstanceState != null) {
            // Brings back a half-finished date pick, so onTimeSet on a restored time dialog has a
            // calendar to complete.
            mPickedDate = (Calendar) savedInstanceState.getSerializable("pickedDate");

            DatePickerDialog dpd = (DatePickerDialog) mMainActivity.getSupportFragmentManager()
                    .findFragmentByTag(DATEPICKER_TAG);
            if (dpd != null) {
                dpd.setOnDateSetListener(this);
            }

            TimePickerDialog tpd = (TimePickerDialog) mMainActivity.getSupportFragmentManager()
                    .findFragmentByTag(TIMEPICKER_TAG);
            if (tpd != null) {
                tpd.setOnTimeSetListener(this);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.happenings_fragment, container, false);

        initializeCategoriesView(view);

        // When not logged in, the loader stays visible and the pager is not built until the public
        // loadInformationAfterLogin is called.
        if (mMainActivity.isLoggedIn()) {
            loadInformationAfterLogin(view);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When logged in, setupLayout runs here only if onCreateView did not already give the
        // pager an adapter.
        if (mMainActivity.isLoggedIn() && getView() != null
                && ((ViewPager) getView().findViewById(R.id.pager)).getAdapter() == null) {
            loadInformationAfterLogin();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mPickedDate != null) {
            outState.putSerializable("pickedDate", mPickedDate);
        }
    }

    /**
     * setHasOptionsMenu makes the framework call onPrepareOptionsMenu, which registers the search
     * box; the pager and tabs are built only here.
     */
    private void setupLayout(View view) {
        setHasOptionsMenu(true);

        if (mCategoriesView != null) {
            mCategoriesView.refreshLayout();
        }

        initializeEventsListView(view);

        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
        }
    }

    /**
     * Does nothing before the view exists; the view overload is used from onCreateView, where
     * getView is still null.
     */
    public void loadInformationAfterLogin() {
        if (getView() != null) {
            loadInformationAfterLogin(getView());
        }
    }

    public void loadInformationAfterLogin(View view) {
        setupLayout(view);
        hideLoader(view);
    }

    /**
     * Wires every filter-panel callback: radius picker, search button, category taps, and the
     * start- and end-date pickers.
     */
    private void initializeCategoriesView(View view) {
        mCategoriesView = (CategoriesView) view.findViewById(R.id.categories_view);
        mCategoriesView.setParentId(1);
        mCategoriesView.setPickedRadiusOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the panel's search location if it has one, otherwise at the
                // stored user location, and gets no extras when neither exists. Request code 8 is
                // the one onActivityResult handles.
                Intent intent = new Intent(mContext, PickRadiusFragmentActivity.class);
                LatLng location = mCategoriesView.getSearchLocation();
                LatLng userLocation = LocationUtils.getUserLocation(mContext);
                if (location != null) {
                    intent.putExtra("lat", location.latitude);
                    intent.putExtra("lng", location.longitude);
                    intent.putExtra("radius", mSearchRadius);
                } else if (userLocation != null) {
                    intent.putExtra("lat", userLocation.latitude);
                    intent.putExtra("lng", userLocation.longitude);
                    intent.putExtra("radius", mSearchRadius);
                }
                startActivityForResult(intent, 8);
            }
        });
        mCategoriesView.setSearchLocation(mSearchLocation);

        // On first creation the menu has not been prepared yet, so the search view is null here
        // and onPrepareOptionsMenu passes it on later.
        if (mSearchView != null) {
            mCategoriesView.setSearchView(mSearchView);
        }

        mCategoriesView.setSearchOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleQuery();

                // Collapsing the search item triggers onMenuItemActionCollapse, which hides the
                // filter panel.
                MenuItemCompat.collapseActionView(mSearchMenuItem);
            }
        });

        mCategoriesView.setCategoryOnClickListener(new CategoriesView.CategoryOnClickListener() {
            @Override
            public void onClick(View v) {
                handleQuery();

                MenuItemCompat.collapseActionView(mSearchMenuItem);
            }
        });

        // This calendar is shared by the closures below. The start-date dialog and the time dialog
        // are built once from the moment this runs, and the end-date runnable overwrites the
        // calendar each time.
        final Calendar calendar = Calendar.getInstance();
        final DatePickerDialog startDatePickerDialog = DatePickerDialog.newInstance(
                this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                true);
        // A single time dialog serves both date pickers; onDateSet shows it after either date is
        // chosen.
        mTimePickerDialog = TimePickerDialog.newInstance(
                HappeningsFragment.this,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                true,
                true);

        mCategoriesView.setOnStartDatePickerClickedListener(new Runnable() {
            @Override
            public void run() {
                startDatePickerDialog.show(mMainActivity.getSupportFragmentManager(), DATEPICKER_TAG);
            }
        });

        // Inside the Runnable, this would refer to the Runnable itself, so the fragment is
        // captured for use as the dialog's listener.
        final HappeningsFragment fragment = this;
        mCategoriesView.setOnEndDatePickerClickedListener(new Runnable() {
            @Override
            public void run() {
                // The end-date dialog opens one day after the picked start date, or one day after
                // now. For example, a start of 31 December opens at 1 January of the next year,
                // since Calendar.add rolls the month and year.
                if (mCategoriesView.getPickedStartDate() != null) {
                    calendar.setTime(mCategoriesView.getPickedStartDate());
                } else {
                    calendar.setTime(Calendar.getInstance().getTime());
                }
                
                calendar.add(Calendar.DATE, 1);

                DatePickerDialog endDatePickerDialog = DatePickerDialog.newInstance(
                        fragment,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH),
                        true);
                endDatePickerDialog.show(mMainActivity.getSupportFragmentManager(), DATEPICKER_TAG);
            }
        });
    }

    private void initializeEventsListView(View view) {
        // The adapter is built with the child fragment manager and with the user location as it
        // stands now; onLocationChanged updates it later.
        mPagerAdapter = new HappeningsEventsFragmentAdapter(getChildFragmentManager(), mContext,
                mTracker, LocationUtils.getUserLocation(mContext));

        mPager = (ViewPager) view.findViewById(R.id.pager);
        mPager.setAdapter(mPagerAdapter);
        mPager.setPageMargin((int) mContext.getResources()
                .getDimension(R.dimen.margin_or_padding_small));

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mPagerAdapter.showTabsForSelectedFragment(position);
                // Page selection makes the adapter show the page's tabs, refresh its events if
                // needed, and record the visit.
                mPagerAdapter.updateEventsIfNecessary(position);
                mPagerAdapter.trackVisit(position);
            }

        };

        // The first page is tracked by hand, because no page-selected callback arrives for the
        // page shown at start.
        mPagerAdapter.trackVisit(0);
        // The listener goes to the tab strip, which takes over the pager's page-change callbacks
        // in setViewPager and forwards them.
        tabs.setOnPageChangeListener(pageChangeListener);
        tabs.setViewPager(mPager);
    }

    /**
     * RSVPs for the event if option is true otherwise RSVPs from event.
     * 
     * @param eventId - id of event to RSVP
     * @param rsvpFlag - true to RSVP, false to cancel RSVP
     */
    public void rsvpEvent(Id eventId, boolean rsvpFlag) {
        if (rsvpFlag) {
            subscribeForEvent(eventId);
        }
        else {
            unsubscribeFromEvent(eventId);
        }
    }

    private void subscribeForEvent(Id eventId) {
        throw new UnsupportedOperationException();
    }

    private void unsubscribeFromEvent(Id eventId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REAUTH_ACTIVITY_CODE) {
        
        } else if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
            // Any OK result replaces the radius; a missing "rad" extra gives 0. The location
            // changes only when "lat" is present, and a missing "lng" then gives 0.
            mSearchRadius = data.getDoubleExtra("rad", 0);
            mCategoriesView.setPickedRadius(mSearchRadius);
            // A picked point in the result becomes the search location.
            if (data.hasExtra("lat")) {
                double latitude = data.getDoubleExtra("lat", 0);
                double longitude = data.getDoubleExtra("lng", 0);
                LatLng location = new LatLng(latitude, longitude);
                setSearchLocation(location);
            }
        }
    }

    /**
     * Sets the items in the action and options bar
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clear old items if there are any
        menu.clear();

        // The menu is cleared and inflated again on every prepare, so the item fields and the
        // search view below are fetched and wired again each time.
        mMainActivity.getMenuInflater().inflate(R.menu.menu_happenings_fragment, menu);

        mActionBar = ((ActionBarActivity) mContext).getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.show();
            
            // The title depends on which screen the main activity opened first: index 1 gets the
            // app name, others get the localized all-events title.
            if (MainFragmentActivity.getInitialScreenIndex() == 1) {
            	mActionBar.setTitle(R.string.app_name);
			} else {
				mActionBar.setTitle(LeanplumUtils.getLocalizedValue(CrazeApplication.sTabAllEventsTitle));
			}

            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }

        mCreateEventButton = menu.findItem(R.id.menu_add_event);
        mNotificationsButton = menu.findItem(R.id.menu_notifications);
        mSearchMenuItem = menu.findItem(R.id.menu_search);

        // Hands the notifications item to the activity, which sets its icon.
        mMainActivity.setNotificationsButton(mNotificationsButton);
        mMainActivity.setNotificationsIcon();

        registerSearch();

        if (mCategoriesView != null) {
            mCategoriesView.setSearchView(mSearchView);
        }
    }

    /**
     * Handles action bar item clicks
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Relies on the item fields set in onPrepareOptionsMenu; any other item, including home,
        // goes to the superclass.
        if (item.getItemId() == mCreateEventButton.getItemId()) {
            startCreateEventActivity();
        } else if (item.getItemId() == mNotificationsButton.getItemId()) {
            mMainActivity.handleRightDrawerAction();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void startCreateEventActivity() {
        Intent intent = new Intent(mContext, CreateEventFragmentActivity.class);

        startActivity(intent);
    }

    /**
     * Returns null when the filter panel does not exist yet; callers pass that value on as it is.
     */
    private ArrayList<CategoryWrapper> getSelectedCategories() {
        ArrayList<CategoryWrapper> categories = null;

        if (mCategoriesView != null) {
            categories = mCategoriesView.getSelectedCategories();
        }

        return categories;
    }

    /**
     * With no picked start date, searches start from the current time; the end date has no default
     * and can be null.
     */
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

    private void executeSuggestionQuery() {
        // The query text is captured when the request is sent, so the response can be matched
        // against whatever the user has typed by then.
        final String query = mLastSentQuery;
        // The request passes the literal arguments 0, 4 and "DateStart" along with the same query,
        // location, radius, dates and categories used for a full search.
        ODataRequest request = ODataClient.getEvents(mContext,
                "Events",
                EventWrapper.FILTERS[0],
                0,
                4, "DateStart",
                mLastSentQuery, mSearchLocation, mSearchRadius, getStartDate(), getEndDate(), getSelectedCategories());

        request.execute(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                handleTextChangeQuery(response, query);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // A failed fetch shows a short toast and leaves the current suggestions in place.
                Toast.makeText(mContext, R.string.error_events_fetch_failure, Toast.LENGTH_SHORT)
                        .show();

                super.onFailure(error, content);
            }
        });
    }

    private void registerSearch() {
        SearchManager searchManager = (SearchManager) mContext
                .getSystemService(Context.SEARCH_SERVICE);
        // Depends on mSearchMenuItem from onPrepareOptionsMenu. The search view uses the
        // activity's searchable configuration.
        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(mMainActivity
                .getComponentName()));
        // Changing a filter refreshes the suggestions under the current text, but only when that
        // text has at least two characters.
        final OnFiltersChangedListener filtersListener = new OnFiltersChangedListener() {
            @Override
            public void onFiltersChanged() {
                // do not refresh if query is not long enough
                if (mLastSentQuery.length() > 1) {
                    executeSuggestionQuery();
                }
            }
        };

        mCategoriesView.setFiltersListener(filtersListener);

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                mLastSentQuery = newText;

                // For example, "r" clears the list with an empty result, while "ro" sends a
                // request; every change updates mLastSentQuery first.
                if (newText.length() > 1) {
                    executeSuggestionQuery();
                } else {
                    ArrayList<EventListElement> events = new ArrayList<EventListElement>();
                    mCategoriesView.refreshEventSuggestions(events);
                }

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting stores the text, starts the search activity, then collapses the
                // search item, which hides the panel.
                mLastSentQuery = query;

                handleQuery();

                MenuItemCompat.collapseActionView(mSearchMenuItem);

                return true;
            }
        };

        mSearchView.setOnQueryTextListener(queryTextListener);

        // The fragment itself receives expand and collapse events for the search item.
        MenuItemCompat.OnActionExpandListener expandListener = this;
        MenuItemCompat.setOnActionExpandListener(mSearchMenuItem, expandListener);
    }

    private void handleTextChangeQuery(String jsonEvents, String query) {
        // Drops late replies: if "ro" was sent and the user typed "roc" before the reply arrived,
        // the "ro" reply is ignored.
        if (!query.equals(mLastSentQuery)) {
            return;
        }
        ArrayList<EventListElement> jEvents = EventListElement.getEventElements(
                EventWrapper.parseDtoEvents(jsonEvents),
                LocationUtils.getUserLocation(mContext));
        ArrayList<EventListElement> sEvents = new ArrayList<EventListElement>();

        // Keeps at most four suggestions even when the server returns more.
        for (int i=0; i<jEvents.size() && i < 4; i++) {
            sEvents.add(jEvents.get(i));
        }

        mCategoriesView.refreshEventSuggestions(sEvents);
    }

    /**
     * Builds the search intent from the current filters. Location and date extras are added only
     * when a value exists, so the receiver can tell a missing filter by the absent key. Dates go
     * as epoch milliseconds from getTime.
     */
    private void handleQuery() {
        Intent intent = new Intent(mContext, EventsFragmentActivity.class);

        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra("Radius", mSearchRadius);
        intent.putExtra("access", EventWrapper.FILTERS[0]);
        intent.putExtra("query", mLastSentQuery);

        // The device's position and the chosen search point travel as separate extras, because
        // they can differ once a point is picked on the radius screen.
        LatLng location = LocationUtils.getUserLocation(mContext);
        if (location != null) {
            intent.putExtra("latitude", location.latitude);
            intent.putExtra("longitude", location.longitude);
        }

        if (mSearchLocation != null) {
            intent.putExtra("searchLatitude", mSearchLocation.latitude);
            intent.putExtra("searchLongitude", mSearchLocation.longitude);
        }
        
        if (mCategoriesView.getPickedStartDate() != null) {
            intent.putExtra("dateStart", mCategoriesView.getPickedStartDate().getTime());
        }
        
        if (mCategoriesView.getPickedEndDate() != null) {
            intent.putExtra("dateEnd", mCategoriesView.getPickedEndDate().getTime());
        }

        // With FLAG_ACTIVITY_CLEAR_TOP, an existing instance of the search activity in the task
        // has the activities above it finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Analytics and Leanplum both record the selected categories before the activity starts.
        AnalyticsUtils.trackSearch(mTracker, mTrackerScreenName, getSelectedCategories());
        LeanplumUtils.trackSearch(getSelectedCategories());

        startActivity(intent);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Play Services availability is checked again on every resume.
        GcmUtils.checkPlayServices(mMainActivity);

        mActionBar = ((ActionBarActivity) mContext).getSupportActionBar();
        mActionBar.show();
    }

    @Override
    public void onPause() {
        // The snapshot is taken only while none is held, so later pauses keep the first one until
        // onDestroyView clears it. Location updates stop here.
        mCapturedLayout = loadBitmapFromView(getView(), mCapturedLayout);
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }

        saveState();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        saveState();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDestroyView() {
        // The pager's background becomes the snapshot from the last pause, then the static field
        // is cleared so the next pause captures a fresh one.
        if (mCapturedLayout != null) {
            BitmapDrawable bd = new BitmapDrawable(getResources(), mCapturedLayout);
            // setBackground exists from API 16; older releases use the deprecated
            // setBackgroundDrawable, hence the warning suppression.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getView().findViewById(R.id.pager).setBackground(bd);
            } else {
                getView().findViewById(R.id.pager).setBackgroundDrawable(bd);
            }
        }
        mCapturedLayout = null;

        super.onDestroyView();
    }

    /**
     * Returns previousBitmap unchanged when one exists; otherwise it draws the view into a new
     * bitmap of its size. It gives null for a zero-sized view or a failed draw. At four bytes per
     * pixel, a 1080×1600 view takes 6,912,000 bytes.
     */
    public static Bitmap loadBitmapFromView(View v, Bitmap previousBitmap) {
        if (previousBitmap == null) {
            Bitmap bmp = null;
            int width = v.getWidth();
            int height = v.getHeight();

            if (width > 0 && height > 0) {
                bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bmp);
                // The view is laid out at the origin with its current size before drawing, so the
                // canvas receives it from its top-left corner.
                v.layout(0, 0, v.getWidth(), v.getHeight());

                try {
                    v.draw(c);
                } catch (Exception e) {
                    bmp = null;
                }
            }

            previousBitmap = bmp;
        }

        return previousBitmap;
    }

    /**
     * Restores the search location from the stored user location.
     */
    private void restoreState() {
        mSearchLocation = LocationUtils.getUserLocation(mContext);
    }

    private void saveState() {
    }

    /**
     * Keeps the field and the filter panel in step; the panel is null before onCreateView.
     */
    private void setSearchLocation(LatLng location) {
        mSearchLocation = location;

        if (mCategoriesView != null) {
            mCategoriesView.setSearchLocation(location);
        }
    }

    /**
     * requestLocationUpdates takes a minimum time in milliseconds and a minimum distance in
     * metres, so each provider reports at most every 15 minutes and only after 600 m of movement.
     * GPS is requested whenever the device has it; network only when it is also enabled.
     */
    private void initializeLocationService() {
        if (mMainActivity != null) {
            mLocationManager = (LocationManager) mMainActivity.getSystemService(Context.LOCATION_SERVICE);

            List<String> providers = mLocationManager.getAllProviders();
            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 900000, 600, this);
            }
            if (providers.contains(LocationManager.NETWORK_PROVIDER) && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 900000, 600, this);
            }

            // The last-known fix seeds the stored user location and, when none is set, the search
            // location, before any update arrives.
            Location location = getBestLocation();
            if (location != null && mSearchLocation == null) {
                LatLng userLocation = new LatLng(location.getLatitude(), location.getLongitude());
                LocationUtils.setUserLocation(mContext, userLocation);
                setSearchLocation(userLocation);
            }
        }
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        if (newLocation != null) {
            // The copy keeps the new fix's time, accuracy and provider but takes the stored
            // coordinates, and isBetterLocation compares this pair. When it returns true, this
            // listener stops receiving updates from every provider.
            Location oldTempLocation = new Location(newLocation);
            LatLng oldPosition = LocationUtils.getUserLocation(mContext);

            if (oldPosition != null) {
                oldTempLocation.setLatitude(oldPosition.latitude);
                oldTempLocation.setLongitude(oldPosition.longitude);
            }

            if (LocationUtils.isBetterLocation(oldTempLocation, newLocation)) {
                mLocationManager.removeUpdates(this);
            }

            if (newLocation != null) {
                // Each non-null fix becomes the stored user location. The search location is
                // filled only while unset, so a point picked on the radius screen is kept.
                LatLng userLocation = new LatLng(newLocation.getLatitude(), newLocation.getLongitude());
                LocationUtils.setUserLocation(mContext, userLocation);

                if (mSearchLocation == null) {
                    LatLng newSearchLocation = new LatLng(userLocation.latitude,
                            userLocation.longitude);
                    setSearchLocation(newSearchLocation);
                }

                if (mPagerAdapter != null) {
                    mPagerAdapter.setUserLocation(userLocation, mContext, mPostInitLocationUpdate);
                }
            }

            mPostInitLocationUpdate = true;
        }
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
     * Returns the more recent of the two last-known fixes by getTime. For example, GPS at 1000 and
     * network at 2000 gives the network fix; equal times also give network. It returns null when
     * neither exists.
     */
    private Location getBestLocation() {
        Location gpslocation = getLocationByProvider(LocationManager.GPS_PROVIDER);
        Location networkLocation =
                getLocationByProvider(LocationManager.NETWORK_PROVIDER);
        Location result = null;

        if (gpslocation != null) {
            result = gpslocation;
            if (networkLocation == null) {
                result = gpslocation;
            } else if (gpslocation.getTime() > networkLocation.getTime()) {
                result = gpslocation;
            } else {
                result = networkLocation;
            }
        } else if (networkLocation != null) {
            result = networkLocation;
        }
        return result;
    }

    /**
     * Disabled providers give null. IllegalArgumentException, which LocationManager throws for a
     * provider the device lacks, is swallowed, so the result is null.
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
    public boolean onMenuItemActionExpand(MenuItem item) {
        mCategoriesView.show();
        mMainActivity.closeLeftDrawer();
        mMainActivity.closeRightDrawer();

        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        mCategoriesView.hide();
        return true;
    }

    private void hideLoader(View view) {
        // Swaps the loading indicator for the content container once the pager is built.
        view.findViewById(R.id.loader_view).setVisibility(View.GONE);
        view.findViewById(R.id.content_container).setVisibility(View.VISIBLE);
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month,
            int day) {
        // Starts from now, so seconds and milliseconds keep the current time's values; month is
        // zero-based as Calendar expects. Hour and minute come later from the time dialog.
        mPickedDate = Calendar.getInstance();
        mPickedDate.set(Calendar.YEAR, year);
        mPickedDate.set(Calendar.MONTH, month);
        mPickedDate.set(Calendar.DAY_OF_MONTH, day);
        mTimePickerDialog.show(mMainActivity.getSupportFragmentManager(), TIMEPICKER_TAG);
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        // Completes the date from onDateSet and hands it to the filter panel, which also receives
        // the tracker and screen name.
        mPickedDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
        mPickedDate.set(Calendar.MINUTE, minute);
        mCategoriesView.setPickedDate(mPickedDate.getTime(), mTracker, mTrackerScreenName);
    }
}
