/*
 * Shows a pull-to-refresh list that holds either the current user's news feed or a list of plans,
 * depending on which initializer set the fragment's type. The type and user location are restored
 * from the instance-state bundle, and the list itself is cached as JSON in the default
 * SharedPreferences under a key built from the type name. That cache is read in onCreate and
 * rewritten in onPause. A RefreshListView task fetches the first page over OData off the main
 * thread and then replaces the adapter contents on the UI thread. A delayed check after the view
 * is built starts that refresh automatically when Utils reports the data as stale. Taps open
 * detail screens, and results coming back from them patch the matching row in place.
 */
package com.pelvador.craze.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.pelvador.craze.CrazeApplication;
import com.pelvador.craze.MainFragmentActivity;
import com.pelvador.craze.R;
import com.pelvador.craze.entities.EventPlanWrapper;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.PlanWrapper;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.event.EventFragmentActivity;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.httpclients.odata.ODataRequest;
import com.pelvador.craze.intents.PlanDetailsFragmentActivity;
import com.pelvador.craze.profile.ActivityItem;
import com.pelvador.craze.profile.EndlessActivityAdapter;
import com.pelvador.craze.profile.ProfileFragmentActivity;
import com.pelvador.craze.profile.ProfilePageAdapter;
import com.pelvador.craze.profile.ProfilePageElement;
import com.pelvador.craze.profile.StartActivityHandler;
import com.pelvador.craze.utilities.GcmUtils;
import com.pelvador.craze.utilities.LocationUtils;
import com.pelvador.craze.utilities.Utils;
import com.fourmob.poppyview.PoppyViewHelper;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Implements OnRefreshListener so that the SwipeRefreshLayout's pull gesture calls onRefresh,
 * which starts a new RefreshListView.
 */
