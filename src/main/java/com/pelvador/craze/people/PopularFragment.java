/*
 * Shows a pull-to-refresh list of popular people nearby and a second list for searching users by
 * name, both paging in further rows as the user scrolls. On create, the last saved rows are read
 * from shared preferences, so the list shows cached people before any request. About one second
 * after the view is built, the list is refreshed from the server if an update is due; a pull-down
 * refresh fetches the same first page in the background. On pause, the first rows are saved back.
 * Expanding the search action hides the popular list and locks the pager; each query is sent only
 * if it is still the latest one typed.
 */
package com.pelvador.craze.people;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvador.craze.CrazeApplication;
import com.pelvador.craze.MainFragmentActivity;
import com.pelvador.craze.R;
import com.pelvador.craze.entities.AllCategories;
import com.pelvador.craze.entities.Guest;
import com.pelvador.craze.entities.Id;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.httpclients.odata.ODataRequest;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.profile.ProfileFragmentActivity;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.ImageUtils;
import com.pelvador.craze.utilities.InitUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.pelvador.craze.utilities.LocationUtils;
import com.pelvador.craze.utilities.Utils;
import com.pelvador.craze.widget.ActionButton;
import com.pelvador.craze.widget.InterestsContainer;
import com.pelvador.craze.widget.NonSwipeableViewPager;
import com.commonsware.cwac.endless.EndlessAdapter;
import com.fourmob.poppyview.PoppyViewHelper;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This fragment represents all popular people from the application
 */
