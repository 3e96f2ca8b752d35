/*
 * Hosts a fragment container whose screen changes through showFragment by integer screen id, plus
 * a left navigation drawer built from typed row items and a right notifications drawer with
 * pull-to-refresh. The right drawer is built only after login. onCreate checks the stored user and
 * the Facebook access token and opens either the splash screen or a main screen.
 * performLoginIfNecessary then runs a LoginManager: its success runnable loads post-login state
 * (notifications drawer, profile row, prompts, push registration), and its failure runnable
 * returns to splash. Location fixes set a search location, which is passed to the home fragment
 * and used to fetch featured cities. Home-screen prompts are chosen from counters and timestamps
 * in default SharedPreferences, and the intent extras fragmentToOpen and tabToOpen request a
 * screen that is used once and then cleared.
 */
package com.pelvador.craze;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bolts.AppLinks;

import com.pelvador.craze.createevent.CreateEventFragmentActivity;
import com.pelvador.craze.entities.AllCategories;
import com.pelvador.craze.entities.CategoryWrapper;
import com.pelvador.craze.entities.CrazeUserLoadedCallback;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.InviteCodeWrapper;
import com.pelvador.craze.entities.PlanWrapper;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.event.EventFragmentActivity;
import com.pelvador.craze.happanings.HappeningsEventsFragmentAdapter;
import com.pelvador.craze.happanings.HappeningsFragment;
import com.pelvador.craze.heatmap.HeatMap;
import com.pelvador.craze.home.HomeActivitiesFragment;
import com.pelvador.craze.home.HomeFragment;
import com.pelvador.craze.home.StartFragmentHandler;
import com.pelvador.craze.httpclients.LoginManager;
import com.pelvador.craze.httpclients.PartialLogin;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.httpclients.odata.ODataRequest;
import com.pelvador.craze.intents.PlanDetailsFragmentActivity;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.notifications.EndlessNotificationAdapter;
import com.pelvador.craze.notifications.NotificationElement;
import com.pelvador.craze.notifications.NotificationEventElement;
import com.pelvador.craze.notifications.NotificationFollowElement;
import com.pelvador.craze.notifications.NotificationPlanElement;
import com.pelvador.craze.notifications.NotificationsAdapter;
import com.pelvador.craze.people.BasePeopleFragment;
import com.pelvador.craze.people.PeopleFragment;
import com.pelvador.craze.profile.ActivityItem;
import com.pelvador.craze.profile.ProfileFragmentActivity;
import com.pelvador.craze.profile.StartActivityHandler;
import com.pelvador.craze.receivers.BootReceiver;
import com.pelvador.craze.receivers.GcmBroadcastReceiver;
import com.pelvador.craze.rewards.RewardsFragment;
import com.pelvador.craze.settings.SettingsFragmentActivity;
import com.pelvador.craze.splash.SplashFragment;
import com.pelvador.craze.tickets.TicketsFragment;
import com.pelvador.craze.tutorial.FollowUsersFragment;
import com.pelvador.craze.tutorial.PickInterestsFragment;
import com.pelvador.craze.tutorial.PickLocationFragment;
import com.pelvador.craze.tutorial.PopularFragment;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.CustomLeanplumActivity;
import com.pelvador.craze.utilities.GcmUtils;
import com.pelvador.craze.utilities.ImageUtils;
import com.pelvador.craze.utilities.InitUtils;
import com.pelvador.craze.utilities.Keys;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.pelvador.craze.utilities.LocationUtils;
import com.pelvador.craze.utilities.StoreUtils;
import com.pelvador.craze.utilities.Utils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.leanplum.Var;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Receives GPS and network fixes through LocationListener, and pull-to-refresh events from the
 * notifications drawer through OnRefreshListener.
 */
