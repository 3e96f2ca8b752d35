/*
 * Runs the home screen inside MainFragmentActivity. Once the user is logged in and onboarded, it
 * replaces the loader with a tabbed pager, a category and date filter panel, a search box in the
 * action bar and, when allowed, a create-plan button. While the user types or changes a filter, it
 * sends a small event query and shows up to four suggestions. Submitting the text or tapping a
 * category packs the text, radius, locations and picked dates into a search intent for
 * EventsFragmentActivity. Date and time pickers build up one Calendar that is handed to the
 * categories view, and a radius picker supplies the radius and search location. The opened tab is
 * kept in default shared preferences between runs and the picked date in the instance state, while
 * a snapshot drawn on pause becomes the pager background when the view is torn down.
 */
package com.pelvador.craze.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.pelvador.craze.CrazeApplication;
import com.pelvador.craze.EventsFragmentActivity;
import com.pelvador.craze.MainFragmentActivity;
import com.pelvador.craze.PickRadiusFragmentActivity;
import com.pelvador.craze.R;
import com.pelvador.craze.entities.CategoryWrapper;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.httpclients.odata.ODataRequest;
import com.pelvador.craze.intents.CreateIntentFragmentActivity;
import com.pelvador.craze.lists.CategoriesView;
import com.pelvador.craze.lists.EventListElement;
import com.pelvador.craze.lists.OnFiltersChangedListener;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.notifications.EndlessNotificationAdapter;
import com.pelvador.craze.notifications.NotificationFollowElement;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.DateTimeUtils;
import com.pelvador.craze.utilities.GcmUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.pelvador.craze.utilities.LocationUtils;
import com.pelvador.craze.utilities.TutorialUtils;
import com.pelvador.craze.utilities.Utils;
import com.facebook.AccessToken;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The fragment is its own listener for the search item's expand and collapse and for every date
 * and time picker it opens, so all picks report back to onDateSet and onTimeSet here.
 */