public class PopularFragment extends BasePeopleFragment
        implements SwipeRefreshLayout.OnRefreshListener,  MenuItemCompat.OnActionExpandListener {

    /**
     * Tag for logs and for the update stamps; it is also the first part of the preferences key
     * built by createDistinctiveString.
     */
    private final static String TAG = "PopularFragment";

    /**
     * Combined with mType to form the key under which the update and location stamps of this list
     * are checked and saved.
     */
    private final static String DISTINCTIVE_STRING = "popular_fragment_";
    private final static String SAVED_PEOPLE = "_saved_people";

    ActionBar mActionBar;
    /**
     * Not read by any method shown here.
     */
    protected boolean REC_FAV = false;

    private MainFragmentActivity mActivity;
    private ArrayList<Guest> mPopularPeople;
    private ArrayList<Guest> mFilteredPeople;
    private SwipeRefreshLayout mPullToRefreshView;
    private EndlessPopularPeopleAdapter mPopularPeopleAdapter;
    private EndlessPopularPeopleAdapter mSearchPeopleAdapter;
    private ListView mPopularPeopleListView;
    private ListView mSearchListView;
    private Context mContext;
    /**
     * Set in onPause and cleared in onResume; row clicks and updateIfNecessary do nothing while it
     * is true.
     */
    private boolean mFragmentIsPaused;
    /**
     * Created in onCreate so that onPause can cancel it even if no refresh was ever started;
     * onRefresh replaces it with a new task because an AsyncTask runs only once.
     */
    private RefreshListView mRefresView;
    private View mLoaderView;

    private boolean mShouldSearchForOrganizers;
    private PoppyViewHelper mPoppyHelper;

    private MenuItem mSearchMenuItem;
    private SearchView mSearchView;
    private NonSwipeableViewPager mViewPager;
    /**
     * Latest search text. It starts as null, which turns off the stale-query check in
     * cacheInBackground. Expanding or collapsing the search resets it to "", so a delayed query no
     * longer matches it.
     */
    private String mLastSentQuery = null;

    private Tracker mTracker;
    private String mTrackerScreenName;

    /**
     * Shared by both lists. getItemAtPosition is used instead of the adapter's list because the
     * popular list has a header view, which moves every row down by one.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // Clicks that arrive after onPause are ignored, so no profile screen is opened from a
            // hidden fragment.
            if(!mFragmentIsPaused){
                Intent intent = new Intent(mContext, ProfileFragmentActivity.class);
                Guest user = (Guest) parent.getItemAtPosition(position);
                // The profile screen gets the user as a serialized string extra, plus a flag
                // saying it was opened from this screen.
                String serializedUserWrapper = UserWrapper.serializeUser(user.getUser());
                intent.putExtra("SerializedUser", serializedUserWrapper);
                intent.putExtra("isOpenedFromPopularScreen", true);
                startActivity(intent);
            }
        }
    };

    /**
     * Builds the request for one page, given how many rows to skip and how many to fetch. The two
     * adapters swap builders, so the same paging code serves both popular people and search
     * results.
     */
    public interface EndlessRequestBuilder {
        ODataRequest createRequest(int skip, int limit);
    }

    public PopularFragment(){

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Assumes the host is a MainFragmentActivity; the drawer calls and the menu inflater later
        // depend on this cast.
        mActivity = (MainFragmentActivity)activity;
        mContext = mActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InitUtils.initializeImageLoader(mContext);

        if (!AllCategories.categoriesAreInitialized()){
            AllCategories.loadCategoriesFromStorage(mContext);
        }
        // Organizers are searched for only when this fragment is of the POPULAR type; every
        // popular-people request passes this flag.
        mShouldSearchForOrganizers = getType() == PeopleFragmentType.POPULAR;
        mRefresView = new RefreshListView();
        // Must run before onCreateView, so that initializeListView wraps the restored list instead
        // of creating an empty one.
        restoreState();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.popular_fragment, container, false);
        // The tracker and screen name are read by the row follow buttons and by the scroll and
        // search events.
        mTracker = ((CrazeApplication) mActivity.getApplication()).getTracker();
        mTracker.enableAdvertisingIdCollection(true);
        mTrackerScreenName = getType().getSystemStringName() + " Screen";

        initializeListView(view);
        initializeSearchListView(view);
        initLoaderView(view);

        this.mLoaderView.setVisibility(View.GONE);
        this.mPopularPeopleListView.setVisibility(View.VISIBLE);

        // A one-second delay before the update check; updateIfNecessary tolerates nulls from views
        // that are gone by then.
        view.postDelayed(new Runnable() {

            @Override
            public void run() {
                updateIfNecessary();
            }
        }, 1000);
		return view;
	}

    /**
     * The search list starts empty with the popular-people request builder. handleTextChangeQuery
     * replaces that builder with one bound to the query, and the builder is used for pages only
     * after setDataShouldLoad(true) is called.
     */
    private void initializeSearchListView(View view) {
        mSearchListView = (ListView) view.findViewById(R.id.search_list_view);

        mFilteredPeople = new ArrayList<Guest>();
        PopularPeopleAdapter finitePeopleAdapter = new PopularPeopleAdapter(mContext, mFilteredPeople);
        mSearchPeopleAdapter = new EndlessPopularPeopleAdapter(mContext, finitePeopleAdapter);
        mSearchPeopleAdapter.setEndlessRequestBuilder(new EndlessRequestBuilder() {

            @Override
            public ODataRequest createRequest(int skip, int limit) {
                return ODataClient.getPopularUsersNearby(mContext, skip, limit, mShouldSearchForOrganizers);
            }
        });
        // Search results always use the simple row layout, never the large promoted one.
        mSearchPeopleAdapter.setShouldShowFeaturedItems(false);
        mSearchListView.setAdapter(mSearchPeopleAdapter);
        mSearchListView.setOnItemClickListener(mOnItemClickListener);
    }

    private void initializeListView(View view) {
        mPullToRefreshView = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
        mPopularPeopleListView = (ListView) view.findViewById(R.id.popular_people_listview);

        View tabs = mActivity.findViewById(R.id.tabs);
        // The activity's tabs are attached to this list as a view that slides in and out with
        // scrolling.
        mPoppyHelper = new PoppyViewHelper(mActivity, PoppyViewHelper.PoppyViewPosition.TOP);
        mPoppyHelper.createPoppyViewOnListView(mPopularPeopleListView, tabs);

		// Position 0 is the spacer header added below, so positions 0 and 1 mean the list is at or
		// near its top.
		if (mPopularPeopleListView.getFirstVisiblePosition() < 2) {
			mPoppyHelper.showPoppyView();
        }

        // Normally already filled by restoreState. This guard only covers the case where that did
        // not run.
        if(mPopularPeople==null)
        	mPopularPeople = new ArrayList<Guest>();

        PopularPeopleAdapter finitePeopleAdapter = new PopularPeopleAdapter(mContext, mPopularPeople);
        // mPageStart in the endless adapter starts at the restored row count. The next page
        // therefore skips the rows already cached, for example 12 restored rows give skip 12.
        mPopularPeopleAdapter = new EndlessPopularPeopleAdapter(mContext, finitePeopleAdapter);
        mPopularPeopleAdapter.setEndlessRequestBuilder(new EndlessRequestBuilder() {

            @Override
            public ODataRequest createRequest(int skip, int limit) {
                return ODataClient.getPopularUsersNearby(mContext, skip, limit, mShouldSearchForOrganizers);
            }
        });

        // The spacer is the tabs' height minus one divider, so the first row starts just below the
        // overlaid tabs. For example, tabs of 48 px with a 1 px divider give a 47 px spacer.
        int tabsHeight = (int) mContext.getResources().getDimension(R.dimen.default_tabs_height);
        tabsHeight -= mPopularPeopleListView.getDividerHeight();
        View headerView = new View(mContext);
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, tabsHeight));
        // Passing false makes the spacer header unclickable, so it never reaches the click
        // listener.
        mPopularPeopleListView.addHeaderView(headerView, null, false);
	    mPopularPeopleListView.setAdapter(mPopularPeopleAdapter);
	    mPopularPeopleListView.setOnItemClickListener(mOnItemClickListener);

        mPullToRefreshView.setOnRefreshListener(this);
        mPullToRefreshView.setColorSchemeResources(R.color.accent_color_darker, R.color.accent_color_darker,
                R.color.accent_color, R.color.accent_color_darker);
        // The refresh spinner appears below the tabs and travels to 1.2 times that height. With 47
        // px, the end offset is (int) 56.4 = 56.
        mPullToRefreshView.setProgressViewOffset(false, tabsHeight, (int) (tabsHeight * 1.2));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void initLoaderView(View view) {
        mLoaderView = view.findViewById(R.id.loader_view);
    }

	@Override
	public void onResume() {
		super.onResume();
		mFragmentIsPaused = false;
		// A refresh that onPause cut off starts again.
		if (mPullToRefreshView.isRefreshing()) {
			onRefresh();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
        // Stops a running background refresh; its onPostExecute then does not run, so no rows are
        // bound into a paused fragment.
        mRefresView.cancel(true);
		// Saves a cropped copy of the list (false) for the next onCreate.
		saveState(false);
		mFragmentIsPaused = true;
	}

    /**
     * Lowercases with the default locale and adds an underscore, for example "Popular" becomes
     * "_popular".
     */
    public static String transformFragmentsName(String fragmentName){
        String transformedName = "_" + fragmentName.toLowerCase(Locale.getDefault());
        return transformedName;
    }

    /**
     * For the input "_popular", the result is "PopularFragment_popular_saved_people". Each
     * fragment type therefore gets its own preferences key.
     */
    public static String createDistinctiveString(String distinctivePart){
        String distrinctiveString = TAG + distinctivePart + SAVED_PEOPLE;
        return distrinctiveString;
    }

	private void restoreState(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		String popularKey = createDistinctiveString(transformFragmentsName(getType().getSystemStringName()));
        // "[]" is used when nothing has been saved yet, so the loop below runs zero times and the
        // list starts empty.
        String serializedUsers = prefs.getString(popularKey, "[]");
        // Deserialize UsersWrapper[] and create users
        Gson gson = new GsonBuilder().serializeNulls().create();
        // Only fields with the Expose annotation are read. This matches saveState, which writes
        // with the same settings.
        Gson gsonLoader = new GsonBuilder().serializeNulls()
                .excludeFieldsWithoutExposeAnnotation().create();
        Type type = new TypeToken<List<UserWrapper>>(){}.getType();
        List<UserWrapper> users = gsonLoader.fromJson(serializedUsers, type);

        // A new list is made each time, so the adapter later wraps this instance.
        mPopularPeople = new ArrayList<Guest>();

        for (UserWrapper userWrapper : users) {
            Guest newGuest = new Guest(userWrapper);
            mPopularPeople.add(newGuest);
        }
	}
	
	/**
	 * When fullState is false, at most 12 rows are kept. A list of 30 saves its first 12, and a
	 * list of 5 saves all 5. When it is true, every row is written.
	 */
	private void saveState(boolean fullState){
        String popularKey = createDistinctiveString(transformFragmentsName(getType().getSystemStringName()));
        // Serialize the popular people to a string
        Gson gsonLoader = new GsonBuilder().serializeNulls()
                .excludeFieldsWithoutExposeAnnotation().create();
        int cropIndex = 12;
        int start = 0;
        int end = mPopularPeople.size();
        if(!fullState && mPopularPeople.size() >= cropIndex)
        	end = cropIndex;
        List<UserWrapper> userList = new ArrayList<UserWrapper>();

        for (int i = start; i < end; i++) {
            userList.add(mPopularPeople.get(i).getUser());
        }
        // Only the UserWrapper of each Guest is stored; restoreState rebuilds Guests from those
        // wrappers.
        String serializedItems = gsonLoader.toJson(userList);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        // The old value is removed before the new one is put, in the same editor, which apply()
        // commits asynchronously.
        if (prefs.contains(popularKey)) {
            editor.remove(popularKey);
        }
        editor.putString(popularKey, serializedItems);
        editor.apply();
	}
	 
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and inflated again on every prepare, and registerSearch binds the
        // listeners to the new search item each time.
        menu.clear();
        mActivity.getMenuInflater().inflate(R.menu.menu_popular_people_fragment, menu);
        mSearchMenuItem = menu.findItem(R.id.menu_search);
        registerSearch();

        mActionBar = ((ActionBarActivity)mContext).getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setTitle(R.string.people);

        // Use standard navigation in the action bar.
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

    @Override
    public void updateIfNecessary() {
        try {
            if (!mFragmentIsPaused) {
                // Hides any spinner left on before deciding whether to start a new update.
                mPullToRefreshView.setRefreshing(false);
                boolean needToUpdate = Utils.checkIfUpdateIsNeeded(mContext, TAG, DISTINCTIVE_STRING + mType,
                        LocationUtils.getUserLocation(mContext));
                boolean notZeroItems = mPopularPeopleAdapter.getCount() > 0;
                if ((needToUpdate) && (notZeroItems)) {
                    performAutomaticUpdate();
                }
            }
        } catch (NullPointerException exception) {
            exception.printStackTrace();
            if (mPullToRefreshView != null) {
                mPullToRefreshView.setRefreshing(false);
            }
        }
    }

    private void performAutomaticUpdate() throws NullPointerException {
        // Turns the spinner on only if a pull-down refresh has not already done so.
        if (!mPullToRefreshView.isRefreshing()) {
            mPullToRefreshView.setRefreshing(true);
        }
        // Always fetches the first page of 20, which replaces the whole list in bindPopularPeople.
        ODataRequest request = ODataClient.getPopularUsersNearby(mContext, 0, 20, mShouldSearchForOrganizers);
        request.execute(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                // A success with any status other than 200 binds nothing, and onFinish still turns
                // the spinner off.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    ArrayList<Guest> elements = null;
                    // Null content leaves elements null, which makes bindPopularPeople show the
                    // error toast.
                    if (content != null) {
                        elements = Guest.parseDtoGuests(content, null);
                    }
                    bindPopularPeople(elements);
                }
            }

            @Override
            public void onFinish() {
                mPullToRefreshView.setRefreshing(false);
                super.onFinish();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Toast.makeText(mContext, R.string.error_something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void showTabs() {
        if ((mPopularPeopleListView != null) && (mPopularPeopleListView.getFirstVisiblePosition() < 2)) {
            mPoppyHelper.showPoppyView();
        }
    }

    @Override
    public void onRefresh() {
        // A new task is made each time because an AsyncTask can only be executed once.
        mRefresView = new RefreshListView();
        mRefresView.execute();
    }

    /**
     * Fetches the first page synchronously on a background thread; the result is bound on the main
     * thread in onPostExecute. A null result means the request gave no body.
     */
    private class RefreshListView extends AsyncTask<Void, Void, ArrayList<Guest>> {

        @Override
        protected void onPostExecute(ArrayList<Guest> elements) {
            bindPopularPeople(elements);
        }

        @Override
        protected ArrayList<Guest> doInBackground(Void... params) {
            ODataRequest request = ODataClient.getPopularUsersNearby(mContext, 0,
                    20, mShouldSearchForOrganizers);
            String result = request.executeSynchronous();
            List<Guest> guests = null;
            if (result != null) {
                guests = Guest.parseDtoGuests(result, null);
            }
            // parseDtoGuests returns an ArrayList, so this cast holds. A null passes straight
            // through to bindPopularPeople.
            return (ArrayList<Guest>) guests;
        }
    }

    /**
     * Replaces all rows with a fresh first page. A null list only shows an error toast, and the
     * rows already shown are kept.
     */
    private void bindPopularPeople(ArrayList<Guest> elements){
        if(elements!=null){
            mPopularPeopleAdapter.clear();
            // Marks any page loading in the background as stale, so appendCachedData drops it
            // instead of appending it after the new rows.
            mPopularPeopleAdapter.setInvalidateLoadedData(true);
            // ArrayAdapter.addAll exists only from Honeycomb on; older versions add the rows one
            // by one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mPopularPeopleAdapter.getFiniteAdapter().addAll(elements);
            } else {
                for (Guest element : elements) {
                    mPopularPeopleAdapter.getFiniteAdapter().add(element);
                }
            }
            mPopularPeopleAdapter.notifyDataSetChanged();
            // Sets the next page start to the new row count and restarts appending. For example,
            // 20 fresh rows make the next page request skip 20.
            mPopularPeopleAdapter.setDataShouldLoad(true);
            // Records the location and time stamps under the same TAG and key that
            // updateIfNecessary checks later.
            Utils.changeForceLocationUpdateStamp(mContext, TAG, DISTINCTIVE_STRING + mType,
                    LocationUtils.getUserLocation(mContext));
            Utils.saveLastUpdateStamp(mContext, TAG, DISTINCTIVE_STRING + mType);
        } else {
            Toast.makeText(mContext, R.string.error_something_went_wrong,
                    Toast.LENGTH_SHORT).show();
        }
        mPullToRefreshView.setRefreshing(false);
    }

    /**
     * Wraps the same list object the fragment holds, so rows added here appear in mPopularPeople
     * and are saved by saveState. The first rows can use the large promoted layout and the rest
     * use the simple layout.
     */
    private class PopularPeopleAdapter extends ArrayAdapter<Guest> {

        private static final int PROMOTED_VIEW_ID = 0;
        private static final int SIMPLE_VIEW_ID = 1;
        private static final int VIEWS_COUNT = 2;

        private Context mContext;
        private List<Guest> mPeople;
        /**
         * Layout for simple rows, which hold an icon, a name and a follow button.
         */
        private int mSimpleResource = R.layout.guest_item_clickable;
        private int mPromotedResource = R.layout.popular_user_info_element;
        private boolean mShowFeaturedItems;

        public PopularPeopleAdapter(Context context, List<Guest> objects) {
            super(context, 0, objects);
            this.mPeople = objects;

            this.mContext = context;
            mShowFeaturedItems = true;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView;

            int type = getItemViewType(position);
            if (type == PROMOTED_VIEW_ID) {
                rowView = bindPromotedView(position, convertView, parent);
            } else {
                rowView = bindSimpleView(position, convertView, parent);
            }
            return rowView;
        }

        /**
         * Holder pattern: the child views are looked up once when a row is inflated, then reused
         * from the tag when Android recycles the row.
         */
        private View bindSimpleView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            if(rowView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(mSimpleResource, parent, false);

                SimpleHolder holder = new SimpleHolder();
                holder.userIcon = (ImageView) rowView.findViewById(R.id.guest_icon);
                holder.userNameView = (TextView) rowView.findViewById(R.id.persons_name);
                holder.followButton = (ActionButton) rowView.findViewById(R.id.follow_button);
                rowView.setTag(holder);
            }

            SimpleHolder holder = (SimpleHolder) rowView.getTag();
            final Guest guest = mPeople.get(position);

            ImageUtils.loadRoundedPictureImage(guest.getPictureUrl(), holder.userIcon, R.drawable.ic_user);

            holder.userNameView.setText(guest.getDisplayName());

            UserWrapper loggedUser = UserWrapper.getCurrentUser(mContext);

            // The follow button is hidden on the row of the logged-in user, who cannot follow
            // themself.
            if (guest.getId().equals(loggedUser.getUserId())) {
                holder.followButton.setVisibility(View.GONE);
            } else {
                holder.followButton.setVisibility(View.VISIBLE);
                holder.followButton.setState(guest.getUser().getIsFollowedByYou());
                holder.followButton.setTrackerInfo(mTracker, mTrackerScreenName);
                // After a follow or unfollow succeeds, the cached flag is flipped, so a recycled
                // row shows the new state when bound again.
                holder.followButton.setOnSuccessAfteClickListener(new Runnable() {
                    @Override
                    public void run() {
                        guest.getUser().setIsFollowedByYou(
                                !guest.getUser().getIsFollowedByYou());
                    }
                }, guest.getUser().getUserId());
            }
            return rowView;
        }

        /**
         * Binds the large row: profile and cover pictures, counts with plural labels, favorite
         * categories and an optional line of occupation text.
         */
        private View bindPromotedView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            if(rowView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(mPromotedResource, parent, false);

                PopularHolder holder = new PopularHolder();
                holder.followButton = (ActionButton) rowView.findViewById(R.id.follow_button);
                holder.followButtonContainer = rowView.findViewById(R.id.follow_button_container);
                holder.coverPictureView = (ImageView) rowView.findViewById(R.id.cover_picture);
                holder.profilePictureView = (ImageView) rowView.findViewById(R.id.profile_picture_view);
                holder.userNameView = (TextView) rowView.findViewById(R.id.user_name);
                holder.userProfessionView = (TextView) rowView.findViewById(R.id.user_profession);
                holder.interestsContainer = (InterestsContainer) rowView.findViewById(R.id.interests_container);

                holder.eventsCountView = (TextView) rowView.findViewById(R.id.event_count);
                holder.eventsCountLabelView = (TextView) rowView.findViewById(R.id.event_count_label);
                holder.followingCountView = (TextView) rowView.findViewById(R.id.following_count);
                holder.followingCountLabelView = (TextView) rowView.findViewById(R.id.following_count_label);
                holder.followersCountView = (TextView) rowView.findViewById(R.id.followers_count);
                holder.followersCountLabelView = (TextView) rowView.findViewById(R.id.followers_count_label);

                rowView.setTag(holder);
            }

            PopularHolder holder = (PopularHolder) rowView.getTag();
            final UserWrapper user = getItem(position).getUser();
            Context context = rowView.getContext();

            ImageUtils.loadRoundedPictureImage(user.getPictureUrl(), holder.profilePictureView, R.drawable.ic_user);

            // With no cover URL, a flat light-gray color is shown instead of a blurred image.
            if (user.getCoverPictureUrl() != null) {
                ImageUtils.loadBlurredImage(mContext, user.getCoverPictureUrl(), "_popular_blurred", holder.coverPictureView);
            } else {
                holder.coverPictureView.setImageResource(R.color.bt_very_light_gray);
            }

            // The plural label follows the count; for example, 1 and 5 joined events can pick
            // different word forms.
            String eventsCountLabel = context.getResources().getQuantityString(R.plurals.profile_events, user.getJoinedEventsCount());
            holder.eventsCountLabelView.setText(eventsCountLabel);
            holder.eventsCountView.setText(String.valueOf(user.getJoinedEventsCount()));

            String followersCountLabel = context.getResources().getQuantityString(R.plurals.profile_followers, user.getFollowersCount());
            holder.followersCountLabelView.setText(followersCountLabel);
            holder.followersCountView.setText(String.valueOf(user.getFollowersCount()));

            String followingCountLabel = context.getResources().getQuantityString(R.plurals.profile_following, user.getFollowingCount());
            holder.followingCountLabelView.setText(followingCountLabel);
            holder.followingCountView.setText(String.valueOf(user.getFollowingCount()));

            holder.userNameView.setText(user.getDisplayName());

            Id loggedUserId = UserWrapper.getCurrentUser(mContext).getUserId();

            // The follow container is hidden entirely for the logged-in user's own row. For any
            // other user, both the container and the button are made visible again, because a
            // recycled row may have hidden them.
            if (!user.getUserId().equals(loggedUserId)) {
                holder.followButtonContainer.setVisibility(View.VISIBLE);
                holder.followButton.setVisibility(View.VISIBLE);
                holder.followButton.setState(user.getIsFollowedByYou());
                holder.followButton.setTrackerInfo(mTracker, mTrackerScreenName);
                holder.followButton.setOnSuccessAfteClickListener(new Runnable() {
                    @Override
                    public void run() {
                        user.setIsFollowedByYou(!user.getIsFollowedByYou());
                    }
                }, user.getUserId());
            } else {
                holder.followButtonContainer.setVisibility(View.GONE);
            }

            holder.interestsContainer.setFavoriteCategories(user.getFavoriteCategoriesParsed());

            // Hidden by default. It is shown with fixed text for one specific provider id, or with
            // the user's occupation when one is set.
            holder.userProfessionView.setVisibility(View.GONE);
            if (user.getUserId().getIdFromProvider().equals("100000000000000")) {
                holder.userProfessionView.setText("CEO & Co-Founder of Acme");
                holder.userProfessionView.setVisibility(View.VISIBLE);
            } else if (user.getOccupation() != null) {
                holder.userProfessionView.setText(user.getOccupation());
                holder.userProfessionView.setVisibility(View.VISIBLE);
            }

            return rowView;
        }

        @Override
        public int getViewTypeCount() {
            return VIEWS_COUNT;
        }

        @Override
        public int getCount() {
            // A null list counts as empty instead of throwing.
            return mPeople == null ? 0 : mPeople.size();
        }

        /**
         * Promoted rows are those below the app-wide promoted count, and only while featured items
         * are on. For example, with a count of 3, positions 0, 1 and 2 are promoted and position 3
         * is simple.
         */
        @Override
        public int getItemViewType(int position) {
            int type = SIMPLE_VIEW_ID;
            if (mShowFeaturedItems && position < CrazeApplication.sPromotedUsersCount.value()) {
                type = PROMOTED_VIEW_ID;
            }
            return type;
        }

        public void setShouldShowFeaturedItems(boolean shouldShow) {
            this.mShowFeaturedItems = shouldShow;
        }

        private class PopularHolder {
            ImageView coverPictureView;
            ImageView profilePictureView;
            TextView userNameView;
            TextView userProfessionView;

            TextView eventsCountView;
            TextView eventsCountLabelView;
            TextView followingCountView;
            TextView followingCountLabelView;
            TextView followersCountView;
            TextView followersCountLabelView;
            ActionButton followButton;

            InterestsContainer interestsContainer;
            View followButtonContainer;
        }

        private class SimpleHolder {
            ImageView userIcon;
            TextView userNameView;
            ActionButton followButton;

        }
    }

    /**
     * Wraps a PopularPeopleAdapter and fetches the next page of PAGE_SIZE rows on a background
     * thread in cacheInBackground, then appends it on the main thread in appendCachedData.
     * mPageStart is the skip value for the next request. mDataShouldLoad gates any fetch, and
     * mInvalidateLoadedData lets a refresh or new search drop a page that was already in flight.
     */
    private class EndlessPopularPeopleAdapter extends EndlessAdapter {

        /**
         * Holds the last fetched page between cacheInBackground and appendCachedData, and is
         * cleared after appending.
         */
        private ArrayList<Guest> mPeople = null;
        public static final int PAGE_SIZE = 20;
        private int mPageStart = 0;
        private View mPendingView;
        private RotateAnimation mRotate = null;
        private boolean mDataShouldLoad;
        private boolean mInvalidateLoadedData;

        private EndlessRequestBuilder mEndlessRequestBuilder;

        public EndlessPopularPeopleAdapter(Context context, ListAdapter wrapped) {
            super(context, wrapped, -1);
            this.mPeople = new ArrayList<Guest>();
            // Starts paging after any rows the wrapped adapter already has, such as rows restored
            // from preferences.
            mPageStart = wrapped.getCount();
            // No page is fetched until setDataShouldLoad(true) is called, either by a bind, by a
            // search result or by the scroll check.
            mDataShouldLoad = false;
            initializeAnimation();
        }

        void startProgressAnimation() {
            if (mPendingView!=null) {
                mPendingView.startAnimation(mRotate);
            }
        }

        /**
         * A full turn around the view's center every 600 ms, repeating without end for the loading
         * row.
         */
        private void initializeAnimation() {
            mRotate=new RotateAnimation(0f, 360f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            mRotate.setDuration(600);
            mRotate.setRepeatMode(Animation.RESTART);
            mRotate.setRepeatCount(Animation.INFINITE);
        }

        public void setEndlessRequestBuilder(EndlessRequestBuilder endlessRequestBuilder) {
            mEndlessRequestBuilder = endlessRequestBuilder;
        }

        public void setShouldShowFeaturedItems(boolean shouldShowFeaturedItems) {
            getFiniteAdapter().setShouldShowFeaturedItems(shouldShowFeaturedItems);
        }

        @SuppressLint("InflateParams")
        @Override
        protected View getPendingView(ViewGroup parent) {
            View row = LayoutInflater.from(mContext).inflate(R.layout.pending_row, null);
            mPendingView=row.findViewById(android.R.id.text1);
            mPendingView.setVisibility(View.GONE);
            mPendingView = row.findViewById(R.id.throbber);
            mPendingView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = mPendingView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            mPendingView.setLayoutParams(params);
            startProgressAnimation();
            return row;
        }

        @Override
        protected boolean cacheInBackground() throws Exception {
            boolean add = false;
            if (getShouldDataLoad()) {
                add = false;
                // The query is captured before the request. If the user types a different query
                // while the request runs, the page is marked stale and dropped.
                String previousQuery = mLastSentQuery;
                ODataRequest r = mEndlessRequestBuilder.createRequest(mPageStart, PAGE_SIZE);
                mPeople = Guest.parseDtoGuests(r.executeSynchronous(), null);
                if ((previousQuery != null) && (!mLastSentQuery.equals(previousQuery))) {
                    setInvalidateLoadedData(true);
                }
                if (mPeople.size()>0) {
                    add = true;
                    mPageStart+=mPeople.size();
                }
            }
            return add;
        }

        @Override
        protected void appendCachedData() {
            if (!dataIsInvalidated()) {
                @SuppressWarnings("unchecked")
                PopularPeopleAdapter cachedAdapter = (PopularPeopleAdapter)getWrappedAdapter();
                if (cachedAdapter!=null) {
                    for(int i = 0; i < mPeople.size(); i++) {
                        cachedAdapter.add((mPeople.get(i)));
                    }
                    if (mTracker != null) {
                        // The label is zero-padded to four digits, for example 40 loaded items
                        // gives "Loaded items count: 0040".
                        String trackerLabel = String.format(Locale.getDefault(), "Loaded items count: %04d", mPageStart);
                        LeanplumUtils.trackEvent("Scroll", mPeople.size(), mTrackerScreenName, mPeople.size());
                        AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Scroll", trackerLabel, -1);
                    }
                }
                mPeople.clear();
            } else {
                // The discarded page is requested again, starting from the rows actually shown.
                mPageStart = getWrappedAdapter().getCount();
            }
        }

        @Override
        public boolean checkForNeededAppend(int position, int adapterItemsCount) {
            // PAGE_SIZE / 2 is 10, so appending is needed from count - 8 onward. For example, with
            // 20 items, positions 12 and above meet the condition.
            boolean conditionMet = (position >= adapterItemsCount + 2 - PAGE_SIZE / 2);
            // Scrolling near the end turns loading back on if it was off, which also resets the
            // page start and restarts appending.
            if ((conditionMet) && (!getShouldDataLoad())) {
                setDataShouldLoad(true);
            }
            return conditionMet;
        }

        public boolean getShouldDataLoad() {
            return mDataShouldLoad;
        }

        public PopularPeopleAdapter getFiniteAdapter() {
            @SuppressWarnings("unchecked")
            PopularPeopleAdapter cachedAdapter = (PopularPeopleAdapter)getWrappedAdapter();
            return cachedAdapter;
        }

        /**
         * Clears the wrapped adapter's backing list, which for the popular list is mPopularPeople
         * itself.
         */
        public void clear() {
            PopularPeopleAdapter cachedAdapter = getFiniteAdapter();
            cachedAdapter.clear();
            cachedAdapter.notifyDataSetChanged();
        }

        /**
         * Every call, true or false, resets mPageStart to the rows currently shown, so the next
         * page continues from there.
         */
        public void setDataShouldLoad(boolean shouldLoad) {
            mDataShouldLoad = shouldLoad;
            mPageStart = getWrappedAdapter().getCount();
            if (shouldLoad) {
                restartAppending();
            }
            getFiniteAdapter().notifyDataSetChanged();
        }

        public void setInvalidateLoadedData(boolean invalidateLoadedData) {
            mInvalidateLoadedData = invalidateLoadedData;
        }

        /**
         * A one-shot flag: it returns the current value and resets it to false.
         */
        private boolean dataIsInvalidated() {
            boolean invalidated = mInvalidateLoadedData;
            mInvalidateLoadedData = false;
            return invalidated;
        }
    }

    /**
     * Runs when the search action expands. It hides the popular list and its tabs, locks the pager
     * so swiping cannot leave the search, and resets the last query.
     */
    private void hidePopularPeopleListView() {
        this.mPullToRefreshView.setVisibility(View.GONE);
        mViewPager.setDisablePaging(true);
        this.mPoppyHelper.hidePoppyView();
        mLastSentQuery = "";
    }

    /**
     * Runs when the search action collapses. It shows the popular list and tabs again, hides the
     * search results and unlocks the pager.
     */
    private void showPopularPeopleListView() {
        this.mPullToRefreshView.setVisibility(View.VISIBLE);
        this.mSearchListView.setVisibility(View.GONE);
        mViewPager.setDisablePaging(false);
        this.mPoppyHelper.showPoppyView();
        mLastSentQuery = "";
    }

    /**
     * Must be called before the search action is expanded or collapsed, since both handlers call
     * into the pager.
     */
    public void setViewPager(NonSwipeableViewPager viewPager) {
        mViewPager = viewPager;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Both drawers are closed before search takes the screen.
        mActivity.closeLeftDrawer();
        mActivity.closeRightDrawer();
        hidePopularPeopleListView();
        // Returning true lets the action view expand.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        showPopularPeopleListView();
        return true;
    }

    /**
     * Needs mSearchMenuItem to be set first, which onPrepareOptionsMenu does just before calling
     * this.
     */
    private void registerSearch() {
        SearchManager searchManager = (SearchManager) mContext.getSystemService(Context.SEARCH_SERVICE);
        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(mActivity.getComponentName()));
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(final String query) {
                // Every keystroke updates the latest query, before the delay starts, so an earlier
                // delayed run sees that its text is no longer the latest.
                mLastSentQuery = query;
                // One character or none hides the results and the loader without sending a
                // request.
                if (query.length() > 1) {
                    mSearchPeopleAdapter.clear();
                    mLoaderView.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Debounce: for example, typing "ab" then "abc" within 400 ms sends
                            // only "abc", because the earlier run finds that the text has changed.
                            if (query.equals(mLastSentQuery)) {
                                handleTextChangeQuery(query);
                            }
                        }
                    }, 400);
                } else {
                    mSearchListView.setVisibility(View.GONE);
                    mLoaderView.setVisibility(View.GONE);
                }

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                mLastSentQuery = query;
                // A submitted query is sent at once, with no delay.
                handleTextChangeQuery(query);
                return true;
            }
        };
        mSearchView.setOnQueryTextListener(queryTextListener);
        mSearchView.setQueryHint(mContext.getResources().getString(R.string.search_people_hint));
        // Registers this fragment so that expanding or collapsing search shows or hides the lists.
        InitUtils.initSearchView(mSearchView);
        MenuItemCompat.setOnActionExpandListener(mSearchMenuItem, this);
    }

    /**
     * Fetches the first 20 users matching the query, then points the search adapter's builder at
     * the same query so later pages continue that search.
     */
    private void handleTextChangeQuery(final String query) {
        LeanplumUtils.trackEvent("Search", 1.0, "Search for users", 1);
        AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Search", "Search for users", -1);

        ODataClient.getUsers(mContext, query, 0, 20).execute(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                // A response for a query the user has since changed is ignored.
                if (mLastSentQuery.equals(query)) {
                    mFilteredPeople = Guest.parseDtoGuests(content, null);
                    mSearchPeopleAdapter.clear();
                    // Drops any page still loading for the previous query before the new rows are
                    // added.
                    mSearchPeopleAdapter.setInvalidateLoadedData(true);
                    mSearchPeopleAdapter.getFiniteAdapter().addAll(mFilteredPeople);
                    mSearchPeopleAdapter.notifyDataSetChanged();
                    mSearchPeopleAdapter.setEndlessRequestBuilder(new EndlessRequestBuilder() {

                        @Override
                        public ODataRequest createRequest(int skip, int limit) {
                            return ODataClient.getUsers(mContext, query, skip, limit);
                        }
                    });
                    mSearchListView.setVisibility(View.VISIBLE);
                    // Turns paging on, with the next page starting after the rows just added.
                    PopularFragment.this.mSearchPeopleAdapter.setDataShouldLoad(true);
                    mLoaderView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // On failure, the loader is hidden and the earlier results stay as they are.
                Toast.makeText(mContext, R.string.error_something_went_wrong, Toast.LENGTH_SHORT).show();
                mLoaderView.setVisibility(View.GONE);
            }
        });
    }

}