public class MainFragmentActivity extends CustomLeanplumActivity implements LocationListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Marks mFragmentToOpen as having no screen requested by an intent. It has the same value as
	 * FRAGMENT_NONE and TAB_NONE.
	 */
	private static final int NO_FRAGMENT_TO_OPEN = -1;
	public static final int TAB_NONE = -1;

	private static final String GOOGLE_PLAY_MARKET_URL = "market://details?id=com.pelvador.craze";

	/**
	 * SharedPreferences key counting how many runs reached the post-login prompts.
	 * updateHomeScreenOpeningsCount increments it, and the invite and rate checks compare it with
	 * the thresholds below.
	 */
	private static final String MAIN_SCREEN_OPENINGS_COUNT = "home_screen_openings_count";
	/**
	 * The invite dialog first appears when the stored count is exactly 5. After that it can recur
	 * only while the count is above 5.
	 */
	private static final int MAIN_SCREEN_MIN_OPENINGS_FOR_INVITE_FRIENDS = 5;
	private static final int MAIN_SCREEN_MIN_OPENINGS_FOR_RATING = 12;
	/**
	 * Stored in place of a timestamp to turn a prompt off for good. The recurrence checks test for
	 * it before looking at elapsed hours.
	 */
	private static final int DIALOG_SHOULD_BE_SHOWN_NEVER = -1;
	private static final String LAST_INVITE_FRIENDS_TIMESTAMP_KEY = "last_invite_friends_timestamp_key";
	private static final String LAST_RATE_DIALOG_TIMESTAMP_KEY = "last_rate_dialog_timestamp_key";
	/**
	 * 168 hours: the shortest gap between a dismissal and the next showing of the same prompt.
	 */
	private static final int MIN_TIME_UNTIL_RECURING_SHOWS = 24 * 7; // hours in a week

	/**
	 * Remote variable that defaults to SPLASH. Any other value makes HAPPENINGS the first screen
	 * after login. In the left drawer, value 1 moves the plans row below the events row, and any
	 * other non-default value removes it.
	 */
	static Var<Integer> sInitialScreenToOpen = Var.define("InitialScreenToOpen", MainFragmentActivity.SPLASH);

	private static final String TAG = "MainFragmentActivity";

	private static final boolean DEBUG = false;

	/**
	 * Screen ids used by showFragment, by the fragmentToOpen extra and by both lookup arrays. They
	 * must stay between 0 and FRAGMENT_COUNT - 1.
	 */
	public static final int SPLASH = 0;
	public static final int PLANS = 1;
	public static final int HAPPENINGS = 2;
	public static final int PEOPLE = 3;
	public static final int TICKETS = 4;
	public static final int REWARDS = 5;
	public static final int TUTORIAL_PICK_INTERESTS = 6;
	public static final int TUTORIAL_PICK_LOCATION = 7;
	public static final int TUTORIAL_FACEBOOK_FRIENDS = 8;
	public static final int TUTORIAL_POPULAR = 9;


	/**
	 * Size of both arrays indexed by screen id. A screen id of 10 or more needs this raised.
	 */
	private static final int FRAGMENT_COUNT = 10;

	public static final int FRAGMENT_NONE = -1;

	/**
	 * Static, so it is shared across activity instances. It holds the simple class name of the
	 * fragment created for each screen id, filled the first time that id is shown.
	 * getFragmentIdFromName reads it on back presses.
	 */
	private static final String[] mFragmentNames = new String[FRAGMENT_COUNT];

	private CallbackManager mCallbackManager;

	private Context mContext;

	// the fragment initialization parameters
	private FrameLayout mFragmentContainer = null;
	private boolean mIsResumed = false;

	// the fragment id for the fragment that should be opened next
	private int mFragmentToOpen = NO_FRAGMENT_TO_OPEN;

	/**
	 * Tab requested through the tabToOpen extra. The PEOPLE case hands it to PeopleFragment and
	 * resets it to TAB_NONE, so it is used once.
	 */
	private int mTabToOpen = TAB_NONE;

	// list for navigation drawer
	private ListView mDrawerLeftList;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerLeftToggle;
	private ListView mDrawerRightList;
	private NavigationAdapter mNavigationAdapter;
	private EndlessNotificationAdapter mNotificationsAdapter;
	private SwipeRefreshLayout mPullToRefreshView;
	private ArrayList<DrawerNavigationItem> mNavigationItems;
	private View mRightDrawer;
	private ActionBar mActionBar;
	private MenuItem mNotificationsButton;
	private String mTrackerNotificationDrawerName;
	private Tracker mTracker;
	private String mTrackerScreenName;

	/**
	 * Maps a screen id to the left-drawer row that opens it. NavigationAdapter.getView fills it as
	 * rows are drawn, so ids without a drawn row read 0.
	 */
	private int[] mFramentIdToNavigationPosition = new int[FRAGMENT_COUNT];

	/**
	 * Deferred screen switch. The caller sets the id and the back-stack flag before calling run();
	 * logOnCraze uses it to start the onboarding tutorial.
	 */
	private StartFragmentHandler mStartFragmentHandler = new StartFragmentHandler() {

		@Override
		public void run() {
			showFragment(getFragmentId(), MainFragmentActivity.TAB_NONE, getAddToBackStack());
		}
	};

	// The location manager for the device
	private LocationManager mLocationManager;

	/**
	 * A left-drawer row position, not a screen id. This row is checked again after a row that does
	 * not switch screens (map, settings, profile) is tapped. It starts at 1.
	 */
	private int mLastClickedFragmentNavigationItem = MainFragmentActivity.PLANS;
	/**
	 * Set in onStop and cleared in onStart. While it is true, showFragment returns before building
	 * any fragment or transaction.
	 */
	private boolean mActivityIsStopped = false;
	/**
	 * True once the login success runnable has run. Showing the splash screen resets it, and
	 * isLoggedIn reports it.
	 */
	private boolean mSuccessfulLogin;

	/**
	 * The first known location. Once set, later fixes update the stored user location but not this
	 * value.
	 */
	private LatLng mSearchLocation;

	/**
	 * Called with a Facebook login result. && binds tighter than ||, so the back stack is cleared
	 * when nothing is shown yet, or when the shown fragment is not a HomeActivitiesFragment and no
	 * screen was requested. Then either the default screen opens without back stack, or the
	 * requested screen opens on the back stack. The request is then consumed, including its intent
	 * extra, so onResumeFragments will not open it again.
	 */
	public void onLoginSuccess(LoginResult loginResult) {
		Fragment previousFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (previousFragment == null || !(previousFragment instanceof HomeActivitiesFragment) && this.mFragmentToOpen == NO_FRAGMENT_TO_OPEN) {
			clearFramgnets();
		}
		if (this.mFragmentToOpen == NO_FRAGMENT_TO_OPEN) {
			// Any remote value other than SPLASH, for example 1, makes the events screen the
			// default; otherwise the plans screen opens.
			if (MainFragmentActivity.getInitialScreenIndex() != null && MainFragmentActivity.getInitialScreenIndex() != SPLASH) {
				showFragment(HAPPENINGS, MainFragmentActivity.TAB_NONE, false);
			} else {
				showFragment(PLANS, MainFragmentActivity.TAB_NONE, false);
			}
		} else {
			showFragment(this.mFragmentToOpen, MainFragmentActivity.TAB_NONE, true);
			this.mFragmentToOpen = NO_FRAGMENT_TO_OPEN;
			getIntent().removeExtra("fragmentToOpen");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LeanplumUtils.initializeTracking(this);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Sets the support action bar delegate's flag through reflection. This runs only on
			// API 11 and above, and before the window feature request and setContentView.
			requestFeature();
		}
		// Requests the action bar window feature; the next line hides the bar right away.
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
		((ActionBarActivity) this).getSupportActionBar().hide();
		setContentView(R.layout.main_activity);

		// Gets tracker and makes sure the Advertising ID Collection is enabled
		mTracker = ((CrazeApplication) getApplication()).getTracker();
		mTracker.enableAdvertisingIdCollection(true);

		// Defines tracker names
		mTrackerNotificationDrawerName = getResources().getString(R.string.analytics_notification_drawer_name);
		mTrackerScreenName = this.getString(R.string.analytics_main_screen_name);

		// First init common settings for multiple
		InitUtils.initializeImageLoader(this);

		// mContext must be set before the drawer, boot receiver and Facebook setup below, since
		// all of them read it.
		mContext = this;
		UserWrapper.setContext(mContext);
		// Must come after setContentView, because it looks up the drawer views and the fragment
		// container.
		initializeNavigationLeftDrawer();
		enableBootReceiver();

		// The SDK is initialized before the CallbackManager is created and before AccessToken is
		// read further down.
		FacebookSdk.sdkInitialize(mContext);
		mCallbackManager = CallbackManager.Factory.create();
		// The App Link target is only logged; it does not affect which screen opens.
		Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
		if (targetUrl != null) {
			Log.i("Activity", "App Link Target URL: " + targetUrl.toString());
		}

		// Registers for location fixes and may set the search location from a last known fix.
		initializeLocationService();

		// Runs before the stored user and categories are read below.
		InitUtils.wipeDataIfNecessary(mContext);

		UserWrapper loggedUser = UserWrapper.getCurrentUser(getApplicationContext());
		// Stored categories are loaded first so they are usable at once. The network response then
		// goes through AllCategories.maintainCategories.
		AllCategories.loadCategoriesFromStorage(mContext);
		ODataClient.getCategories(mContext).execute(new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				AllCategories.maintainCategories(mContext, content);
			}
		});

		// there is a valid session, open the Craze session screen.
		if (loggedUser.isLoggedOnCraze() && AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired()) {
			// Reached only when the stored user is logged on and the Facebook token exists and has
			// not expired. Only then does the login flow run and the left drawer unlock.
			performLoginIfNecessary();
			UserWrapper.importUsersEventsIfLogged(mContext);
			if (MainFragmentActivity.getInitialScreenIndex() != null && MainFragmentActivity.getInitialScreenIndex() != SPLASH) {
				showFragment(HAPPENINGS, MainFragmentActivity.TAB_NONE, false);
			} else {
				showFragment(PLANS, MainFragmentActivity.TAB_NONE, false);
			}
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		} else {
			// there is no access token. Show the login screen.
			clearFramgnets();
			// Without a valid session the back stack is emptied and the splash screen shown.
			// showFragment(SPLASH) also logs out and locks the drawers.
			showFragment(SPLASH, MainFragmentActivity.TAB_NONE, false);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// getIntent() is not replaced here, so only this method reads the new extras. A requested
		// screen opens on the back stack, and then both requests are reset.
		handleIntentData(intent);

		if (this.mFragmentToOpen != NO_FRAGMENT_TO_OPEN) {
			showFragment(this.mFragmentToOpen, this.mTabToOpen, true);
			// The tab is reset after one use.
			this.mTabToOpen = TAB_NONE;
			this.mFragmentToOpen = NO_FRAGMENT_TO_OPEN;
		}
	}

	@Override
	protected void onStart() {
		this.mActivityIsStopped = false;
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Set before super.onStop, so showFragment refuses to switch screens from the start of
		// stopping.
		this.mActivityIsStopped = true;
		super.onStop();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Aligns the drawer toggle icon with the drawer state restored during onCreate.
		this.mDrawerLeftToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.mDrawerLeftToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Initializes the fields of the object using the intents data.
	 * 
	 * @param intent
	 *            The intent for this object
	 */
	private void handleIntentData(Intent intent) {
		// Each field changes only when its extra is present, so an earlier pending request
		// survives an intent that lacks it.
		if (intent.hasExtra("fragmentToOpen")) {
			this.mFragmentToOpen = intent.getIntExtra("fragmentToOpen", NO_FRAGMENT_TO_OPEN);
		}
		if (intent.hasExtra("tabToOpen")) {
			this.mTabToOpen = intent.getIntExtra("tabToOpen", TAB_NONE);
		}
	}

	public void closeLeftDrawer() {
		this.mDrawerLayout.closeDrawer(this.mDrawerLeftList);
	}

	/**
	 * Enables the boot receiver
	 */
	private void enableBootReceiver() {
		// Enables BootReceiver at runtime. DONT_KILL_APP keeps the running process alive while the
		// component state changes.
		ComponentName receiver = new ComponentName(this.mContext, BootReceiver.class);
		PackageManager pm = this.mContext.getPackageManager();
		pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}

	/**
	 * Builds the notifications drawer the first time either view reference is missing. Every call,
	 * including later ones, replaces the row click listener.
	 */
	public void initializeNavigationRightDrawerIfNecessary(AdapterView.OnItemClickListener clickListener) {
		if (this.mRightDrawer == null || this.mDrawerRightList == null) {
			// Both fields refer to the same SwipeRefreshLayout. That view is also the drawer
			// passed to the lock-mode and open or close calls.
			this.mPullToRefreshView = (SwipeRefreshLayout) findViewById(R.id.ptr_right_drawer_layout);
			this.mRightDrawer = findViewById(R.id.ptr_right_drawer_layout);
			this.mDrawerRightList = (ListView) findViewById(R.id.right_drawer);
			ArrayList<NotificationElement> mItems = new ArrayList<NotificationElement>();
			// Starts with an empty list. Rows arrive through bindNotifications when the drawer
			// opens or is pulled to refresh.
			NotificationsAdapter adapter = new NotificationsAdapter(mContext, mItems);
			this.mNotificationsAdapter = new EndlessNotificationAdapter(mContext, mTracker, mTrackerNotificationDrawerName, adapter, new StartActivityHandler() {

				@Override
				public void run() {
					// Relaunches this activity with its current intent whenever the endless
					// adapter runs this handler.
					MainFragmentActivity.this.startActivity(getIntent());
				}
			});
			this.mDrawerRightList.setAdapter(this.mNotificationsAdapter);

			// solve conflict between the list scrolling and the drawer swipe gesture
			View.OnTouchListener gestureListener = new View.OnTouchListener() {
				// Last X and Y at which a horizontal swipe or a vertical move was recorded.
				// Distances are measured from these points, not from the previous touch event.
				private float mLastY = 0.0f;
				private float mLastX = 0.0f;

				// Horizontal travel in pixels beyond which the gesture counts as a drawer swipe.
				private static final float RIGHT_SWIPE_TRESHOLD = 40.0f;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean res;
					float dX = Math.abs(mLastX - event.getX());
					float dY = Math.abs(mLastY - event.getY());
					// A finger lift, or horizontal travel above 40 px (X moving from 100 to 150,
					// say), unlocks the right drawer so it can be swiped closed. The new X becomes
					// the reference point.
					if (event.getAction() == MotionEvent.ACTION_UP || dX > RIGHT_SWIPE_TRESHOLD) {
						MainFragmentActivity.this.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, MainFragmentActivity.this.mRightDrawer);
						mLastX = event.getX();
						res = MainFragmentActivity.this.onTouchEvent(event);
					} else {
						// Any vertical movement below the swipe threshold pins the drawer open, so
						// scrolling the list cannot close it. The Y reference moves along.
						if (dY > 0.0f) {
							if (MainFragmentActivity.this.mDrawerLayout.getDrawerLockMode(MainFragmentActivity.this.mRightDrawer) == DrawerLayout.LOCK_MODE_UNLOCKED) {
								MainFragmentActivity.this.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, MainFragmentActivity.this.mRightDrawer);
							}
							mLastY = event.getY();
						}
						v.performClick();
						res = MainFragmentActivity.this.onTouchEvent(event);
					}
					// Returns what the activity's onTouchEvent returned. When that is false, the
					// ListView still handles the event itself.
					return res;
				}
			};
			this.mDrawerRightList.setOnTouchListener(gestureListener);
			this.mPullToRefreshView.setOnRefreshListener(this);
			// Four colors cycle in the refresh spinner.
			this.mPullToRefreshView.setColorSchemeResources(R.color.accent_color_darker, R.color.accent_color_darker, R.color.accent_color, R.color.accent_color_darker);
		}

		if (this.mDrawerRightList != null) {
			this.mDrawerRightList.setOnItemClickListener(clickListener);
		}
	}

	/**
	 * Builds the left drawer rows in a fixed order. Positions matter because
	 * mFramentIdToNavigationPosition and mLastClickedFragmentNavigationItem refer to them.
	 * addProfileNavigationItem later inserts a row at position 0, which shifts all of them down by
	 * one.
	 */
	private void initializeNavigationLeftDrawer() {
		this.mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		this.mDrawerLeftList = (ListView) findViewById(R.id.left_drawer);

		// set up the left drawer's list view with items and click listener
		this.mNavigationItems = new ArrayList<DrawerNavigationItem>();

		// With the default SPLASH value the plans row comes first. With value 1 it follows the
		// events row, and any other value leaves it out.
		if (sInitialScreenToOpen.value() == MainFragmentActivity.SPLASH) {
			this.mNavigationItems.add(new SimpleNavigationItem(R.drawable.ic_home, LeanplumUtils.getLocalizedValue(CrazeApplication.sTabPlansTitle),
					new FragmentNavigationListener(PLANS)));
		}

		this.mNavigationItems.add(new SimpleNavigationItem(R.drawable.ic_events, LeanplumUtils.getLocalizedValue(CrazeApplication.sTabAllEventsTitle),
				new FragmentNavigationListener(HAPPENINGS)));

		if (sInitialScreenToOpen.value() == 1) {
			this.mNavigationItems.add(new SimpleNavigationItem(R.drawable.ic_home, LeanplumUtils.getLocalizedValue(CrazeApplication.sTabPlansTitle),
					new FragmentNavigationListener(PLANS)));
		}

		// The map row starts an activity instead of switching fragments, so it never stays
		// checked.
		this.mNavigationItems.add(new SimpleNavigationItem(R.drawable.ic_action_web_site,
				this.getString(R.string.explore_events), new ActivityNavigationListener(this.mContext, HeatMap.class)));

		this.mNavigationItems.add(new SimpleNavigationItem(R.drawable.ic_people, LeanplumUtils.getLocalizedValue(CrazeApplication.sTabUsersTitle),
				new FragmentNavigationListener(PEOPLE)));

		this.mNavigationItems.add(new SimpleNavigationItem(R.drawable.icon_ticket, this.getString(R.string.my_tickets), new FragmentNavigationListener(TICKETS)));

		// When this remote flag is false, a rewards screen row is added; otherwise the row opens
		// the invite friends prompt.
		if (!CrazeApplication.sWeAreFuckingBroke.value()) {
			this.mNavigationItems.add(new SimpleNavigationItem(R.drawable.icon_gift, this.getString(R.string.label_rewards), new FragmentNavigationListener(REWARDS)));
		} else {
			final Activity activity = this;
			this.mNavigationItems.add(new SimpleNavigationItem(R.drawable.ic_action_share, this.getString(R.string.label_share_craze), new ButtonNavigationListener(
					new Runnable() {
						public void run() {
							Utils.showInviteFriendsPrompt(MainFragmentActivity.this.mTracker, MainFragmentActivity.this.mTrackerNotificationDrawerName, activity, false); // show the
							// dialog
						}
					})));
		}

		// Settings opens for a result, so onActivityResult can log out when it returns
		// Keys.RESULT_CODE_LOGOUT.
		this.mNavigationItems.add(new SimpleNavigationItem(R.drawable.ic_settings, LeanplumUtils.getLocalizedValue(CrazeApplication.sTabSettingsTitle), new ButtonNavigationListener(
				new Runnable() {
					public void run() {
						startActivityForResult(new Intent(MainFragmentActivity.this, SettingsFragmentActivity.class), Keys.REQUEST_CODE_SETTINGS);
					}
				})));

		this.mNavigationAdapter = new NavigationAdapter(getBaseContext(), R.layout.drawer_list_item, R.layout.drawer_list_profile_item, this.mNavigationItems);
		this.mDrawerLeftList.setAdapter(this.mNavigationAdapter);

		// ActionBarDrawerToggle ties together the proper interactions
		// between the sliding drawer and the action bar app icon
		final String drawerNotificationName = getResources().getString(R.string.analytics_notification_drawer_name);
		// One toggle listens to both drawers. Opening the right drawer also fetches the first page
		// of notifications.
		this.mDrawerLeftToggle = new ActionBarDrawerToggle(this, this.mDrawerLayout, R.string.descr_drawer_open, R.string.descr_drawer_close) {
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				// Only the right drawer triggers analytics, clears the unread marker and reloads
				// notifications; the left drawer just opens.
				if (drawerView == MainFragmentActivity.this.mRightDrawer) {
					AnalyticsUtils.trackScreen(MainFragmentActivity.this.mContext, mTracker, drawerNotificationName);
					LeanplumUtils.trackScreen(drawerNotificationName);
					// is this a notifications drawer that was opened.
					MainFragmentActivity.this.mPullToRefreshView.setRefreshing(true);
					clearUnreadNotifications();
					// Requests the first 10 notifications. The skip value for the next page comes
					// from the response.
					ODataClient.getNotifications(MainFragmentActivity.this.mContext, 0, 10).execute(new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(final int statusCode, final String content) {

							// Parsing and binding wait 400 ms after the response.
							// bindNotifications then stops the spinner another 400 ms later.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									ArrayList<ActivityItem> items = ActivityItem.parseActivityItems(content);
									ArrayList<NotificationElement> elements = NotificationElement.transformActivityImtes(mTracker, mTrackerNotificationDrawerName, items);
									MainFragmentActivity.this.mNotificationsAdapter.setPageStart(ODataClient.getNextSkipFromResponse(content, 10));
									bindNotifications(elements);
								}
							}, 400);

						}

						@Override
						public void onFailure(Throwable error, String content) {
							Toast.makeText(MainFragmentActivity.this.mContext, R.string.error_something_went_wrong, Toast.LENGTH_SHORT).show();
							MainFragmentActivity.this.mPullToRefreshView.setRefreshing(false);
						}
					});
				}
				super.onDrawerOpened(drawerView);
			}
		};
		this.mDrawerLeftList.setOnItemClickListener(new DrawerItemClickListener());
		// setDrawerListener keeps a single listener, so this toggle is the only drawer listener.
		this.mDrawerLayout.setDrawerListener(this.mDrawerLeftToggle);
		this.mFragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);
	}

	/**
	 * Requires setNotificationsButton to have been called, because the icon is reset at the end.
	 */
	private void clearUnreadNotifications() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.mContext);
		Editor editor = prefs.edit();
		if (prefs.contains("unread_notifications")) {
			editor.remove("unread_notifications");
		}
		editor.apply();
		this.mNotificationsButton.setIcon(R.drawable.ic_notifications_ab);
	}

	public void setNotificationsButton(MenuItem notificationsButton) {
		mNotificationsButton = notificationsButton;
	}

	/**
	 * Adds a new navigation element that tracks the profile element for the logged user
	 * 
	 * @param imageUrl
	 *            The url of the profile picture
	 * @param displayName
	 *            The name of the user
	 * @param coverPictureUrl
	 *            The cover picture url
	 */
	public void addProfileNavigationItem(String imageUrl, String displayName, final String coverPictureUrl) {
		// Does nothing when row 0 already holds a profile item, so repeated post-login calls add
		// only one profile row.
		if (mNavigationItems.size() > 0) {
			DrawerNavigationItem item = mNavigationItems.get(0);
			if (item instanceof ProfileNavigationItem) {
				// this is already a profile navigation item
				return;
			}
		}

		ProfileNavigationItem item = new ProfileNavigationItem(imageUrl, displayName, coverPictureUrl, new OnNavigationItemClickListener() {
			@Override
			public void onClick() {
				Intent intent = new Intent(mContext, ProfileFragmentActivity.class);

				// The user is serialized at click time, so the profile screen gets the stored user
				// as it is then.
				String serializedUser = UserWrapper.serializeUser(UserWrapper.getCurrentUser(mContext));
				intent.putExtra("SerializedUser", serializedUser);

				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						try {
							// Waits 370 ms in the background. The activity then starts from
							// onPostExecute on the UI thread, after DrawerItemClickListener has
							// begun closing the drawer.
							Thread.sleep(470 - 100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						startActivity(intent);
					}
				};
				// executeOnExecutor exists from API 11. The thread pool lets this wait run
				// alongside other AsyncTasks instead of behind them.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					task.execute();
				}

				// The profile row does not stay checked; the last screen row is checked again.
				MainFragmentActivity.this.mDrawerLeftList.setItemChecked(0, false);
				MainFragmentActivity.this.mDrawerLeftList.setItemChecked(mLastClickedFragmentNavigationItem, true);
			}
		});

		// Inserting at 0 pushes every row down by one. The row checked next is the one that was
		// first before the insert.
		this.mNavigationItems.add(0, item);
		this.mDrawerLeftList.setItemChecked(1, true);

		this.mNavigationAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows the current fragment
	 * 
	 * @param fragmentIndex
	 *            The index of the fragment to show
	 * @param tabIndex
	 *            The tab to display first
	 * @param addToBackStack
	 *            Whether we would like to add the current fragment on the back stack
	 */
	public void showFragment(int fragmentIndex, int tabIndex, boolean addToBackStack) {
		if (this.mActivityIsStopped) {
			// do nothing
			return;
		}

		FragmentManager fm = getSupportFragmentManager();
		Fragment previousFragment = fm.findFragmentById(R.id.fragment_container);

		Fragment newFragment = null;

		if (this.mFragmentContainer != null) {
			switch (fragmentIndex) {
				case SPLASH:
					// Opening the splash screen always logs the user out and turns off the
					// home-as-up button.
					Utils.logout(MainFragmentActivity.this);
					newFragment = new SplashFragment();
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
					if (mActionBar != null) {
						mActionBar.setDisplayHomeAsUpEnabled(false);
						mActionBar.setHomeButtonEnabled(false);
					}
					break;
				case PLANS:
					newFragment = new HomeFragment();
					// The left drawer stays locked shut for a user who is not logged on to the
					// backend.
					if (!UserWrapper.getCurrentUser(MainFragmentActivity.this).isLoggedOnCraze()) {
						mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
					} else {
						mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
					}
					if (this.mRightDrawer != null) {
						mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, this.mRightDrawer);
					}
					break;
				case HAPPENINGS:
					newFragment = new HappeningsFragment();
					if (!UserWrapper.getCurrentUser(MainFragmentActivity.this).isLoggedOnCraze()) {
						mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
					} else {
						mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
					}
					if (this.mRightDrawer != null) {
						mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, this.mRightDrawer);
					}
					break;
				case PEOPLE:
					newFragment = new PeopleFragment();
					((PeopleFragment) newFragment).setTabToOpen(mTabToOpen);
					mTabToOpen = TAB_NONE;
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
					if (this.mRightDrawer != null) {
						mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, this.mRightDrawer);
					}
					break;
				case TICKETS:
					newFragment = TicketsFragment.newInstance();
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
					if (this.mRightDrawer != null) {
						mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, this.mRightDrawer);
					}
					break;
				case REWARDS:
					newFragment = RewardsFragment.newInstance();
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
					if (this.mRightDrawer != null) {
						mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, this.mRightDrawer);
					}
					break;
				case TUTORIAL_PICK_INTERESTS:
					// clear existing fragments so back button presses won't redirect you to last activity
					clearFramgnets();
					newFragment = new PickInterestsFragment();
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
					if (this.mRightDrawer != null) {
						mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, this.mRightDrawer);
					}
					break;
				case TUTORIAL_PICK_LOCATION:
					newFragment = new PickLocationFragment();
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
					if (this.mRightDrawer != null) {
						mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, this.mRightDrawer);
					}
					break;
				case TUTORIAL_FACEBOOK_FRIENDS:
					newFragment = new FollowUsersFragment();
					((FollowUsersFragment) newFragment).setFragmentType(BasePeopleFragment.PeopleFragmentType.FRIENDS);
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
					if (this.mRightDrawer != null) {
						mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, this.mRightDrawer);
					}
					break;
				case TUTORIAL_POPULAR:
					newFragment = new PopularFragment();
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
					if (this.mRightDrawer != null) {
						mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, this.mRightDrawer);
					}
					break;
			}

			// Records the class name for this id on first use, so getFragmentIdFromName can map
			// the shown fragment back to its id. An id outside 0 to 9 throws here.
			if (mFragmentNames[fragmentIndex] == null) {
				mFragmentNames[fragmentIndex] = newFragment.getClass().getSimpleName();
			}
		}

		// Runs before the same-screen check below, so it happens even when that check returns
		// early.
		StoreUtils.performStoreSpecificLogic(this, fragmentIndex == SPLASH);

		FragmentTransaction transaction = fm.beginTransaction();

		// when no fragment is showing yet but an intent asked to open a specific one, put the home fragment underneath it
		if (mFragmentToOpen != NO_FRAGMENT_TO_OPEN && previousFragment == null) {
			transaction.replace(R.id.fragment_container, new HomeFragment());
			transaction.commit();
			// The home fragment is committed in its own transaction. The requested screen is added
			// to the back stack next, so pressing back returns to home.
			transaction = fm.beginTransaction();
		}

		if (!checkIfFragmentIsFromTutorial(fragmentIndex)) {
			// edge case: don't perform the logic bellow if we are opening the same page
			if (previousFragment != null && previousFragment.getClass().equals(newFragment.getClass())) {
				// Nothing further is committed, though a home fragment placed just above has
				// already been committed.
				return;
			}
			// Fade in and out for entering and leaving, and the same pair for popping.
			transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
		}
		transaction.replace(R.id.fragment_container, newFragment);
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		// Moving from the splash screen to either main screen starts performLoginIfNecessary.
		if ((fragmentIndex == PLANS || fragmentIndex == HAPPENINGS) && previousFragment != null && previousFragment.getClass().equals(SplashFragment.class)) {
			performLoginIfNecessary();
		}

		if (fragmentIndex == SPLASH) {
			// Cleared so isLoggedIn reports false until the next login success.
			mSuccessfulLogin = false;
		}

		transaction.commit();
	}

	/**
	 * Checks if the tutorial fragments are accessed
	 * 
	 * @param fragmentIndex
	 * @return returns true if any of the tutorial fragments are opened
	 */
	private boolean checkIfFragmentIsFromTutorial(int fragmentIndex) {
		return fragmentIndex == TUTORIAL_FACEBOOK_FRIENDS || fragmentIndex == TUTORIAL_POPULAR || fragmentIndex == TUTORIAL_PICK_LOCATION || fragmentIndex == TUTORIAL_PICK_INTERESTS;
	}

	public void clearFramgnets() {
		FragmentManager manager = getSupportFragmentManager();
		// popBackStack only queues a pop, so the count is read once before the loop and one pop is
		// queued per entry.
		int backStackSize = manager.getBackStackEntryCount();
		for (int i = 0; i < backStackSize; i++) {
			manager.popBackStack();
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		mActionBar = getSupportActionBar();
		// Extras are read again on every resume. The consuming branch below and onLoginSuccess
		// remove fragmentToOpen, so it is not opened twice.
		handleIntentData(getIntent());

		AccessToken token = AccessToken.getCurrentAccessToken();
		// there is a valid session, open the Craze session screen.
		if (token != null && !token.isExpired()) {
			// Unlike onCreate, only the Facebook token is checked here. A pending request opens on
			// the back stack and is then consumed.
			if (this.mFragmentToOpen != NO_FRAGMENT_TO_OPEN) {
				showFragment(this.mFragmentToOpen, this.mTabToOpen, true);
				this.mTabToOpen = TAB_NONE;
				this.mFragmentToOpen = NO_FRAGMENT_TO_OPEN;
				getIntent().removeExtra("fragmentToOpen");
			}
		} else {
			// there is no access token. Show the login screen.
			clearFramgnets();
			showFragment(SPLASH, MainFragmentActivity.TAB_NONE, false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports app activation to the Facebook events logger on each resume.
		AppEventsLogger.activateApp(this);
		this.mIsResumed = true;
		this.mActionBar = ((ActionBarActivity) this).getSupportActionBar();
	}

	@Override
	public void onPause() {
		super.onPause();
		this.mIsResumed = false;
		// Location listener registration happens only in initializeLocationService, which runs
		// from onCreate, not from onResume.
		if (this.mLocationManager != null) {
			this.mLocationManager.removeUpdates(this);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook callback manager sees every result first. Then each non-null fragment gets
		// the same result.
		this.mCallbackManager.onActivityResult(requestCode, resultCode, data);

		// Forwards the result to the fragments (as they are nested inside activity)
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if (fragments != null) {
			for (Fragment fragment : fragments) {
				if (fragment != null) {

					fragment.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
		// Settings asks for a log out with its result code.
		if (requestCode == Keys.REQUEST_CODE_SETTINGS && resultCode == Keys.RESULT_CODE_LOGOUT) {
			// Logs out, empties the back stack and returns to splash; showFragment(SPLASH) logs
			// out once more.
			Utils.logout(this.mContext);
			clearFramgnets();
			showFragment(SPLASH, MainFragmentActivity.TAB_NONE, false);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void onMapClick(View view) {
		Intent intent = new Intent(this, HeatMap.class);
		startActivity(intent);
	}

	public void createNearbyEvent(View view) {
		// open the create nearby event activity
		startCreateEventActivity();
	}

	private void startCreateEventActivity() {
		// open the create nearby event activity
		Intent intent = new Intent(this, CreateEventFragmentActivity.class);
		startActivity(intent);
	}

	/**
	 * Toggles the notifications drawer: closes it if it is open, otherwise closes the left drawer
	 * first and opens it. Does nothing before initializeNavigationRightDrawerIfNecessary has built
	 * it.
	 */
	public void handleRightDrawerAction() {
		if (this.mDrawerLayout != null) {
			if (this.mRightDrawer != null && this.mDrawerLayout.isDrawerOpen(this.mRightDrawer)) {
				closeRightDrawer();
			} else {
				if (this.mDrawerLeftList != null && this.mDrawerLayout.isDrawerOpen(this.mDrawerLeftList)) {
					this.mDrawerLayout.closeDrawer(this.mDrawerLeftList);
				}

				if (this.mRightDrawer != null) {
					this.mDrawerLayout.openDrawer(this.mRightDrawer);
				}
			}
		}
	}

	public void closeRightDrawer() {
		if (this.mRightDrawer != null) {
			this.mDrawerLayout.closeDrawer(this.mRightDrawer);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean val = false;
		// The toggle handles taps on the home icon by opening or closing the left drawer, and the
		// right drawer is closed at the same time.
		if (this.mDrawerLeftToggle.onOptionsItemSelected(item)) {
			closeRightDrawer();
			val = true;
		} else {
			val = super.onOptionsItemSelected(item);
		}
		return val;
	}

	@Override
	public void onBackPressed() {
		if (this.mDrawerLayout != null && this.mDrawerLeftList != null && this.mDrawerLayout.isDrawerOpen(this.mDrawerLeftList)) {
			// left drawer is currently visible, so hide it before returning here.
			this.mDrawerLayout.closeDrawer(this.mDrawerLeftList);
		}
		// right drawer is currently visible, so hide it before returning here.
		else if (this.mDrawerLayout != null && this.mRightDrawer != null && this.mDrawerLayout.isDrawerOpen(this.mRightDrawer)) {
			this.mDrawerLayout.closeDrawer(this.mRightDrawer);
		}
		// change navigation item depending on where we are
		else {
			// After the default back handling, the shown fragment is mapped back to a screen id by
			// class name. That id sets the right drawer lock and the checked left row.
			super.onBackPressed();
			Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			// A class name that was never recorded maps to PLANS; see getFragmentIdFromName.
			int fragmentIndex = getFragmentIdFromName(currentFragment.getClass().getSimpleName());
			if (this.mRightDrawer != null) {
				// On back, both main screens allow swiping the right drawer, while showFragment
				// allows it only for PLANS.
				if (fragmentIndex == PLANS || fragmentIndex == HAPPENINGS) {
					this.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, this.mRightDrawer);
				} else {
					this.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, this.mRightDrawer);
				}
			}
			// A screen whose row was never drawn reads position 0 from the map.
			int currentNavPosition = this.mFramentIdToNavigationPosition[fragmentIndex];
			this.mDrawerLeftList.setItemChecked(this.mLastClickedFragmentNavigationItem, false);
			this.mDrawerLeftList.setItemChecked(currentNavPosition, true);
			this.mLastClickedFragmentNavigationItem = currentNavPosition;
		}

	}

	/**
	 * Linear search for the first recorded name that matches. It returns 1 (PLANS) when none
	 * matches, for example for a fragment class never shown through showFragment in this process.
	 */
	private int getFragmentIdFromName(String fragmentName) {
		int id = 1;
		for (int i = 0; i < mFragmentNames.length; i++) {
			String frag = mFragmentNames[i];
			if (frag != null && frag.equals(fragmentName)) {
				id = i;
				break;
			}
		}
		return id;
	}

	/**
	 * Forces the support action bar delegate to report that it has an action bar.
	 */
	private void requestFeature() {
		try {

			{
				Field mImplField = null;
				mImplField = ActionBarActivity.class.getDeclaredField("mImpl");
				mImplField.setAccessible(true);
				Object ab = mImplField.get(this);

				Field mHasActionBarField = Class.forName("android.support.v7.app.ActionBarActivityDelegate").getDeclaredField("mHasActionBar");
				mHasActionBarField.setAccessible(true);
				mHasActionBarField.setBoolean(ab, true);
			}
		} catch (NoSuchFieldException e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		} catch (IllegalAccessException e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * True only when both the GPS and network providers are off and no never-ask choice is stored.
	 * Only the presence of the key is checked, not its value.
	 */
	public boolean checkIfLocationPromptIsNecessary() {
		// Get location manager
		LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean promptIsDisabled = PreferenceManager.getDefaultSharedPreferences(mContext).contains("locationPromptDisabled");
		return !(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) && !(mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) && !promptIsDisabled;
	}

	/**
	 * Prompts the user to activate their location if the the providers are disabled
	 * 
	 * @param callback
	 */
	public void promptForLocationIfNecessary(final Runnable callback, final String trackerScreenName) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		final Editor editor = prefs.edit();
		if (checkIfLocationPromptIsNecessary()) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.dialog_location_provider_disabled_title);
			dialog.setMessage(this.mContext.getResources().getString(R.string.gps_network_not_enabled));

			// On pressing Settings button
			dialog.setPositiveButton(this.mContext.getResources().getString(R.string.dialog_open_location_settings), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					// The settings screen opens and callback runs at once, not after the user
					// comes back.
					Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					AnalyticsUtils.trackEvent(mTracker, trackerScreenName, "Prompt used", "Enable location prompt", -1L);
					startActivity(myIntent);
					callback.run();
				}
			});

			// On pressing neutral button
			dialog.setNeutralButton(R.string.dialog_never_ask, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (prefs.contains("locationPromptDisabled")) {
						editor.remove("locationPromptDisabled");
					}

					// Stores the never-ask marker that checkIfLocationPromptIsNecessary looks for.
					editor.putBoolean("locationPromptDisabled", true);
					editor.apply();

					callback.run();

					AnalyticsUtils.trackEvent(mTracker, trackerScreenName, "Prompt deactivated", "Enable location prompt", -1L);
				}
			});

			// On pressing cancel button
			dialog.setNegativeButton(this.mContext.getString(R.string.dialog_dismiss), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					AnalyticsUtils.trackEvent(mTracker, trackerScreenName, "Prompt dismissed", "Enable location prompt", -1L);
					callback.run();
				}
			});

			dialog.show();
			AnalyticsUtils.trackEvent(mTracker, trackerScreenName, "Prompt shown", "Enable location prompt", -1L);
		} else {
			callback.run();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Nothing to do
	}

	@Override
	public void onProviderEnabled(String provider) {
		// Nothing to do
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Nothing to do
	}

	/**
	 * Reloads the first page of notifications for pull-to-refresh. It fetches synchronously on a
	 * background thread and binds the rows on the UI thread.
	 */
	private class RefreshListView extends AsyncTask<Void, Void, ArrayList<NotificationElement>> {

		protected void onPostExecute(ArrayList<NotificationElement> elements) {
			bindNotifications(elements);
		}

		@Override
		protected ArrayList<NotificationElement> doInBackground(Void... params) {
			String[] result = new String[1];
			ODataRequest request = ODataClient.getNotifications(MainFragmentActivity.this.mContext, 0, 10);
			// A blocking call, which is why it runs in doInBackground.
			result[0] = request.executeSynchronous();
			ArrayList<NotificationElement> elements = null;
			// A null response leaves elements null. bindNotifications then shows an error toast
			// and keeps the old rows.
			if (result[0] != null) {
				ArrayList<ActivityItem> activityItems = ActivityItem.parseActivityItems(result[0]);
				elements = NotificationElement.transformActivityImtes(mTracker, mTrackerNotificationDrawerName, activityItems);
			}
			// Page size 10 matches the request above, so the adapter's next page continues after
			// these rows.
			MainFragmentActivity.this.mNotificationsAdapter.setPageStart(ODataClient.getNextSkipFromResponse(result[0], 10));
			return elements;
		}

	}

	/**
	 * Binds the notifications to the adapter
	 * 
	 * @param elements
	 *            The elements to add to the adapter.
	 */
	private void bindNotifications(ArrayList<NotificationElement> elements) {
		if (elements != null) {
			this.mNotificationsAdapter.clear();
			this.mNotificationsAdapter.setInvalidateLoadedData(true);
			// ArrayAdapter.addAll exists from API 11; older versions add the rows one by one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				this.mNotificationsAdapter.getFiniteAdapter().addAll(elements);
			} else {
				for (NotificationElement element: elements) {
					this.mNotificationsAdapter.getFiniteAdapter().add(element);
				}
			}
			this.mNotificationsAdapter.setDataShouldLoad(true);
		} else {
			Toast.makeText(this.mContext, R.string.error_something_went_wrong, Toast.LENGTH_SHORT).show();
		}
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				MainFragmentActivity.this.mPullToRefreshView.setRefreshing(false);
			}
		}, 400);
	}

	@Override
	public void onRefresh() {
		// Each pull starts a new task, and each task rebinds the list when it finishes.
		new RefreshListView().execute();
	}

	public EndlessNotificationAdapter getNotificationAdapter() {
		return this.mNotificationsAdapter;
	}

	/**
	 * Starts the location updates and sets the search location from the last known location.
	 */
	private void initializeLocationService() {
		// Get location manager
		this.mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		List<String> providers = this.mLocationManager.getAllProviders();
		// 60 * 1000 * 15 = 900000 ms, which is 15 minutes, and 10 * 60 = 600 m between updates,
		// for both providers.
		int timeBetweenGPSscans = 60 * 1000 * 15, distance = 10 * 60; // time in milliseconds, distance in meters

		// GPS is registered whenever the provider exists, even if it is disabled; network only
		// when it exists and is enabled.
		if (providers.contains(LocationManager.GPS_PROVIDER)) {
			this.mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, timeBetweenGPSscans, distance, this);
		}

		if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
			if (this.mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				this.mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, timeBetweenGPSscans, distance, this);
			}
		}

		// Get last known location
		Location location = getBestLocation();

		// A last known fix sets the stored user location and, if none was set yet, the search
		// location.
		if (location != null && this.mSearchLocation == null) {
			LatLng userLocation = new LatLng(location.getLatitude(), location.getLongitude());
			LocationUtils.setUserLocation(mContext, userLocation);
			setSearchLocation(userLocation);
		}
	}

	/**
	 * @return the last know best location
	 */
	private Location getBestLocation() {
		Location gpslocation = getLocationByProvider(LocationManager.GPS_PROVIDER);
		Location networkLocation = getLocationByProvider(LocationManager.NETWORK_PROVIDER);
		// if we have only one location available, the choice is easy
		if (gpslocation != null) {
			if (networkLocation != null) {
				if (gpslocation.getTime() > networkLocation.getTime()) {
					return gpslocation;
				} else {
					return networkLocation;
				}
			} else {
				return gpslocation;
			}
		} else {
			return networkLocation;
		}
	}

	/**
	 * Returns the location by provider name
	 * 
	 * @param provider
	 *            the provider for which we would like to retrieve the location
	 * @return the found location
	 */
	private Location getLocationByProvider(String provider) {
		Location location = null;
		try {
			if (this.mLocationManager.isProviderEnabled(provider)) {
				location = this.mLocationManager.getLastKnownLocation(provider);
			}
		} catch (IllegalArgumentException e) {

		}
		return location;
	}

	/**
	 * Sets the search location.
	 * 
	 * @param location
	 *            The location to be used for searching.
	 */
	public void setSearchLocation(LatLng location) {
		this.mSearchLocation = location;
		ODataClient.getFeaturedCities(mContext, mSearchLocation).execute(new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				HappeningsEventsFragmentAdapter.updateFeaturedCity(content);
			};
		});

		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (fragment instanceof HomeFragment) {
			HomeFragment mFragment = (HomeFragment) fragment;
			mFragment.setSearchLocation(location);
		}
	}

	/**
	 * Compares the new fix with a copy of it that carries the stored user coordinates; when
	 * LocationUtils.isBetterLocation returns true for that pair, updates stop. The new fix is then
	 * stored as the user location either way. It becomes the search location only if none exists.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			// The copy constructor keeps the new fix's time, accuracy and provider, so only the
			// coordinates differ between the two.
			Location oldLocation = new Location(location);
			LatLng userLocation = LocationUtils.getUserLocation(this.mContext);
			if (userLocation != null) {
				oldLocation.setLatitude(userLocation.latitude);
				oldLocation.setLongitude(userLocation.longitude);
			}

			if (LocationUtils.isBetterLocation(oldLocation, location)) {
				// we have a better location, so want to unregister
				// listeners.
				this.mLocationManager.removeUpdates(this);
			}

			if (location != null) {
				LatLng newUserLocation = new LatLng(location.getLatitude(), location.getLongitude());
				LocationUtils.setUserLocation(this.mContext, newUserLocation);
				if (this.mSearchLocation == null) {
					LatLng searchLocation = new LatLng(newUserLocation.latitude, newUserLocation.longitude);
					setSearchLocation(searchLocation);
				}
			}
		}
	}

	/**
	 * Performs the Craze login if necessary.
	 */
	private void performLoginIfNecessary() {
		Runnable loginRunnable = new Runnable() {
			@Override
			public void run() {
				// Set first, so isLoggedIn already reports true while the loading below runs.
				mSuccessfulLogin = true;
				Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
				if (fragment instanceof HomeFragment) {
					HomeFragment mFragment = (HomeFragment) fragment;
					mFragment.loadInformationAfterLogin();
				}

				if (fragment instanceof HappeningsFragment) {
					HappeningsFragment mFragment = (HappeningsFragment) fragment;
					mFragment.loadInformationAfterLogin();
				}

				// The activity's own post-login setup runs after the shown fragment's.
				loadInformationAfterLogin();

				if (MainFragmentActivity.this.mSearchLocation != null) {
					ODataClient.getFeaturedCities(MainFragmentActivity.this.mContext, MainFragmentActivity.this.mSearchLocation).execute(new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String content) {
							super.onSuccess(content);
							HappeningsEventsFragmentAdapter.updateFeaturedCity(content);
						};
					});
				}

				GcmBroadcastReceiver.startWeeklyDigestNotification(MainFragmentActivity.this.mContext);

				// Registers for push only when Play services are usable and no registration id is
				// stored yet.
				if (GcmUtils.checkPlayServices(MainFragmentActivity.this)) {
					String regId = GcmUtils.getRegistrationId(getApplicationContext());
					if (regId.isEmpty()) {
						UserWrapper loggedUser = UserWrapper.getCurrentUser(mContext);
						GcmUtils.registerInBackground(getApplicationContext(), loggedUser.getUserId());
					}
				} else {
					Log.i(TAG, "No valid Google Play Services APK found.");
				}

			}
		};
		Runnable logoutRunnable = new Runnable() {
			@Override
			public void run() {
				// logout shows the failed-login toast and logs out. Then the back stack is cleared
				// and the splash screen opens.
				logout();
				clearFramgnets();
				showFragment(SPLASH, MainFragmentActivity.TAB_NONE, false);
			}
		};
		LoginManager loginManager = new LoginManager(loginRunnable, logoutRunnable);
		// Storage is tried first. The categories request is added only when storage still leaves
		// the categories uninitialized.
		if (!AllCategories.categoriesAreInitialized()) {
			AllCategories.loadCategoriesFromStorage(this.mContext);
		}

		if (!AllCategories.categoriesAreInitialized()) {
			// Loaded again to keep the stored list for the comparison with the server list in
			// onInformationRetrieved.
			final List<CategoryWrapper> savedCategories = AllCategories.loadCategoriesFromStorage(this.mContext);
			PartialLogin categoriesRetrieval = new PartialLogin(this.mContext, loginManager, "Categories", 2, null, PartialLogin.RequestType.GET) {

				@Override
				public void onInformationRetrieved(String content) {
					AllCategories.compareCategoriesAndUpdateIfNecessary(MainFragmentActivity.this.mContext, savedCategories, content);
				}
			};
			loginManager.addPartialLogin(categoriesRetrieval);
		}

		UserWrapper loggedUser = UserWrapper.getCurrentUser(this);
		// A user not logged on to the backend, or still in onboarding, goes through the full
		// login; anyone else only gets a user info refresh.
		if (!loggedUser.isLoggedOnCraze() || !loggedUser.getHasCompletedOnboarding()) {
			logOnCraze(loginManager);
		} else {
			UserWrapper.refreshUserInfoIfNecessary(this, loggedUser);
		}
		loginManager.executeLogin();
	}

	/**
	 * Logs on with the credentials.
	 */
	private void logOnCraze(LoginManager loginManager) {
		CrazeUserLoadedCallback onLoginCallback = new CrazeUserLoadedCallback() {

			@Override
			public void onSuccessfulLogin() {
				UserWrapper loggedUser = UserWrapper.getCurrentUser(MainFragmentActivity.this.mContext);
				if (!loggedUser.getHasCompletedOnboarding()) {
					// start the onboarding tutorial.
					mStartFragmentHandler.setFragmentId(TUTORIAL_PICK_INTERESTS);
					// No back stack, so pressing back from the tutorial does not return to the
					// previous screen.
					mStartFragmentHandler.setAddToBackStack(false);
					mStartFragmentHandler.run();
				}
				UserWrapper.importUsersEventsIfLogged(MainFragmentActivity.this.mContext);

				// This request and the invite code request below run without waiting for each
				// other.
				ODataClient.getLoggedUser(MainFragmentActivity.this.mContext).execute(new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						UserWrapper parsedUser = UserWrapper.parseDtoUser(content);
						UserWrapper.updateLoggedUser(MainFragmentActivity.this.mContext, parsedUser);
					}
				});

				ODataClient.getInviteCode(MainFragmentActivity.this.mContext).execute(new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);
						// invokes method that updates invite code on the current user's wrapper
						InviteCodeWrapper inviteCode = InviteCodeWrapper.parseInviteCode(content);
						UserWrapper.setInviteCodeWrapper(inviteCode);
					};
				});
			}
		};
		UserWrapper.getCurrentUser(mContext).logOnCraze(loginManager, onLoginCallback);

	}

	/**
	 * This is used in case the login has failed. Shows an error and logs the user out.
	 */
	private void logout() {
		Toast.makeText(this.mContext, R.string.unsuccessful_login, Toast.LENGTH_SHORT).show();

		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(false);
			mActionBar.setHomeButtonEnabled(false);
		}
		Utils.logout(this.mContext);
	}

	/**
	 * This will load all the information after a user has signed in.
	 */
	public void loadInformationAfterLogin() {
		// so it won't show the navigation drawer for the first time a normal user logs on while he/she completes the tutorial.
		final UserWrapper loggedUser = UserWrapper.getCurrentUser(this.mContext);
		if (!loggedUser.getHasCompletedOnboarding()) {
			return;
		}
		initializeNavigationRightDrawerIfNecessary(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object element = parent.getItemAtPosition(position);
				handleNotificationElementClick((NotificationElement) element, position);
			}
		});
		this.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

		// showNeededPrompts lets its prompts run only once per process.
		showNeededPrompts();

		// The profile row needs picture, name and cover. If those are not loaded yet, the row is
		// added from the callback once the user info arrives.
		if (loggedUser.allUserInfoIsLoaded()) {
			addProfileNavigationItem(loggedUser.getPictureUrl(), loggedUser.getDisplayName(), loggedUser.getCoverPictureUrl());
			LeanplumUtils.initializeTracking(this);
		} else {
			loggedUser.getCurrentUserInfo(new Runnable() {
				@Override
				public void run() {
					addProfileNavigationItem(loggedUser.getPictureUrl(), loggedUser.getDisplayName(), loggedUser.getCoverPictureUrl());
					LeanplumUtils.initializeTracking(MainFragmentActivity.this);
				}
			});
		}

		// Shows the home-as-up icon that the drawer toggle works through.
		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
		}
	}

	/**
	 * Each known type is marked read locally and on the server, with the response ignored, then
	 * its detail screen opens. Request codes are 10 and 1002 (a plan's result is for the home
	 * list), and results reach the fragments through onActivityResult. Other types do nothing.
	 */
	private void handleNotificationElementClick(NotificationElement element, int position) {
		if (element instanceof NotificationEventElement) {
			NotificationEventElement eventElement = (NotificationEventElement) element;
			eventElement.getEventActivity().setIsRead(true);
			ODataClient.markNotificationsAsRead(this.mContext, Arrays.asList(eventElement.getEventActivity().getActivityId())).execute(null);
			EventWrapper event = eventElement.getEventActivity().getEvent();
			Intent intent = new Intent(this.mContext, EventFragmentActivity.class);
			EventWrapper.addInfoToIntent(intent, event, position, 10);
			startActivityForResult(intent, 10);
		} else if (element instanceof NotificationFollowElement) {
			NotificationFollowElement userElement = (NotificationFollowElement) element;
			userElement.getFollowActivity().setIsRead(true);
			ODataClient.markNotificationsAsRead(this.mContext, Arrays.asList(userElement.getFollowActivity().getActivityId())).execute(null);
			UserWrapper user = userElement.getFollowActivity().getActor();
			Intent intent = new Intent(this.mContext, ProfileFragmentActivity.class);
			UserWrapper.addInfoToIntent(intent, user, position);
			startActivityForResult(intent, 1002);
		} else if (element instanceof NotificationPlanElement) {
			NotificationPlanElement planElement = (NotificationPlanElement) element;
			planElement.getPlanActivity().setIsRead(true);
			ODataClient.markNotificationsAsRead(this.mContext, Arrays.asList(planElement.getPlanActivity().getActivityId())).execute(null);
			PlanWrapper plan = planElement.getPlanActivity().getPlan();
			Intent intent = new Intent(this.mContext, PlanDetailsFragmentActivity.class);
			PlanWrapper.addInfoToIntent(intent, plan, position);
			startActivity(intent);
		}
	}

	/**
	 * Shows the prompts needed on the home screen, once per application run
	 */
	private void showNeededPrompts() {
		if (!CrazeApplication.sHomeScreenPromptsShown) {
			CrazeApplication.sHomeScreenPromptsShown = true;
			boolean updateHomeScreenOpenings = true;

			// A new version prompt comes first and leads to the location prompt afterwards. The
			// openings count is not increased on that run, so the invite and rate thresholds wait
			// one more run.
			if (Utils.checkForNewVersions(this.mContext)) {
				showNewVersionPrompt(new Runnable() {
					@Override
					public void run() {
						showPrompForLocationIfNecessary();
					}
				});
				updateHomeScreenOpenings = false;
			} else {
				// show either invite or rate dialog
				if (checkIfInviteFriendsDialogShouldBeShown()) {
					// At most one of the invite, rate and location prompts appears per run, in
					// that order. Example: a stored count of 5 shows invite; at 12, rate shows
					// unless invite recurs first.
					showInviteFriendsDialog();
				} else if (checkIfRateDialogShouldBeShown()) {
					showRateDialog();
				} else {
					// the check for location prompt happens here as well so it doesn't pile up with other prompts.
					showPrompForLocationIfNecessary();
				}
			}

			if (updateHomeScreenOpenings) {
				// The checks above read the count before this increment. For example, a stored 4
				// becomes 5 here, so invite shows on the next run.
				updateHomeScreenOpeningsCount();
			}
		}
	}

	/**
	 * Prompts for the available providers if necessary
	 */
	private void showPrompForLocationIfNecessary() {
		// prompts for additional location providers if necessary
		promptForLocationIfNecessary(new Runnable() {
			@Override
			public void run() {

			}
		}, mTrackerScreenName);
	}

	/**
	 * Shows a new version prompt
	 */
	private void showNewVersionPrompt(final Runnable callback) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.dialog_new_version_available);
		dialog.setMessage(mContext.getResources().getString(R.string.information_new_version_available));

		// on pressing open button
		dialog.setPositiveButton(mContext.getResources().getString(R.string.dialog_download), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				// The market URI opens the store listing, and NEW_TASK starts it in its own task.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MainFragmentActivity.GOOGLE_PLAY_MARKET_URL));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				callback.run();
				AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Prompt used", "Get new version prompt", -1L);
			}
		});

		// on pressing cancel button
		dialog.setNegativeButton(mContext.getString(R.string.dialog_dismiss), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				callback.run();
				AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Prompt dismissed", "Get new version prompt", -1L);
			}
		});

		dialog.show();
		AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Prompt shown", "Get new version prompt", -1L);
	}

	/**
	 * If this is the first time loading the dialog, or a certain amount of time has passed between same prompts returns true. In other cases returns false.
	 * 
	 * @return true if prompt should be shown, false otherwise
	 */
	private boolean checkIfInviteFriendsDialogShouldBeShown() {
		boolean shouldBeShown = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.mContext);
		Editor editor = prefs.edit();

		long lastInviteFriendsTimestamp = prefs.getLong(LAST_INVITE_FRIENDS_TIMESTAMP_KEY, 0);

		// The count as stored before this run's increment.
		int mainScreenOpenings = prefs.getInt(MAIN_SCREEN_OPENINGS_COUNT, 0);
		boolean firstTimeItShouldBeShown = (MainFragmentActivity.MAIN_SCREEN_MIN_OPENINGS_FOR_INVITE_FRIENDS == mainScreenOpenings);

		long timestampNow = Calendar.getInstance().getTime().getTime();
		double hourDifference = Utils.measureHourDifference(timestampNow, lastInviteFriendsTimestamp);
		boolean timeToShowRecurringIsReached = ((mainScreenOpenings > MainFragmentActivity.MAIN_SCREEN_MIN_OPENINGS_FOR_INVITE_FRIENDS) && (lastInviteFriendsTimestamp != DIALOG_SHOULD_BE_SHOWN_NEVER)
				&& (hourDifference >= MIN_TIME_UNTIL_RECURING_SHOWS));

		if (firstTimeItShouldBeShown || timeToShowRecurringIsReached) {
			shouldBeShown = true;
		}
		return shouldBeShown;
	}

	/**
	 * If this is the first time loading the dialog, or a certain amount of time has passed between same prompts returns true. In other cases returns false.
	 * 
	 * @return true if prompt should be shown, false otherwise
	 */
	private boolean checkIfRateDialogShouldBeShown() {
		boolean shouldBeShown = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.mContext);
		Editor editor = prefs.edit();

		long lastRateDialogTimestamp = prefs.getLong(LAST_RATE_DIALOG_TIMESTAMP_KEY, 0);

		int mainScreenOpenings = prefs.getInt(MAIN_SCREEN_OPENINGS_COUNT, 0);
		boolean firstTimeItShouldBeShown = (MainFragmentActivity.MAIN_SCREEN_MIN_OPENINGS_FOR_RATING == mainScreenOpenings);

		long timestampNow = Calendar.getInstance().getTime().getTime();
		double hourDifference = Utils.measureHourDifference(timestampNow, lastRateDialogTimestamp);
		boolean timeToShowRecurringIsReached = ((mainScreenOpenings > MainFragmentActivity.MAIN_SCREEN_MIN_OPENINGS_FOR_RATING) && (lastRateDialogTimestamp != DIALOG_SHOULD_BE_SHOWN_NEVER)
				&& (hourDifference >= MIN_TIME_UNTIL_RECURING_SHOWS));

		if (firstTimeItShouldBeShown || timeToShowRecurringIsReached) {
			shouldBeShown = true;
		}

		if (prefs.contains(LAST_RATE_DIALOG_TIMESTAMP_KEY)) {
			editor.remove(LAST_RATE_DIALOG_TIMESTAMP_KEY);
		}
		editor.putLong(LAST_RATE_DIALOG_TIMESTAMP_KEY, timestampNow);
		return shouldBeShown;
	}

	/**
	 * Shows a invite to rate dialog
	 */
	private void showRateDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.dialog_rate_prompt_title);
		dialog.setMessage(R.string.dialog_rate_prompt_string);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		final Editor editor = prefs.edit();
		final Runnable disableDialog = new Runnable() {
			public void run() {

				if (prefs.contains(LAST_RATE_DIALOG_TIMESTAMP_KEY)) {
					editor.remove(LAST_RATE_DIALOG_TIMESTAMP_KEY);
				}
				editor.putLong(LAST_RATE_DIALOG_TIMESTAMP_KEY, DIALOG_SHOULD_BE_SHOWN_NEVER);
				editor.apply();
			}
		};
		dialog.setPositiveButton(R.string.dialog_button_rate, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				disableDialog.run();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MainFragmentActivity.GOOGLE_PLAY_MARKET_URL));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Prompt used", "Rate app prompt", -1L);
				startActivity(intent);
				LeanplumUtils.trackEvent("Rate app prompt used", 1.0);
			}

		});

		dialog.setNeutralButton(R.string.dialog_never_ask, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				disableDialog.run();
				AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Prompt deactivated", "Rate app prompt", -1L);
				LeanplumUtils.trackEvent("Rate app prompt deactivated", 1.0);
			}
		});

		// on pressing cancel button
		dialog.setNegativeButton(mContext.getString(R.string.dialog_dismiss), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (prefs.contains(LAST_RATE_DIALOG_TIMESTAMP_KEY)) {
					editor.remove(LAST_RATE_DIALOG_TIMESTAMP_KEY);
				}
				long timestampNow = Calendar.getInstance().getTime().getTime();
				editor.putLong(LAST_RATE_DIALOG_TIMESTAMP_KEY, timestampNow);
				editor.apply();
				AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Prompt dismissed", "Rate app prompt", -1L);
				LeanplumUtils.trackEvent("Rate app prompt dismissed", 1.0);
			}
		});

		dialog.show();
		AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Prompt shown", "Rate app prompt", -1L);
		LeanplumUtils.trackEvent("Rate app prompt shown", 1.0);
	}

	/**
	 * Shows a invite to share the app dialog.
	 */
	private void showInviteFriendsDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.dialog_invite_prompt_title);
		dialog.setMessage(R.string.dialog_invite_prompt_string);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		final Editor editor = prefs.edit();
		final Runnable disableDialog = new Runnable() {
			public void run() {
				editor.putLong(LAST_INVITE_FRIENDS_TIMESTAMP_KEY, DIALOG_SHOULD_BE_SHOWN_NEVER);
				editor.apply();
			}
		};
		dialog.setPositiveButton(R.string.dialog_button_share, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// Opens the share prompt under its own analytics screen name.
				Utils.showInviteFriendsPrompt(mTracker, "Invite Friends Prompt", MainFragmentActivity.this, false); // show the dialog
				disableDialog.run();
				AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Prompt used", "Invite friends prompt", -1L);
				LeanplumUtils.trackEvent("Invite friends prompt used", 1.0);
			}

		});

		dialog.setNeutralButton(R.string.dialog_never_ask, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				disableDialog.run();
				AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Prompt deactivated", "Invite friends prompt", -1L);
				LeanplumUtils.trackEvent("Invite friends prompt deactivated", 1.0);
			}
		});
		// on pressing cancel button
		dialog.setNegativeButton(getString(R.string.dialog_dismiss), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				long timestampNow = Calendar.getInstance().getTime().getTime();
				editor.putLong(LAST_INVITE_FRIENDS_TIMESTAMP_KEY, timestampNow);
				editor.apply();
				AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Prompt dismissed", "Invite friends prompt", -1L);
				LeanplumUtils.trackEvent("Invite friends prompt dismissed", 1.0);
			}
		});
		dialog.show();
		AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Prompt shown", "Invite friends prompt", -1L);
		LeanplumUtils.trackEvent("Invite friends prompt shown", 1.0);
	}

	/**
	 * Increases the number of times the home screen has been opened
	 */
	private void updateHomeScreenOpeningsCount() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.mContext);
		Editor editor = prefs.edit();
		int homeScreenOpenings = prefs.getInt(MAIN_SCREEN_OPENINGS_COUNT, 0);
		if (prefs.contains(MAIN_SCREEN_OPENINGS_COUNT)) {
			editor.remove(MAIN_SCREEN_OPENINGS_COUNT);
		}
		editor.putInt(MAIN_SCREEN_OPENINGS_COUNT, homeScreenOpenings + 1);
		editor.apply();
	}

	/**
	 * Left-drawer row for the logged user, drawn with a rounded picture, a blurred cover and the
	 * name. It is inserted at position 0.
	 */
	private class ProfileNavigationItem extends DrawerNavigationItem {
		private String mImageUrl;
		private String mDisplayName;
		private String mCoverPictureUrl;

		public ProfileNavigationItem(String imageUrl, String displayName, String coverPictureUrl, OnNavigationItemClickListener listener) {
			super(listener);
			this.mImageUrl = imageUrl;
			this.mDisplayName = displayName;
			this.mCoverPictureUrl = coverPictureUrl;
		}

		public String getImageUrl() {
			return this.mImageUrl;
		}

		public String getDisplayName() {
			return this.mDisplayName;
		}

		public String getCoverPictureUrl() {
			return this.mCoverPictureUrl;
		}
	}

	/**
	 * The click action of a row. DrawerItemClickListener stores the tapped position with set
	 * before calling onClick, so getPosition is valid inside onClick.
	 */
	private abstract class OnNavigationItemClickListener {
		private int mPosition;

		public void set(int position) {
			this.mPosition = position;
		}

		public int getPosition() {
			return this.mPosition;
		}

		public abstract void onClick();
	};

	/**
	 * Base row type that holds only its click action. NavigationAdapter picks the layout by
	 * subclass.
	 */
	private class DrawerNavigationItem {
		protected OnNavigationItemClickListener mListener;

		public DrawerNavigationItem(OnNavigationItemClickListener listener) {
			this.mListener = listener;
		}

		public OnNavigationItemClickListener getListener() {
			return this.mListener;
		}
	}

	/**
	 * Row with an icon resource and a label.
	 */
	private class SimpleNavigationItem extends DrawerNavigationItem {
		protected int mIconResId;
		protected String mName;

		public SimpleNavigationItem(int iconResId, String name, OnNavigationItemClickListener listener) {
			super(listener);
			this.mIconResId = iconResId;
			this.mName = name;
		}

		public int getIconResId() {
			return this.mIconResId;
		}

		public String getName() {
			return this.mName;
		}
	}

	/**
	 * Draws the two row kinds with separate layouts: view type 0 is the profile row and 1 a simple
	 * row. That way ListView hands back only recycled views inflated from the matching layout.
	 */
	private class NavigationAdapter extends ArrayAdapter<DrawerNavigationItem> {
		ArrayList<DrawerNavigationItem> mNavigationItems;
		private Context mContext;
		private int mResourceIdSimpleItem;
		private int mResourceIdProfileItem;
		/**
		 * Number of row view types reported to ListView.
		 */
		private final int MAX_VIEWS = 2;

		public NavigationAdapter(Context context, int resourceSimpleItem, int resourceProfileItem, List<DrawerNavigationItem> objects) {
			super(context, 0, objects);
			// Keeps the activity's own list object, so rows added to mNavigationItems show up
			// after notifyDataSetChanged.
			this.mNavigationItems = (ArrayList<DrawerNavigationItem>) objects;
			this.mContext = context;
			this.mResourceIdSimpleItem = resourceSimpleItem;
			this.mResourceIdProfileItem = resourceProfileItem;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			DrawerNavigationItem item = mNavigationItems.get(position);
			if (item instanceof SimpleNavigationItem) {
				view = bindSimpleNavigationView(view, parent, item);
				if (item.getListener() instanceof FragmentNavigationListener) {
					int fragmentId = ((FragmentNavigationListener) item.getListener()).getFragmentId();
					// Records which row opens this screen. After the profile row is inserted, the
					// positions are rewritten as rows redraw.
					mFramentIdToNavigationPosition[fragmentId] = position;
				}

			} else if (item instanceof ProfileNavigationItem) {
				view = bindProfileNavigationView(view, parent, item);
			}
			return view;
		}

		@Override
		public boolean isEnabled(int position) {
			boolean isEnabled = super.isEnabled(position);

			// Row 0 is always reported as enabled.
			if (position == 0) {
				isEnabled = true;
			}
			return isEnabled;
		}

		private View bindSimpleNavigationView(View view, ViewGroup parent, DrawerNavigationItem wrappedItem) {
			// Inflates only when there is no recycled view.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(this.mResourceIdSimpleItem, parent, false);
			}

			SimpleNavigationItem item = (SimpleNavigationItem) wrappedItem;

			ImageView iconView = (ImageView) view.findViewById(R.id.icon);
			TextView nameView = (TextView) view.findViewById(R.id.name);

			iconView.setImageResource(item.getIconResId());
			nameView.setText(item.getName());

			return view;

		}

		private View bindProfileNavigationView(View view, ViewGroup parent, DrawerNavigationItem wrappedItem) {
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(this.mResourceIdProfileItem, parent, false);
			}

			ProfileNavigationItem item = (ProfileNavigationItem) wrappedItem;

			ImageView iconView = (ImageView) view.findViewById(R.id.profile_picture_view);
			TextView nameView = (TextView) view.findViewById(R.id.name);

			ImageUtils.loadRoundedPictureImage(item.getImageUrl(), iconView);

			ImageView coverPictureView = (ImageView) view.findViewById(R.id.cover_picture);
			// if cover picture url is null, set the background color to something in order to prevent a weird animation upon blurring the image
			if (item.getCoverPictureUrl() != null) {
				ImageUtils.loadBlurredImage(this.mContext, item.getCoverPictureUrl(), "_nav_drawer_blurred", coverPictureView);
			} else {
				coverPictureView.setImageResource(R.color.bt_very_light_gray);
			}

			nameView.setText(item.getDisplayName());

			return view;

		}

		/**
		 * Any item that is not a simple row, meaning the profile row, gets type 0.
		 */
		private int getType(DrawerNavigationItem item) {
			int type = 0;
			if (item instanceof SimpleNavigationItem) {
				type = 1;
			}

			return type;
		}

		@Override
		public int getViewTypeCount() {
			return this.MAX_VIEWS;
		}

		@Override
		public int getItemViewType(int position) {
			int type = getType(this.mNavigationItems.get(position));
			return type;
		}
	}

	/**
	 * Passes a left-drawer tap to that row's listener together with its position, then closes the
	 * drawer. The listeners' delayed actions run while the drawer closes.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			DrawerNavigationItem item = MainFragmentActivity.this.mNavigationItems.get(position);
			item.getListener().set(position);
			item.getListener().onClick();
			MainFragmentActivity.this.mDrawerLayout.closeDrawer(MainFragmentActivity.this.mDrawerLeftList);
		}
	}

	/**
	 * Row action that starts an activity class 350 ms after the tap. CLEAR_TOP reuses an existing
	 * instance in the task and closes the activities above it.
	 */
	private class ActivityNavigationListener extends OnNavigationItemClickListener {
		private Context mContext;
		private Class<?> mClass;

		public ActivityNavigationListener(Context ctx, Class<?> cls) {
			super();
			this.mContext = ctx;
			this.mClass = cls;
		}

		@Override
		public void onClick() {
			final Intent intent = new Intent(this.mContext, this.mClass);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					try {
						Thread.sleep(440 - 90);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					startActivity(intent);
				}
			};
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}

			// The tapped row is unchecked and the last screen row checked again, because the shown
			// screen did not change.
			MainFragmentActivity.this.mDrawerLeftList.setItemChecked(getPosition(), false);
			MainFragmentActivity.this.mDrawerLeftList.setItemChecked(mLastClickedFragmentNavigationItem, true);
		}
	}

	/**
	 * Row action that shows a screen id 310 ms after the tap, on the back stack, and remembers
	 * this row as the checked one.
	 */
	private class FragmentNavigationListener extends OnNavigationItemClickListener {
		private final int mFragmentId;

		public FragmentNavigationListener(int fragmentId) {
			super();
			this.mFragmentId = fragmentId;
		}

		public int getFragmentId() {
			return this.mFragmentId;
		}

		@Override
		public void onClick() {
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					try {
						Thread.sleep(320 - 10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					showFragment(FragmentNavigationListener.this.mFragmentId, MainFragmentActivity.TAB_NONE, true);
					// Recorded after showFragment even when it returned early because the screen
					// was already shown.
					mLastClickedFragmentNavigationItem = getPosition();
				}
			};
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}

		}
	}

	/**
	 * Row action that posts a Runnable on a Handler of the tapping thread, 300 ms after the tap,
	 * and checks the last screen row again.
	 */
	private class ButtonNavigationListener extends OnNavigationItemClickListener {

		private Runnable mRunnable;

		public ButtonNavigationListener(Runnable runnable) {
			super();
			this.mRunnable = runnable;
		}

		@Override
		public void onClick() {
			new Handler().postDelayed(this.mRunnable, 300);

			MainFragmentActivity.this.mDrawerLeftList.setItemChecked(getPosition(), false);
			MainFragmentActivity.this.mDrawerLeftList.setItemChecked(mLastClickedFragmentNavigationItem, true);
		}
	}

	/**
	 * @return Returns true if the login successfully finished.
	 */
	public boolean isLoggedIn() {
		return this.mSuccessfulLogin;
	}

	/**
	 * This refreshes the notifications icon
	 */
	public void setNotificationsIcon() {
		int unreadNotificationsCount = PreferenceManager.getDefaultSharedPreferences(this.mContext).getInt("unread_notifications", 0);
		if (unreadNotificationsCount > 0) {
			mNotificationsButton.setIcon(R.drawable.ic_notifications_ab_highlighted);
		} else {
			mNotificationsButton.setIcon(R.drawable.ic_notifications_ab);
		}
	}

	/**
	 * Current value of the remote InitialScreenToOpen variable, SPLASH by default.
	 */
	public static Integer getInitialScreenIndex() {
		return sInitialScreenToOpen.value();
	}

}