public class HomeFragment extends Fragment implements MenuItemCompat.OnActionExpandListener,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Logcat tag used by the class.
     */
    private static final String TAG = "HomeFragment";
    /**
     * Identifier of the fragment used by the parent activity.
     */
    public static final int PROFILE_FRAGMENT_PARENT = 3;
    /**
     * Snapshot of the layout, set as the pager background when the view is
     * destroyed.
     */
    private static Bitmap mCapturedLayout = null;
    /**
     * Identifier used to identify which tab should be opened.
     */
    private int mOpenedTabIndex = 0;
    /**
     * Default search radius.
     */
    private double mSearchRadius = 10000.0;
    /**
     * Location from which the search should be performed.
     */
    private LatLng mSearchLocation;
    /**
     * Preferences key under which the opened tab is stored.
     */
    private static final String OPENED_TAB = "opened_tab";
    /**
     * Instance state key under which the picked date is kept across recreation.
     */
    private static final String PICKED_DATE = "picked_date";
    /**
     * Request code (identifier) for the re-authentication activity.
     */
    private static final int REAUTH_ACTIVITY_CODE = 100;
    /**
     * Fragment tag of the date picker dialog.
     */
    public static final String DATEPICKER_TAG = "datepicker";
    /**
     * Fragment tag of the time picker dialog.
     */
    public static final String TIMEPICKER_TAG = "timepicker";
    /**
     * Object that helps building the categories filtering.
     */
    private CategoriesView mCategoriesView;
    /**
     * Action bar needed to configure the header of the activity.
     */
    private ActionBar mActionBar;
    /**
     * Context of the class, used to access other views.
     */
    private Context mContext;
    /**
     * Activity of the class.
     */
    private MainFragmentActivity mMainActivity;
    /**
     * Google Analytics tracker.
     */
    private Tracker mTracker;
    /**
     * Name of the screen tracked in Google Analytics.
     */
    private String mTrackerScreenName;
    private boolean mPostInitLocationUpdate;
    /**
     * Single time picker, created when the categories view is set up and preset to the hour and
     * minute of that moment; onDateSet shows it after every date pick, for start and end dates
     * alike.
     */
    private TimePickerDialog mTimePickerDialog;
    /**
     * Date being built by the pickers: onDateSet fills year, month and day, and onTimeSet adds
     * hour and minute and hands it to the categories view; onSaveInstanceState stores it as epoch
     * milliseconds and onCreate rebuilds it.
     */
    private Calendar mPickedDate;
    /**
     * Set in onPause and cleared in onResume; the delayed tutorial runnable posted after login
     * checks it so tutorials do not start on a paused screen.
     */
    private boolean mFragmentIsPaused;
    /**
     * Current search box text, read by executeSuggestionQuery and handleQuery and compared with
     * the text captured by each suggestion request; it starts as an empty string rather than null
     * so the length checks work before anything is typed.
     */
    private String mLastSentQuery = "";

    /**
     * Represents the tabbed view.
     */
    ViewPager mPager;
    /**
     * Represents the activities of the tabbed view.
     */
    private HomeActivitiesFragmentAdapter mPagerAdapter;
    /**
     * Action view of mSearchMenuItem, replaced in registerSearch every time the menu is prepared
     * and then handed to the categories view.
     */
    private SearchView mSearchView;
    /**
     * Search item of the current menu, re-read in onPrepareOptionsMenu; it is collapsed after
     * every search so the categories panel hides through onMenuItemActionCollapse.
     */
    private MenuItem mSearchMenuItem;
    /**
     * Notifications item of the current menu, whose id onOptionsItemSelected matches in order to
     * open the right drawer.
     */
    private MenuItem mNotificationsButton;

    /**
     * Keeps the host both as MainFragmentActivity and as a Context; every later method relies on
     * these two fields, and the cast throws ClassCastException if the fragment is attached to any
     * other activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mMainActivity = (MainFragmentActivity) activity;
        mContext = activity;
    }

    /**
     * Runs after onAttach, so mContext and mMainActivity are already set; it reads the stored tab
     * index before onCreateView builds the pager with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActionBar = ((ActionBarActivity) mContext).getSupportActionBar();
        mTracker = ((CrazeApplication) mMainActivity.getApplication())
                .getTracker();
        mTracker.enableAdvertisingIdCollection(true);
        mTrackerScreenName = getResources().getString(
                R.string.analytics_home_screen_name);
        // Must come before initializeTabsView, which opens the tab at mOpenedTabIndex.
        restoreState();
        if (savedInstanceState != null) {
            // The key is only present if a date had been picked before the fragment was recreated;
            // see onSaveInstanceState.
            if (savedInstanceState.containsKey(PICKED_DATE)) {
                mPickedDate = Calendar.getInstance();
                mPickedDate.setTimeInMillis(savedInstanceState.getLong(PICKED_DATE));
            }
            // A picker dialog restored by the fragment manager after recreation has to be given
            // this new instance as its listener again, otherwise a value picked in it would not
            // reach onDateSet or onTimeSet here.
            DatePickerDialog dpd = (DatePickerDialog) mMainActivity
                    .getSupportFragmentManager().findFragmentByTag(DATEPICKER_TAG);
            if (dpd != null) {
                dpd.setOnDateSetListener(this);
            }
            TimePickerDialog tpd = (TimePickerDialog) mMainActivity
                    .getSupportFragmentManager().findFragmentByTag(TIMEPICKER_TAG);
            if (tpd != null) {
                tpd.setOnTimeSetListener(this);
            }
        }
    }

    /**
     * The categories view is wired on every view creation, but the tabs, buttons and loader swap
     * wait for login; a later call to the no-argument loadInformationAfterLogin does that part.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.home_fragment, container, false);
        initializeCategoriesView(v);
        if (mMainActivity.isLoggedIn()) {
            loadInformationAfterLogin(v);
        }

        return v;
    }

    /**
     * Uses the fragment's current view; getView is null before onCreateView and after the view is
     * destroyed, and the overload then does nothing.
     */
    public void loadInformationAfterLogin() {
        loadInformationAfterLogin(getView());
    }

    /**
     * Does nothing unless there is a view and the current user has completed onboarding, in which
     * case the loader stays visible.
     */
    public void loadInformationAfterLogin(View v) {
        if (v != null
                && UserWrapper.getCurrentUser(mContext)
                        .getHasCompletedOnboarding()) {

            // The layout is built before the loader is hidden and before the tutorials run, since
            // the tutorials target views such as the tab replicas and the create-plan button.
            setupLayout(v);
            hideLoader(v);

            UserWrapper.getCurrentUser(mContext);
            /*
             * Shows the tutorials after a delay, unless the fragment has been
             * paused meanwhile.
             */
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // mFragmentIsPaused is read when the runnable fires, five seconds after
                    // posting, not when it is posted.
                    if (!mFragmentIsPaused) {
                        runTabsPlanTutorial();
                        // Both tutorials start together, but the broadcast-button one only shows
                        // when the plan and news tutorials were already marked done, so it cannot
                        // appear in the same run in which those two are first shown.
                        runBroadcastButtonTuttorial();
                    }
                }
            }, 5000);
        }
    }

    /**
     * Called once per view after login; enabling the options menu leads to onPrepareOptionsMenu
     * and the search setup, and the tab pager is built here.
     */
    private void setupLayout(View v) {
        setHasOptionsMenu(true);

        if (mCategoriesView != null) {
            mCategoriesView.refreshLayout();
        }

        initializeTabsView(v);

        /*
         * Configures action bar.
         */
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
        }

        View createPlanButton = v.findViewById(R.id.create_plan_button);
        View createPlanButtonWrapper = v
                .findViewById(R.id.create_plan_button_wrapper);

        // The wrapper keeps the visibility the layout gives it unless the current access token's
        // user passes Utils.isCrazeAdmin or the sShowCreatePlanButton value is true.
        if (Utils.isCrazeAdmin(AccessToken.getCurrentAccessToken().getUserId())
                || CrazeApplication.sShowCreatePlanButton.value().booleanValue()) {
            createPlanButtonWrapper.setVisibility(View.VISIBLE);
        }

        // Started through the fragment with request code 1003, so the result comes to this
        // fragment's onActivityResult, where RESULT_OK opens the invite-friends prompt.
        createPlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext,
                        CreateIntentFragmentActivity.class);
                startActivityForResult(intent, 1003);
            }
        });

        // After the toast is shown, returning false leaves the long click unconsumed.
        createPlanButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(mContext, R.string.screen_name_create_intent,
                        Toast.LENGTH_LONG).show();
                return false;
            }
        });
    }

    /**
     * Initializes the categories selection view by adding events to its
     * elements.
     * 
     * @param v
     *            The view containing all of the layout.
     */
    private void initializeCategoriesView(View v) {
        mCategoriesView = (CategoriesView) v
                .findViewById(R.id.categories_view);
        mCategoriesView.setParentId(1);
        // Every new view starts with no categories selected, so filters from an earlier view are
        // not carried over.
        mCategoriesView.clearSelectedCategories();

        // The radius picker is started through the host activity with request code 8;
        // onActivityResult here handles code 8 by reading the radius and an optional point.
        mCategoriesView.setPickedRadiusOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext,
                        PickRadiusFragmentActivity.class);

                // Prefills the picker with the chosen search location or, failing that, the device
                // location; if neither is known no extras are sent, and mSearchRadius goes along
                // only when a location does.
                LatLng searchLocation = mCategoriesView.getSearchLocation();
                LatLng userLocation = LocationUtils.getUserLocation(mContext);
                if (searchLocation != null) {
                    intent.putExtra("lat", searchLocation.latitude);
                    intent.putExtra("lng", searchLocation.longitude);
                    intent.putExtra("radius", mSearchRadius);
                } else if (userLocation != null) {
                    intent.putExtra("lat", userLocation.latitude);
                    intent.putExtra("lng", userLocation.longitude);
                    intent.putExtra("radius", mSearchRadius);
                }

                mMainActivity.startActivityForResult(intent, 8);
            }
        });
        // Applies a search location given to setSearchLocation before this view existed.
        mCategoriesView.setSearchLocation(mSearchLocation);

        // This one Calendar is shared: its current value seeds the start-date picker and the time
        // picker now, and the end-date listener overwrites it each time it runs.
        final Calendar calendar = Calendar.getInstance();
        // The start picker is built once here, so it always opens on the day the view was created,
        // not the day it is opened.
        final DatePickerDialog startDatePickerDialog = DatePickerDialog
                .newInstance(this, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH), true);
        mTimePickerDialog = TimePickerDialog.newInstance(this,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), true, true);
        mCategoriesView.setOnStartDatePickerClickedListener(new Runnable() {
            @Override
            public void run() {
                startDatePickerDialog.show(
                        mMainActivity.getSupportFragmentManager(), DATEPICKER_TAG);
            }
        });

        // Captured because inside the anonymous Runnable this refers to the Runnable, while the
        // picker needs the fragment as its OnDateSetListener.
        final HomeFragment fragment = this;
        mCategoriesView.setOnEndDatePickerClickedListener(new Runnable() {

            @Override
            public void run() {
                // Example: with a picked start of 10 March the end picker opens on 11 March, and
                // without one it opens on tomorrow; adding a day rolls the month over, so 31
                // January gives 1 February.
                if (mCategoriesView.getPickedStartDate() != null) {
                    calendar.setTime(mCategoriesView.getPickedStartDate());
                } else {
                    calendar.setTime(Calendar.getInstance().getTime());
                }

                /*
                 * Adds one day to the start date.
                 */
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                // A new end picker is made on every click, under the same DATEPICKER_TAG as the
                // start picker; both report to onDateSet, which does not tell them apart.
                DatePickerDialog endDatePickerDialog = DatePickerDialog
                        .newInstance(fragment, calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH), true);
                endDatePickerDialog.show(mMainActivity.getSupportFragmentManager(),
                        DATEPICKER_TAG);
            }
        });
        // mSearchView exists only once onPrepareOptionsMenu has run, so a view rebuilt after that
        // gets the existing search view here; otherwise onPrepareOptionsMenu attaches it.
        if (mSearchView != null) {
            mCategoriesView.setSearchView(mSearchView);
        }

        // A tap on the search button or on a category starts the full search and then collapses
        // the search item, which hides the categories panel through onMenuItemActionCollapse.
        mCategoriesView.setSearchOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleQuery();
                MenuItemCompat.collapseActionView(mSearchMenuItem);
            }
        });

        mCategoriesView
                .setCategoryOnClickListener(new CategoriesView.CategoryOnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleQuery();
                        MenuItemCompat.collapseActionView(mSearchMenuItem);
                    }
                });
    }

    /**
     * Falls back to the current time, so suggestion queries always have a start date, while the
     * end date may stay null.
     */
    private Date getStartDate() {
        Date date = null;
        if (mCategoriesView.getPickedStartDate() != null) {
            date = mCategoriesView.getPickedStartDate();
        } else {
            /*
             * Uses now as the start date.
             */
            date = DateTimeUtils.now();
        }

        return date;
    }

    /**
     * Returns null when no end date was picked, and that null is passed on to
     * ODataClient.getEvents.
     */
    private Date getEndDate() {
        return mCategoriesView.getPickedEndDate();
    }

    /**
     * Requests Events with DateStart, the search text, search location and radius, the date range
     * and the selected categories; the 4 passed here matches the four suggestions
     * handleTextChangeQuery keeps at most.
     */
    private void executeSuggestionQuery() {
        // The text at send time is captured so the handler can tell whether the response still
        // matches what is in the search box.
        final String query = mLastSentQuery;
        ODataRequest request = ODataClient.getEvents(mContext,
                "Events", 0, 0, 4,
                "DateStart", mLastSentQuery,
                mSearchLocation, mSearchRadius, getStartDate(), getEndDate(),
                getSelectedCategories());
        request.execute(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                handleTextChangeQuery(content, query);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // A failed request shows a short error toast and leaves the current suggestions in
                // place.
                Toast.makeText(mContext, R.string.error_events_fetch_failure,
                        Toast.LENGTH_SHORT).show();
                super.onFailure(error, content);
            }
        });
    }

    /**
     * Enables the search component of the action bar.
     */
    private void registerSearch() {
        // Called from onPrepareOptionsMenu each time the menu is rebuilt, so the listeners are
        // attached to the new SearchView and menu item every time.
        SearchManager searchManager = (SearchManager) mContext
                .getSystemService(Context.SEARCH_SERVICE);
        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
        // Links the view to the searchable configuration declared for the host activity's
        // component.
        mSearchView.setSearchableInfo(searchManager
                .getSearchableInfo(mMainActivity.getComponentName()));

        // A filter change reruns the suggestion query with the current text, but only when the
        // text has at least two characters, the same threshold used while typing.
        OnFiltersChangedListener filtersListener = new OnFiltersChangedListener() {
            @Override
            public void onFiltersChanged() {
                if (mLastSentQuery.length() > 1) {
                    executeSuggestionQuery();
                }
            }
        };
        mCategoriesView.setFiltersListener(filtersListener);

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Example: typing a clears the suggestions with an empty list, typing ab sends a
                // request, and deleting back to a clears them again.
                mLastSentQuery = newText;
                if (mLastSentQuery.length() > 1) {
                    executeSuggestionQuery();
                } else {
                    ArrayList<EventListElement> events = new ArrayList<EventListElement>();
                    mCategoriesView.refreshEventSuggestions(events);
                }

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // The submitted text is stored first so handleQuery sends it; collapsing the item
                // afterwards hides the categories panel.
                mLastSentQuery = query;
                handleQuery();
                MenuItemCompat.collapseActionView(mSearchMenuItem);

                return true;
            }
        };
        mSearchView.setOnQueryTextListener(queryTextListener);

        MenuItemCompat.setOnActionExpandListener(mSearchMenuItem, this);
    }

    /**
     * Drops any response whose query differs from the current text. Example: if requests for ab
     * and abc are both pending and the ab answer arrives last, it is ignored, so the list never
     * falls back to older text.
     */
    private void handleTextChangeQuery(String content, String lastSentQuery) {
        if (!lastSentQuery.equals(mLastSentQuery)) {
            return;
        }
        // Parses the response into events and builds list elements against the device location.
        ArrayList<EventListElement> jEvents = EventListElement
                .getEventElements(
                        EventWrapper.parseDtoEvents(content),
                        LocationUtils
                                .getUserLocation(mContext));

        ArrayList<EventListElement> sEvents = new ArrayList<EventListElement>();
        // Keeps at most the first four elements even if more come back; fewer are shown as they
        // are.
        for (int i = 0; i < jEvents.size() && i < 4; i++) {
            sEvents.add(jEvents.get(i));
        }

        mCategoriesView.refreshEventSuggestions(sEvents);
    }

    /**
     * Packs the whole search state into an ACTION_SEARCH intent for EventsFragmentActivity:
     * radius, the first access filter, the text, the device and search locations when known, and
     * the picked dates as epoch milliseconds when set; values that are absent are left out of the
     * extras.
     */
    private void handleQuery() {
        Intent intent = new Intent(mContext, EventsFragmentActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra("Radius", mSearchRadius);
        intent.putExtra("access", EventWrapper.FILTERS[0]);
        intent.putExtra(SearchManager.QUERY, mLastSentQuery);
        // The device location and the chosen search location travel separately, each pair only
        // when it is known.
        LatLng ll = LocationUtils.getUserLocation(mContext);
        if (ll != null) {
            intent.putExtra("latitude", ll.latitude);
            intent.putExtra("longitude", ll.longitude);
        }

        if (mSearchLocation != null) {
            intent.putExtra("searchLatitude",
                    mSearchLocation.latitude);
            intent.putExtra("searchLongitude",
                    mSearchLocation.longitude);
        }

        if (mCategoriesView.getPickedStartDate() != null) {
            intent.putExtra("dateStart", mCategoriesView
                    .getPickedStartDate().getTime());
        }

        if (mCategoriesView.getPickedEndDate() != null) {
            intent.putExtra("dateEnd", mCategoriesView
                    .getPickedEndDate().getTime());
        }

        // If an EventsFragmentActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP closes the
        // activities above it instead of stacking another search screen on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Every search is tracked in both analytics systems together with the selected categories.
        AnalyticsUtils.trackSearch(mTracker, mTrackerScreenName, getSelectedCategories());
        LeanplumUtils.trackSearch(getSelectedCategories());
        
        startActivity(intent);
    }

    /**
     * Initializes the tabbed view containing upcoming plans and news.
     * 
     * @param v
     *            The view containing the layout.
     */
    private void initializeTabsView(View v) {
        // The child fragment manager makes the tab fragments belong to this fragment; the adapter
        // gets the device location as read at this moment.
        mPagerAdapter = new HomeActivitiesFragmentAdapter(
                getChildFragmentManager(), mContext, mTracker, LocationUtils.getUserLocation(mContext));
        mPager = (ViewPager) v.findViewById(R.id.pager);
        mPager.setAdapter(mPagerAdapter);
        mPager.setPageMargin((int) mContext.getResources().getDimension(
                R.dimen.margin_or_padding_small));

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) v
                .findViewById(R.id.tabs);
        // On every page switch the adapter updates its tabs, refreshes events if needed and
        // records a visit for that page.
        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                mPagerAdapter.showTabsForSelectedFragment(i);
                mPagerAdapter.updateEventsIfNecessary(i);
                mPagerAdapter.trackVisit(i);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        };
        // The listener is registered on the tab strip, which takes over the pager's page-change
        // callbacks once setViewPager is called and passes them on.
        tabs.setOnPageChangeListener(pageChangeListener);

        tabs.setViewPager(mPager);
        // Opens the tab stored by saveState. A fresh pager is already on page 0, so selecting 0
        // fires no onPageSelected and that visit is tracked directly; other indexes are tracked by
        // the listener.
        mPager.setCurrentItem(mOpenedTabIndex);
        if (mOpenedTabIndex == 0) {
            mPagerAdapter.trackVisit(mOpenedTabIndex);
        }
    }

    /**
     * Highlights the create-plan button once, under tutorial id 6, only when the
     * sShowCreatePlanButton value is true and ids 4 and 5, used by the plans and news tutorials,
     * are already done.
     */
    private void runBroadcastButtonTuttorial() {
        boolean isPlanTutorialDone = TutorialUtils.checkIfTutorialIsDone(
                mContext, 4);
        boolean isNewsTutorialDone = TutorialUtils.checkIfTutorialIsDone(
                mContext, 5);
        boolean isBroadcastButtonTutorialDone = TutorialUtils
                .checkIfTutorialIsDone(mContext, 6);
        if (CrazeApplication.sShowCreatePlanButton.value().booleanValue()
                && !isBroadcastButtonTutorialDone && isPlanTutorialDone
                && isNewsTutorialDone) {
            ShowcaseView showCaseView = new ShowcaseView.Builder(mMainActivity)
                    .setTarget(
                            new ViewTarget(R.id.create_plan_button,
                                    mMainActivity))
                    .setContentTitle(R.string.tutorial_title_broadcast_plans)
                    .setContentText(R.string.tutorial_message_broadcast_plans)
                    .setStyle(R.style.CustomShowcaseTheme)
                    .setShowcaseEventListener(new OnShowcaseEventListener() {
                        @Override
                        public void onShowcaseViewHide(ShowcaseView showcaseView) {
                            // Marked done as soon as the highlight starts hiding, so it is not
                            // shown again.
                            TutorialUtils.markTutorialAsDone(mContext, 6);
                        }

                        @Override
                        public void onShowcaseViewDidHide(
                                ShowcaseView showcaseView) {
                        }

                        @Override
                        public void onShowcaseViewShow(ShowcaseView showcaseView) {
                        }
                    }).build();
            // Moves the showcase's button to the bottom-left corner, with the normal margin on
            // three sides and three times that at the bottom.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            int defaultMargin = (int) mContext.getResources().getDimension(
                    R.dimen.margin_or_padding_normal);
            layoutParams.setMargins(defaultMargin, defaultMargin,
                    defaultMargin, defaultMargin * 3);
            showCaseView.setButtonPosition(layoutParams);
        }
    }

    /**
     * Chains the tab tutorials: if id 4 is done it goes straight to the news tutorial; otherwise
     * it shows the plans highlight first, so the two highlights never overlap.
     */
    private void runTabsPlanTutorial() {
        if (TutorialUtils.checkIfTutorialIsDone(mContext, 4)) {
            runTabsNewsTutorial();
        } else {
            new ShowcaseView.Builder(mMainActivity)
                    .setTarget(
                            new ViewTarget(R.id.plans_tab_replica,
                                    mMainActivity))
                    .setContentTitle(R.string.tutorial_title_plans_in_once_place)
                    .setContentText(R.string.tutorial_message_plans_in_once_place)
                    .setStyle(R.style.CustomShowcaseTheme)
                    .setShowcaseEventListener(new OnShowcaseEventListener() {
                        @Override
                        public void onShowcaseViewHide(ShowcaseView showcaseView) {
                            TutorialUtils.markTutorialAsDone(mContext, 4);
                        }

                        @Override
                        public void onShowcaseViewDidHide(
                                ShowcaseView showcaseView) {
                            // Chaining happens only once the plans highlight has fully hidden.
                            runTabsNewsTutorial();
                        }

                        @Override
                        public void onShowcaseViewShow(ShowcaseView showcaseView) {
                        }
                    }).build();
        }
    }

    /**
     * Shows the news-tab highlight only if id 5 is not yet done, and marks it done when the
     * highlight hides.
     */
    private void runTabsNewsTutorial() {
        if (!TutorialUtils.checkIfTutorialIsDone(mContext, 5)) {
            new ShowcaseView.Builder(mMainActivity)
                    .setTarget(
                            new ViewTarget(R.id.news_tab_replica, mMainActivity))
                    .setContentTitle(R.string.tutorial_title_news)
                    .setContentText(R.string.tutorial_message_news)
                    .setStyle(R.style.CustomShowcaseTheme)
                    .setShowcaseEventListener(new OnShowcaseEventListener() {
                        @Override
                        public void onShowcaseViewHide(ShowcaseView showcaseView) {
                            TutorialUtils.markTutorialAsDone(mContext, 5);
                        }

                        @Override
                        public void onShowcaseViewDidHide(
                                ShowcaseView showcaseView) {
                        }

                        @Override
                        public void onShowcaseViewShow(ShowcaseView showcaseView) {
                        }
                    }).build();
        }
    }

    /**
     * Displays the view containing the information after the loading screen.
     * 
     * @param v
     *            View that contains all of the layout.
     */
    private void hideLoader(View v) {
        v.findViewById(R.id.loader_view).setVisibility(View.GONE);
        v.findViewById(R.id.content_container).setVisibility(View.VISIBLE);
    }

    /**
     * Returns the list of the categories selected by the user in the categories
     * filter.
     * 
     * @return List of categories that should be used to filter the tabs
     *         information
     */
    private ArrayList<CategoryWrapper> getSelectedCategories() {
        // Null when the categories view has not been created yet; callers pass the value on as it
        // is.
        ArrayList<CategoryWrapper> selectedCategories = null;
        if (mCategoriesView != null) {
            selectedCategories = mCategoriesView.getSelectedCategories();
        }

        return selectedCategories;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared on every return, so a tutorial runnable posted after this point can run.
        mFragmentIsPaused = false;

        // Checks Google Play Services availability through GcmUtils on every resume.
        GcmUtils.checkPlayServices(mMainActivity);

        // The action bar is fetched again and shown every time the fragment comes back.
        mActionBar = ((ActionBarActivity) mContext).getSupportActionBar();
        mActionBar.show();
    }

    @Override
    public void onPause() {
        // The snapshot is taken before super.onPause while the view still has its size and
        // content; a bitmap already held is kept rather than redrawn.
        mCapturedLayout = loadBitmapFromView(getView(), mCapturedLayout);
        saveState();
        super.onPause();

        // Set last; a pending tutorial runnable that fires after this skips the tutorials.
        mFragmentIsPaused = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Saves once more; mPager still refers to the last view's pager, so the last opened tab is
        // stored even after the view is gone.
        saveState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the picked date is kept; without the key, onCreate leaves mPickedDate null.
        if (mPickedDate != null) {
            outState.putLong(PICKED_DATE, mPickedDate.getTimeInMillis());
        }
    }

    /**
     * Sets the snapshot as the pager background while the view is still attached, then drops the
     * static reference so the next pause takes a new snapshot.
     */
    @Override
    public void onDestroyView() {
        if (mCapturedLayout != null) {
            BitmapDrawable bd = new BitmapDrawable(getResources(),
                    mCapturedLayout);
            // setBackground exists from API 16 (Jelly Bean); older versions use
            // setBackgroundDrawable.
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
     * Generates a Bitmap instance from a given view.
     * 
     * @param v
     *            View to persist as a Bitmap.
     * @param bmp
     *            Captured layout bitmap from previous calls. This is needed so
     *            the saved bitmap is not generated over and over again.
     * @return The given bitmap if it is not null; otherwise a bitmap drawn
     *         from the view, or null if the view has no size yet.
     */
    public static Bitmap loadBitmapFromView(View v, Bitmap bmp) {
        // A non-null bitmap is returned untouched, so repeated pauses reuse the first snapshot
        // until onDestroyView clears it.
        if (bmp == null) {
            bmp = null;
            int width = v.getWidth();
            int height = v.getHeight();
            // A view that has not been laid out has zero width or height; no bitmap is made and
            // null is returned.
            if (width > 0 && height > 0) {
                bmp = Bitmap.createBitmap(width, height,
                        Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bmp);
                // Lays the view out at its own size from the origin and draws it into the
                // ARGB_8888 bitmap, four bytes per pixel; a 1080 by 1920 view takes 8,294,400
                // bytes.
                v.layout(0, 0, v.getWidth(), v.getHeight());
                v.draw(c);
            }
        }

        return bmp;
    }

    /**
     * Restores the state of the activity by retriving the values that have been
     * previously stored in the persistent storage.
     */
    private void restoreState() {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        // Defaults to the first tab when nothing has been stored.
        mOpenedTabIndex = preferences.getInt(OPENED_TAB, 0);
    }

    /**
     * Saves the state of the activity in the persistent storage so it can be
     * restored when the application is started again.
     */
    private void saveState() {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();

        // The old value is removed before the new one is put in, within the same edit.
        if (preferences.contains(OPENED_TAB)) {
            editor.remove(OPENED_TAB);
        }
        // Stores 0 if the pager was never created, for example when the user never got past
        // onboarding.
        editor.putInt(OPENED_TAB, mPager == null ? 0 : mPager.getCurrentItem());

        // apply writes asynchronously and does not report failure.
        editor.apply();
    }

    /**
     * Returning true lets the search item expand; the categories panel is shown and both drawers
     * are closed so nothing covers it.
     */
    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        mCategoriesView.show();
        mMainActivity.closeLeftDrawer();
        mMainActivity.closeRightDrawer();

        return true;
    }

    /**
     * Returning true lets the item collapse, and the categories panel hides with it.
     */
    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        mCategoriesView.hide();

        return true;
    }

    /**
     * Results for REAUTH_ACTIVITY_CODE are ignored. Code 8 is the radius picker, 1002 with result
     * code 235 carries an updated user for the notifications list, and 1003 with RESULT_OK comes
     * from the create-plan screen. Any other result, including 1002 or 1003 with other result
     * codes, goes to the adapter when the pager exists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REAUTH_ACTIVITY_CODE) {
            if (requestCode == 8) {
                if (resultCode == Activity.RESULT_OK) {
                    // A result without rad sets the radius to 0.
                    mSearchRadius = data.getDoubleExtra("rad", 0);
                    mCategoriesView.setPickedRadius(mSearchRadius);
                    // A picked point in the result becomes the search location.
                    if (data.hasExtra("lat")) {
                        double lat = data.getDoubleExtra("lat", 0);
                        double lng = data.getDoubleExtra("lng", 0);
                        LatLng ll = new LatLng(lat, lng);
                        // Without lat in the result the search location stays as it was; when
                        // present, the point goes to the host activity rather than straight into
                        // mSearchLocation.
                        mMainActivity.setSearchLocation(ll);
                    }
                }
            } else {
                if (resultCode == 235 && requestCode == 1002
                        && data != null && data.hasExtra("SerializedUser")) {
                    String serializedUser = data
                            .getStringExtra("SerializedUser");
                    UserWrapper updatedUser = UserWrapper
                            .parseUser(serializedUser);
                    // list_index defaults to 0 and is checked against the finite adapter's count
                    // before use.
                    int listIndex = data.getIntExtra("list_index", 0);

                    EndlessNotificationAdapter notificationsAdapter = mMainActivity
                            .getNotificationAdapter();
                    if (listIndex >= 0
                            && listIndex < notificationsAdapter
                                    .getFiniteAdapter().getCount()) {
                        NotificationFollowElement request = (NotificationFollowElement) notificationsAdapter
                                .getFiniteAdapter().getItem(listIndex);

                        // The follow activity's actor is replaced with the updated user, then the
                        // element is removed and reinserted at the same index so the list shows it
                        // in place.
                        request.getFollowActivity().setActor(updatedUser);
                        notificationsAdapter.getFiniteAdapter().remove(
                                request);
                        notificationsAdapter.getFiniteAdapter().insert(
                                request, listIndex);

                        notificationsAdapter.notifyDataSetChanged();
                    }
                } else if (requestCode == 1003
                        && resultCode == Activity.RESULT_OK) {
                    showInviteFriendsPrompt();
                } else if (mPager != null) {
                    // Passed on together with the index of the tab now shown.
                    mPagerAdapter.onActivityResult(mPager.getCurrentItem(),
                            requestCode, resultCode, data);
                }
            }
        }
    }

    /**
     * Clears and re-inflates the menu every time it is prepared, so the item references are read
     * anew and registerSearch rebinds the new search view.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        mMainActivity.getMenuInflater().inflate(R.menu.menu_home_fragment,
                menu);
        mActionBar = ((ActionBarActivity) mContext).getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.show();
            // The up and home buttons are enabled only for a logged-in user.
            if (mMainActivity.isLoggedIn()) {
                mActionBar.setDisplayHomeAsUpEnabled(true);
                mActionBar.setHomeButtonEnabled(true);
            }

            mActionBar.setDisplayShowTitleEnabled(true);
            // Initial screen index 0 shows the app name; any other index shows the localized
            // plans-tab title from LeanplumUtils.
            if (MainFragmentActivity.getInitialScreenIndex().intValue() == 0) {
                mActionBar.setTitle(R.string.app_name);
            } else {
                mActionBar
                        .setTitle(LeanplumUtils
                                .getLocalizedValue(CrazeApplication.sTabPlansTitle));
            }
            mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
        mNotificationsButton = menu.findItem(R.id.menu_notifications);
        mSearchMenuItem = menu.findItem(R.id.menu_search);
        mNotificationsButton = menu.findItem(R.id.menu_notifications);
        // The activity receives the new notifications item and updates its icon.
        mMainActivity.setNotificationsButton(mNotificationsButton);
        mMainActivity.setNotificationsIcon();

        registerSearch();

        if (mCategoriesView != null) {
            mCategoriesView.setSearchView(mSearchView);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        // mNotificationsButton is set in onPrepareOptionsMenu, which runs before any menu item can
        // be selected.
        if (item.getItemId() == mNotificationsButton.getItemId()) {
            mMainActivity.handleRightDrawerAction();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /**
     * Called when the create-plan screen returns RESULT_OK. Showing, using and dismissing the
     * prompt are each tracked in both analytics systems, and the invite itself is opened by
     * Utils.showInviteFriendsPrompt.
     */
    private void showInviteFriendsPrompt() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mMainActivity);
        dialog.setTitle(R.string.dialog_invite_friends_title);
        dialog.setMessage(R.string.dialog_invite_friends_string);
        dialog.setPositiveButton(R.string.dialog_button_invite,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Utils.showInviteFriendsPrompt(mTracker,
                                mTrackerScreenName, mMainActivity, true);
                        AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName,
                                "Prompt used",
                                "Invite friends prompt",
                                -1L);
                        LeanplumUtils
                                .trackEvent(
                                        "Invite friends prompt used",
                                        1.0);
                    }
                });
        dialog.setNegativeButton(R.string.dialog_button_not_now,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        AnalyticsUtils
                            .trackEvent(
                                mTracker,
                                mTrackerScreenName,
                                "Prompt dismissed",
                                "Invite friends prompt",
                                -1L);
                        LeanplumUtils
                                .trackEvent(
                                        "Invite friends prompt dismissed",
                                        1.0);
                    }
                });

        dialog.show();
        // The shown event is tracked right after show, whichever button is pressed later.
        AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName,
                "Prompt shown",
                "Invite friends prompt", -1L);
        LeanplumUtils
                .trackEvent(
                        "Invite friends prompt shown",
                        1.0);
    }

    /**
     * Starts from the current moment and overwrites only year, month and day, so hour, minute,
     * seconds and milliseconds are those of now until onTimeSet. Example: picking 5 June at
     * 14:30:12 gives 5 June 14:30:12, and picking 20:00 afterwards gives 5 June 20:00:12.
     */
    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year,
            int month, int day) {
        mPickedDate = Calendar.getInstance();
        mPickedDate.set(Calendar.YEAR, year);
        mPickedDate.set(Calendar.MONTH, month);
        mPickedDate.set(Calendar.DAY_OF_MONTH, day);

        // The same time picker is shown after every date pick, preset to the hour and minute it
        // was created with, not to the previous pick.
        mTimePickerDialog.show(mMainActivity.getSupportFragmentManager(),
                TIMEPICKER_TAG);
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        // mPickedDate is set by onDateSet, which is what opens this time picker, and is restored
        // in onCreate after recreation.
        mPickedDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
        mPickedDate.set(Calendar.MINUTE, minute);

        // The finished date and time goes to the categories view along with the tracker and screen
        // name.
        mCategoriesView.setPickedDate(mPickedDate.getTime(), mTracker,
                mTrackerScreenName);
    }

    /**
     * May run before the view exists; the value is then applied when initializeCategoriesView
     * runs.
     */
    public void setSearchLocation(LatLng searchLocation) {
        mSearchLocation = searchLocation;
        if (mCategoriesView != null) {
            mCategoriesView.setSearchLocation(searchLocation);
        }
    }
}