public class HomeActivitiesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
    /**
     * TAG is more than a log label: it is the prefix of the preferences cache key and the category
     * passed to every Utils update-stamp call, so changing it separates this code from lists and
     * stamps already stored.
     */
    private static final String TAG = "HomeFragment - HomeActivitiesFragment";
    public static final int PROFILE_FRAGMENT_PARENT = 3;
    private ActionBar mActionBar;

    private StickyListHeadersListView mActivityListView;
    /**
     * Wraps a ProfilePageAdapter; code that edits single rows goes through getFiniteAdapter(),
     * while clear and paging go through this wrapper.
     */
    private EndlessActivityAdapter mActivityAdapter;

    // Reauth constants
    private static final int REAUTH_ACTIVITY_CODE = 100;

    // Constants for which fragment is displayed.
    private static final int NEWS_FRAGMENT_ID = 0;
    private static final String NEWS_FRAGMENT_NAME = "News";

    // Constants for which fragment is displayed.
    private static final int PLANS_FRAGMENT_ID = 1;
    private static final String PLANS_FRAGMENT_NAME = "Plans";

    /**
     * Loaded from preferences in onCreate, handed to the ProfilePageAdapter in
     * initializeActivitiesView, and serialized again by saveState.
     */
    private ArrayList<ProfilePageElement> mActivityListElements;
    private String mTrackerScreenName;
    private Tracker mTracker;

    // Android activity which holds this fragment.
    private MainFragmentActivity mMainActivity;
    private Context mContext;

    // String constants for activity saves
    private static final String SAVED_EVENTS = "_saved_events";
    private static final String SAVED_STATE_KEY = "saved_state";
    private static final String TYPE_KEY = "type";
    /**
     * Holds "_news" or "_plans" (see transformFragmentsName) and is the part of every storage and
     * stamp key that tells the two fragment types apart.
     */
    private String mDistinctiveString;
    /**
     * True between onPause and onResume; while it is set, list taps and the delayed automatic
     * update are ignored.
     */
    private boolean mFragmentIsPaused;

    private SwipeRefreshLayout mPullToRefreshView;
    /**
     * The current fetch task. An AsyncTask can run only once, so every refresh makes a new
     * instance; onCreate creates an unstarted one so that onPause and performAutomaticUpdate
     * always have an object to query.
     */
    private RefreshListView mRefreshView;

    /**
     * Pairs the numeric id that is saved in the instance-state bundle with an untranslated name,
     * which feeds the tracker screen name and the cache keys.
     */
    public enum HomeActivitiesFragmentType {
        NEWS(NEWS_FRAGMENT_ID, NEWS_FRAGMENT_NAME), PLANS(PLANS_FRAGMENT_ID, PLANS_FRAGMENT_NAME);

        private int mType;
        private String mSystemStringName;
        /**
         * Localized title filled lazily; enum constants are shared across the process, so the
         * resources passed on the first call decide the cached text.
         */
        private String mStringName;

        HomeActivitiesFragmentType(int id, String name) {
            this.mType = id;
            this.mSystemStringName = name;
        }


        public int getType() { return mType; }

        public String getSystemStringName() { return mSystemStringName; }

        /**
         * Reads the string resource once per constant and returns the cached value afterwards; a
         * constant other than NEWS or PLANS would return null.
         */
        public String getStringName(Context context) {
            if (mStringName != null) {
                return mStringName;
            }

            if (this == NEWS) {
                mStringName = context.getResources().getString(R.string.tab_title_news);
            }
            else if (this == PLANS) {
                mStringName = context.getResources().getString(R.string.tab_title_plans);
            }

            return mStringName;
        }

    }


    /**
     * Set only through initializeAsNewsFragment or initializeAsPlansFragment, including when they
     * are called during restore; it chooses the request, the parser and the tracker name.
     */
    private HomeActivitiesFragmentType mType;
    /**
     * Always set together with mType to the matching ProfilePageAdapter type and passed to the
     * adapters and element transforms.
     */
    private ProfilePageAdapter.ActivityAdapterType mAdapterType;
    private LatLng mUserLocation;

    /**
     * Shows or hides the activity's tab strip as the wrapped list scrolls.
     */
    private PoppyViewHelper mPoppyHelper;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must be a MainFragmentActivity, or this cast throws; mMainActivity and mContext
        // then refer to the same activity object.
        mMainActivity = (MainFragmentActivity) activity;
        mContext = (Context)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This cast also requires the host to extend ActionBarActivity.
        mActionBar = ((ActionBarActivity)mContext).getSupportActionBar();
        // Obtain the shared Tracker instance.
        CrazeApplication application = (CrazeApplication) mMainActivity.getApplication();
        mTracker = application.getTracker();
        mTracker.enableAdvertisingIdCollection(true);

        // Unstarted placeholder so that onPause's cancel has a task even if no refresh ever ran.
        mRefreshView = new RefreshListView();

        // Acts only when the bundle carries the saved_state marker; on a fresh start, mType and
        // mDistinctiveString come from the initializer called on this instance beforehand.
        restoreFragmentViewState(savedInstanceState);
        if (mType != null) {
            mTrackerScreenName = mType.getSystemStringName() + " Screen";
        }
        // Must follow the restore step, because the preferences key is built from
        // mDistinctiveString; if that were still null, Java concatenation would put the text
        // "null" into the key.
        restoreState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(
                R.layout.home_activities_fragment, container, false);

        // Runs the restore again in case the view is rebuilt from a bundle; this also replaces
        // mUserLocation with the location stored through LocationUtils.
        restoreFragmentViewState(savedInstanceState);

        // No null check here, so mType must be set by this point or this line throws.
        mTrackerScreenName = mType.getSystemStringName() + " Screen";
        initializeActivitiesView(view);
        // Waits one second after the view is created before checking staleness;
        // updateActivitiesIfNecessary re-checks the paused flag itself when it runs.
        view.postDelayed(new Runnable() {

            @Override
            public void run() {
                updateActivitiesIfNecessary();

            }
        }, 1000);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    private void initializeActivitiesView(View view) {
        mPullToRefreshView = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
        mActivityListView = (StickyListHeadersListView) view.findViewById(R.id.profile_pull_listview);

        // Keeps a non-null list for the adapter even when restoreState produced none.
        if (mActivityListElements == null) {
            mActivityListElements = new ArrayList<ProfilePageElement>();
        }

        // Inserts any call-to-action items at index 0 of the shared list 600 ms later;
        // mActivityAdapter is assigned further down in this method, so it normally exists by the
        // time this runs.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                ProfilePageAdapter.addCallToActionItemsIfNecessary(mActivityListElements, 0, mStartFragmentHandler, mAdapterType);
                if (mActivityAdapter != null) {
                    mActivityAdapter.notifyDataSetChanged();
                }

            }
        }, 600);


        // The adapter type is derived from mType here, while mAdapterType is passed separately to
        // the endless wrapper; both come from the same initializer.
        ProfilePageAdapter profilePageAdapter = new ProfilePageAdapter(mContext, mActivityListElements,
                mType == HomeActivitiesFragmentType.PLANS ? ProfilePageAdapter.ActivityAdapterType.PLANS :
                        ProfilePageAdapter.ActivityAdapterType.NEWS);
        // The two handlers let rows start activities through this fragment or switch fragments in
        // the host activity.
        mActivityAdapter = new EndlessActivityAdapter(mMainActivity, mContext, mTracker, mTrackerScreenName,
                profilePageAdapter, UserWrapper.getCurrentUser(mContext),
                mStartActivityHandler, mStartFragmentHandler, mAdapterType);
        mActivityAdapter.setUserLocation(mUserLocation);

        mActivityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long arg3) {
                if (!mFragmentIsPaused) {
                    // The position counts the header spacer added below, so the first real row is
                    // position 1; onActivityResult subtracts that 1 again.
                    final Object element = parent.getItemAtPosition(position);
                    handleActivityElementClick((ProfilePageElement) element, position);
                }
            }
        });

        // One dimension drives three values. If it resolves to 48 px, the spacer is 48 px tall and
        // the refresh spinner travels from 48 to (int)(57.6) = 57 px.
        final int tabsHeight = (int) mContext.getResources().getDimension(R.dimen.default_tabs_height);
        View headerView = new View(mContext);
        headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tabsHeight));
        // A non-selectable, empty header as tall as the tabs keeps the first row from sitting
        // under the overlaid tab strip.
        mActivityListView.addHeaderView(headerView, null, false);

        mActivityListView.setAdapter(mActivityAdapter);
        mActivityListView.setAreHeadersSticky(true);

        View tabs = mMainActivity.findViewById(R.id.tabs);
        mPoppyHelper = new PoppyViewHelper(mMainActivity, PoppyViewHelper.PoppyViewPosition.TOP);
        mPoppyHelper.createPoppyViewOnListView(mActivityListView.getWrappedList(), tabs);
        // Positions 0 and 1 are the spacer header and the first row, so the tabs are shown
        // whenever the list is at or near the top.
        if (mActivityListView.getFirstVisiblePosition() < 2) {
            mPoppyHelper.showPoppyView();
        }

        mPullToRefreshView.setOnRefreshListener(this);
        mPullToRefreshView.setColorSchemeResources(R.color.accent_color_darker, R.color.accent_color_darker, R.color.accent_color, R.color.accent_color_darker);

        mPullToRefreshView.setProgressViewOffset(false, tabsHeight, (int)(tabsHeight * 1.2));
    }


    /**
     * Chooses a target screen from the element's class. The event, event-plan and followed-user
     * rows start from the fragment with request code 9. The plan row starts from the host activity
     * with code 1000, so that result reaches the activity's onActivityResult first.
     */
    private void handleActivityElementClick(ProfilePageElement element, int position) {
        if (element instanceof HomeEventElement) {
            // Start new activity asynchronously
            HomeEventElement eventElement = (HomeEventElement)element;
            EventWrapper event = eventElement.getEventActivity().getEvent();
            Intent intent = new Intent(mContext, EventFragmentActivity.class);
            // Passes the clicked list position along with the event, so the opened screen can
            // report which row it belongs to.
            EventWrapper.addInfoToIntent(intent, event, position, 9);
            this.startActivityForResult(intent, 9);
        }
        else if (element instanceof HomeEventPlanElement) {
            // Start new activity asynchronously
            HomeEventPlanElement planElement = (HomeEventPlanElement)element;
            EventWrapper event = planElement.getPlanActivity().getEvent();
            Intent intent = new Intent(mContext, EventFragmentActivity.class);
            EventWrapper.addInfoToIntent(intent, event, position, 9);
            this.startActivityForResult(intent, 9);
        }
        else if (element instanceof HomePlanElement) {
            // Start new activity asynchronously
            HomePlanElement planElement = (HomePlanElement) element;
            PlanWrapper plan = planElement.getPlanActivity().getPlan();
            Intent intent = new Intent(mContext, PlanDetailsFragmentActivity.class);
            PlanWrapper.addInfoToIntent(intent, plan, position);
            mMainActivity.startActivityForResult(intent, 1000);
        }
        else if (element instanceof HomeFollowedElement) {
            // Start new activity asynchronously
            HomeFollowedElement userElement = (HomeFollowedElement)element;
            UserWrapper user = userElement.getFollowActivity().getUser();
            Intent intent = new Intent(mContext, ProfileFragmentActivity.class);
            UserWrapper.addInfoToIntent(intent, user, position);
            this.startActivityForResult(intent, 9);
        }
        else if (element instanceof CallToActionPictureElement) {
            CallToActionPictureElement callToActionElement = (CallToActionPictureElement)element;

            // Type 0 opens fragment 2 and type 1 opens fragment 3, both added to the back stack;
            // any other type does nothing.
            if (callToActionElement.getType() == 0) {
                mMainActivity.showFragment(2, -1, true);
            }
            else if (callToActionElement.getType() == 1) {
                mMainActivity.showFragment(3, -1, true);
            }
        }
    }

    /**
     * Given to the adapter so that rows can fill in an intent and have it started with this
     * fragment's context.
     */
    private StartActivityHandler mStartActivityHandler = new StartActivityHandler() {
        @Override
        public void run() {
            HomeActivitiesFragment.this.startActivity(getIntent());
        }
    };



    /**
     * Forwards the fragment id and back-stack flag that the caller set to the host activity; it is
     * also handed to the call-to-action items.
     */
    private StartFragmentHandler mStartFragmentHandler = new StartFragmentHandler() {
        @Override
        public void run() {
            mMainActivity.showFragment(getFragmentId(), -1, getAddToBackStack());
        }
    };



    /**
     * The request code is used only to skip the reauth code. The result code picks the action: 230
     * replaces a plan row, 235 refreshes a followed-user row, and anything else is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != REAUTH_ACTIVITY_CODE) {
            if (resultCode == 230) {
                // Plan was changed on the plan details page
                if (data != null && data.hasExtra("SerializedPlan")) {
                    String serializedPlan = data.getStringExtra("SerializedPlan");
                    PlanWrapper plan = PlanWrapper.parsePlan(serializedPlan);
                    // For example, list_index 3 becomes finite-adapter index 2; a missing extra
                    // defaults to 0, gives -1, and is skipped by the bounds check below.
                    int position = data.getIntExtra("list_index", 0) - 1; // Subtract 1 because of header

                    // Rows are only patched while the fragment is visible and the index is inside
                    // the current adapter data.
                    if (isVisible() && position >= 0 && position < mActivityAdapter.getFiniteAdapter().getCount()) {
                        ProfilePageElement eventElement = mActivityAdapter.getFiniteAdapter().getItem(position);
                        // The old row is replaced by a new HomePlanElement whatever its class was;
                        // the flag is true only when this adapter shows news.
                        HomePlanElement planElement = new HomePlanElement(plan, mAdapterType == ProfilePageAdapter.ActivityAdapterType.NEWS);
                        mActivityAdapter.getFiniteAdapter().remove(eventElement);
                        mActivityAdapter.getFiniteAdapter().insert(planElement, position);

                        mActivityAdapter.notifyDataSetChanged();
                    }
                }
            }
            else if (resultCode == 235) {
                // User was changed on the profile page
                if (data != null && data.hasExtra("SerializedUser")) {
                    String serializedUser = data.getStringExtra("SerializedUser");
                    UserWrapper user = UserWrapper.parseUser(serializedUser);
                    int position = data.getIntExtra("list_index", 0) - 1; // Subtract 1 because of header

                    if (isVisible() && position >= 0 && position < mActivityAdapter.getFiniteAdapter().getCount()) {
                        // Relies on the row at that index being a followed-user element, because
                        // the cast throws for any other element class.
                        HomeFollowedElement userElement = (HomeFollowedElement)mActivityAdapter.getFiniteAdapter().getItem(position);
                        userElement.getFollowActivity().setUser(user);
                        mActivityAdapter.getFiniteAdapter().remove(userElement);
                        // The same object is removed and re-inserted at the same index, so it
                        // keeps its place in the list while holding the new user.
                        mActivityAdapter.getFiniteAdapter().insert(userElement, position);

                        mActivityAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }


    /**
     * Clears the paused flag so taps and auto-updates work again, checks Play Services, and shows
     * the action bar again, since the host may have hidden it.
     */
    @Override
    public void onResume() {
        super.onResume();


        mFragmentIsPaused = false;
        // Make sure Play Services are available.
        GcmUtils.checkPlayServices(mMainActivity);

        mActionBar = ((ActionBarActivity)mContext).getSupportActionBar();
        mActionBar.show();
    }


    /**
     * Reads only the type id from the bundle; the location comes from LocationUtils, and an
     * unknown id leaves the fields unchanged.
     */
    private void restoreFragmentViewState(Bundle savedInstanceState)
    {
        // Restore fragment view state.
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_STATE_KEY)) {
            LatLng userLocation = LocationUtils.getUserLocation(mContext);
            int type = savedInstanceState.getInt(TYPE_KEY);
            if (type == HomeActivitiesFragmentType.PLANS.getType()) {
                initializeAsPlansFragment(userLocation);
            }
            else if (type == HomeActivitiesFragmentType.NEWS.getType()) {
                initializeAsNewsFragment(userLocation);
            }
        }
    }


    /**
     * Saves just the type id and a marker; the list contents go to SharedPreferences through
     * saveState instead.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Save fragment view state.
        if (bundle != null && mType != null) {
            bundle.putInt(TYPE_KEY, mType.getType());
            bundle.putBoolean(SAVED_STATE_KEY, true);
        }
    }


    @Override
    public void onPause() {
        super.onPause();


        // Set before the task is cancelled, so a delayed update that fires during the pause does
        // nothing.
        mFragmentIsPaused = true;

        // Cancelling interrupts an in-flight fetch, and onPostExecute then does not run for it;
        // onCancelled stops the spinner instead.
        mRefreshView.cancel(true);

        // false caps the cache at the first page (see saveState).
        saveState(false);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mPullToRefreshView != null) {
            // Stops the spinner so it does not stay in the refreshing state when the view is torn
            // down.
            mPullToRefreshView.setRefreshing(false);
        }
    }

    private void restoreState() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Get saved list of highlights
        String activitiesKey = createDistinctiveString(mDistinctiveString);
        String serializedEvents = prefs.getString(activitiesKey, "[]");
        Gson gsonLoader = new GsonBuilder().serializeNulls().excludeFieldsWithoutExposeAnnotation().registerTypeAdapter(ProfilePageElement.class, new InterfaceAdapter<ProfilePageElement>()).create();
        java.lang.reflect.Type type = new TypeToken<List<ProfilePageElement>>(){}.getType();
        mActivityListElements = gsonLoader.fromJson(serializedEvents, type);

        // Restore tracker information of followed elements
        for (ProfilePageElement e : mActivityListElements) {
            if (e instanceof HomeFollowedElement) {
                HomeFollowedElement eventElement = (HomeFollowedElement)e;
                // The tracker and screen name are set again on followed-user elements after
                // parsing.
                eventElement.setTrackerInfo(mTracker, mTrackerScreenName);
            }
        }

    }

    /**
     * With TAG "HomeFragment - HomeActivitiesFragment" and category "_news", the key is
     * "HomeFragment - HomeActivitiesFragment_news_saved_events".
     */
    public static String createDistinctiveString(String distinctiveStringCategory) {
        String distrinctiveString = TAG + distinctiveStringCategory + SAVED_EVENTS;

        return distrinctiveString;
    }


    /**
     * Saves a slice of the list as JSON. from skips a leading call-to-action item, since those are
     * inserted again at runtime. to is capped at 10 unless saveFullList is true. With 25 elements
     * and a call-to-action first, subList(1, 10) stores 9 items. With 6 elements, all 6 are
     * stored.
     */
    private void saveState(boolean saveFullList) {
        // Save highlights in SharedPreferences

        String activitiesKey = createDistinctiveString(mDistinctiveString);
        Gson gsonLoader = new GsonBuilder().serializeNulls().excludeFieldsWithoutExposeAnnotation().registerTypeAdapter(ProfilePageElement.class, new InterfaceAdapter<ProfilePageElement>()).create();

        // Calculate from and to
        int from = 0;

        if (mActivityListElements.size() > 0) {
            ProfilePageElement element = mActivityListElements.get(0);
            if (element instanceof ICallToActionItem) {
                ++from;
            }
        }

        int to = mActivityListElements.size();
        int EVENTS_PER_PAGE = 10;
        if (!saveFullList && mActivityListElements.size() >= EVENTS_PER_PAGE) {
            to = EVENTS_PER_PAGE;
        }

        // subList is a view of the live list, and it is serialized immediately, before the list
        // can change.
        List<ProfilePageElement> activityList = mActivityListElements.subList(from, to);

        java.lang.reflect.Type type = new TypeToken<List<ProfilePageElement>>(){}.getType();
        String serializedItems = gsonLoader.toJson(activityList, type);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();

        // If editor already contains key, delete it first
        if (prefs.contains(activitiesKey)) {
            editor.remove(activitiesKey);
        }

        editor.putString(activitiesKey, serializedItems);
        new GsonBuilder().serializeNulls().create();

        // The location is saved too, and restoreFragmentViewState reads it back from
        // LocationUtils.
        if (mUserLocation != null) {
            LocationUtils.setUserLocation(mContext, mUserLocation);
        }

        // apply writes in the background and does not report failure.
        editor.apply();
    }


    /**
     * Fetches the first page (offset 0, 15 items) for the current type and rebuilds the list on
     * completion.
     */
    private class RefreshListView extends AsyncTask<Void, Void, ArrayList<ProfilePageElement>> {
        private String mResponse;

        @Override
        protected void onPostExecute(ArrayList<ProfilePageElement> result) {
            if (result != null) {
                // Tells the endless adapter where the next page starts, based on the first
                // response and the same page size of 15; this is skipped on failure.
                mActivityAdapter.setPageStart(ODataClient.getNextSkipFromResponse(mResponse, 15));
            }
            // Called for null results too, so bindActivities can show the error toast and stop the
            // spinner.
            bindActivities(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Keeps the spinner from staying on after onPause cancels a running fetch.
            mPullToRefreshView.setRefreshing(false);
        }

        @Override
        protected ArrayList<ProfilePageElement> doInBackground(Void... params) {
            String[] response = new String[1];

            ODataRequest request;
            if (mType == HomeActivitiesFragmentType.NEWS) {
                request = ODataClient.getFeed(mContext, UserWrapper.getCurrentUser(mContext).getUserId(),
                        0, 15, false);
            }
            else {
                request = ODataClient.getPlans(mContext, 0, 15);
            }

            response[0] = request.executeSynchronous();

            ArrayList<ProfilePageElement> parsedElements = null;
            if (response[0] != null) {
                if (mType == HomeActivitiesFragmentType.NEWS) {
                    ArrayList<ActivityItem> activityItems = ActivityItem.parseActivityItems(response[0]);
                    parsedElements = ProfilePageElement.transformActivityItems(mTracker,
                            mTrackerScreenName,
                            activityItems, 0, mAdapterType);
                }
                else {
                    ArrayList<EventPlanWrapper> planItems = EventPlanWrapper.parseDtoPlans(response[0]);
                    parsedElements = ProfilePageElement.transformPlans(planItems, mAdapterType);
                }
                // Kept so the next page offset for the endless adapter is taken from this first
                // 15-item response on the UI thread.
                mResponse = response[0];
            }
            return parsedElements;

        }
    }

    @Override
    public void onRefresh() {
        // Each pull creates a new task, because an AsyncTask instance cannot be executed twice.
        mRefreshView = new RefreshListView();
        mRefreshView.execute();
    }

    /**
     * On failure, it only toasts. On success, it clears old rows, marks previously loaded data
     * invalid, prepends call-to-action items, adds the parsed rows, re-enables endless loading and
     * records update stamps. The spinner is stopped in both cases.
     */
    private void bindActivities(ArrayList<ProfilePageElement> parsedElements) {
        if (parsedElements == null) {
            Toast.makeText(mContext, R.string.error_something_went_wrong, Toast.LENGTH_SHORT).show();
        } else {
            // Update data show for all events list
            mActivityAdapter.clear();
            mActivityAdapter.setInvalidateLoadedData(true);

            boolean callToActionItemAdded =
                    ProfilePageAdapter.addCallToActionItemsIfNecessary(parsedElements, 0, mStartFragmentHandler, mAdapterType);

            // Set adapter to contain new events
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mActivityAdapter.getFiniteAdapter().addAll(parsedElements);
            }
            else {
                for (ProfilePageElement element : parsedElements) {
                    mActivityAdapter.getFiniteAdapter().add(element);
                }
            }

            // Passes whether a call-to-action row was prepended to the endless adapter along with
            // the flag that lets loading resume.
            mActivityAdapter.setDataShouldLoad(true, callToActionItemAdded);

            // Set last update value
            Utils.changeForceLocationUpdateStamp(mContext,
                    TAG, createDistinctiveString(mDistinctiveString), mUserLocation);
            Utils.saveLastUpdateStamp(mContext, TAG, createDistinctiveString(mDistinctiveString));
        }


        mPullToRefreshView.setRefreshing(false);
    }


    /**
     * Starts a refresh only when the fragment is resumed, Utils reports the data as stale, and the
     * adapter already has rows; an empty list is left alone. If a field it needs is still null,
     * the NullPointerException is caught and printed, and the spinner is stopped when the layout
     * exists.
     */
    public void updateActivitiesIfNecessary() {
        try {
            if (!mFragmentIsPaused) {
                mPullToRefreshView.setRefreshing(false);
                boolean activitiesAreStale = Utils.checkIfUpdateIsNeeded(mContext, TAG, createDistinctiveString(mDistinctiveString), mUserLocation);
                boolean hasElements = mActivityAdapter.getCount() > 0;

                if (activitiesAreStale && hasElements) {
                    performAutomaticUpdate();
                }
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
            if (mPullToRefreshView != null) {
                mPullToRefreshView.setRefreshing(false);
            }
        }
    }


    /**
     * Does not start a second task while one is running and has not been cancelled; a cancelled
     * task that is still running does not block a new one.
     */
    private void performAutomaticUpdate() throws NullPointerException {
        if (mRefreshView.getStatus() == AsyncTask.Status.RUNNING && !mRefreshView.isCancelled()) {
            return;
        }

        if (!mPullToRefreshView.isRefreshing()) {
            // Shows the spinner, because this path starts without a pull gesture.
            mPullToRefreshView.setRefreshing(true);
        }

        mRefreshView = new RefreshListView();
        mRefreshView.execute();
    }


    public HomeActivitiesFragmentType getType() {
        return mType;
    }


    /**
     * Stores the location; when updateEventsList is true, it also records a force-location stamp
     * through Utils under this fragment's key. It uses the passed context rather than mContext, so
     * it can be called before onAttach.
     */
    public void setUserLocation(LatLng location, Context context, boolean updateEventsList) {
        mUserLocation = location;
        if (updateEventsList) {
            Utils.addForceLocationUpdateStamp(context, TAG, createDistinctiveString(mDistinctiveString), mUserLocation);
        }
    }


    /**
     * "Plans" becomes "_plans", lower-cased with the device's default locale.
     */
    public static String transformFragmentsName(String fragmentName) {
        String transformedName = "_" + fragmentName.toLowerCase(Locale.getDefault());
        return transformedName;
    }


    private void initialize(String name, LatLng location) {
        this.mDistinctiveString = transformFragmentsName(name);
        mUserLocation = location;
    }


    /**
     * For a new instance, this or initializeAsPlansFragment must be called before onCreate,
     * because onCreate and onCreateView use the fields it sets.
     */
    public void initializeAsNewsFragment(LatLng location) {
        mType = HomeActivitiesFragmentType.NEWS;
        mAdapterType = ProfilePageAdapter.ActivityAdapterType.NEWS;
        initialize(mType.getSystemStringName(), location);
    }


    public void initializeAsPlansFragment(LatLng location) {
        mType = HomeActivitiesFragmentType.PLANS;
        mAdapterType = ProfilePageAdapter.ActivityAdapterType.PLANS;
        initialize(mType.getSystemStringName(), location);
    }


    /**
     * The null check covers calls before onCreateView; mPoppyHelper is created in the same method
     * that sets mActivityListView, so it exists whenever the list does.
     */
    public void showTabs() {
        if (mActivityListView != null && mActivityListView.getFirstVisiblePosition() < 2) {
            mPoppyHelper.showPoppyView();
        }
    }

}
