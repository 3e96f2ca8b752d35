package com.pelvador.craze.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.pelvador.craze.CrazeApplication;
import com.pelvador.craze.R;
import com.pelvador.craze.entities.AllCategories;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.Id;
import com.pelvador.craze.entities.PlanWrapper;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.event.EventFragmentActivity;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.intents.PlanDetailsFragmentActivity;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.profile.ProfilePageAdapter.ActivityAdapterType;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.CustomLeanplumActivity;
import com.pelvador.craze.utilities.InitUtils;
import com.pelvador.craze.utilities.Keys;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.pelvador.craze.utilities.Utils;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Arrays;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * A user's profile: the user info row, then the user's activity, loaded page by page. The user
 * comes serialized under "SerializedUser" or, from a push, as the ids under
 * "Id2"/"user_id_from_provider"/"user_provider", and is fetched again from the server. Going back
 * returns result 235 with the user and the list_index the screen was opened with.
 */
public class ProfileFragmentActivity extends CustomLeanplumActivity
                                     implements SwipeRefreshLayout.OnRefreshListener {
    private Context mContext;
    private UserWrapper mUser;
    private UserInfoElement mUserInfoElement;
    private boolean mIsFacebookUser;
    private boolean mIsOpenedFromPopularScreen;

    private ActionBar mActionBar;
    private SwipeRefreshLayout mPullToRefreshView;
    private StickyListHeadersListView mActivityListView;

    // Google analytics variables.
    private Tracker mTracker;
    private String mTrackerScreenName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_activity);
        mContext = this;

        mTracker = ((CrazeApplication) getApplication()).getTracker();
        mTrackerScreenName = getResources().getString(R.string.analytics_profile_screen_name);

        InitUtils.initializeImageLoader(mContext);
        if (!AllCategories.categoriesAreInitialized())
            AllCategories.loadCategoriesFromStorage(mContext);

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);

        mActivityListView = (StickyListHeadersListView) findViewById(R.id.profile_pull_listview);
        mActivityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleActivityElementClick(parent.getItemAtPosition(position), position);
            }
        });

        mPullToRefreshView = (SwipeRefreshLayout) findViewById(R.id.ptr_layout);
        mPullToRefreshView.setOnRefreshListener(this);

        Intent intent = getIntent();
        mIsFacebookUser = intent.getBooleanExtra("isFacebookUser", false);
        mIsOpenedFromPopularScreen = intent.getBooleanExtra("isOpenedFromPopularScreen", false);
        // A guest who came from Facebook has no profile on the server, so nothing is refreshed.
        mPullToRefreshView.setEnabled(!mIsFacebookUser);

        // With a serialized user the screen is filled at once and then refreshed. With ids only,
        // the list stays empty until the user arrives.
        if (intent.hasExtra("SerializedUser")) {
            mUser = UserWrapper.parseUser(intent.getStringExtra("SerializedUser"));
            bindUser();
        } else {
            Id userId = Id.getIdFromIntent(intent, "Id2", "user_id_from_provider", "user_provider");
            mUser = new UserWrapper(userId, null, null, null);
        }

        // Opening from a notification lowers the local unread count and marks that notification
        // read on the server.
        if (intent.hasExtra("notification_id")) {
            long notificationId = intent.getLongExtra("notification_id", -1L);
            Utils.decreaseUnreadNotificationsCount(PreferenceManager.getDefaultSharedPreferences(mContext));
            ODataClient.markNotificationsAsRead(mContext, Arrays.asList(notificationId)).execute();
        }
        if (intent.getBooleanExtra("openedFromNotification", false)) {
            LeanplumUtils.trackNotificationEvent("Notification opened", intent.getStringExtra("notificationAction"));
        }

        if (!mIsFacebookUser) {
            mPullToRefreshView.setRefreshing(true);
            refreshInfo();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsUtils.trackScreen(mContext, mTracker, mTrackerScreenName);
        LeanplumUtils.trackProfileScreen(mTrackerScreenName, mIsOpenedFromPopularScreen);
    }

    @Override
    public void onRefresh() {
        refreshInfo();
    }

    /**
     * Fetches the user again and rebuilds the list from the fresh copy. A failure keeps the list
     * as it is.
     */
    private void refreshInfo() {
        ODataClient.getUser(mContext, mUser.getUserId()).execute(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                mUser = UserWrapper.parseDtoUser(content);
                bindUser();
                mPullToRefreshView.setRefreshing(false);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                Toast.makeText(mContext, R.string.error_something_went_wrong, Toast.LENGTH_SHORT).show();
                mPullToRefreshView.setRefreshing(false);
            }
        });
    }

    /**
     * In PROFILE mode the endless adapter puts the user info row first and then loads the user's
     * activity as the list is scrolled. The user info row keeps the user as changed by its follow
     * and notifications buttons (a server copy after each change).
     */
    private void bindUser() {
        ProfilePageAdapter profilePageAdapter = new ProfilePageAdapter(mContext,
                new ArrayList<ProfilePageElement>(), ActivityAdapterType.PROFILE);
        // The user info row shows its follow and notifications requests on this view.
        profilePageAdapter.setPullToRefreshView(mPullToRefreshView);
        EndlessActivityAdapter activityAdapter = new EndlessActivityAdapter(this, mContext, mTracker,
                mTrackerScreenName, profilePageAdapter, mUser, mStartActivityHandler, null,
                ActivityAdapterType.PROFILE);
        mUserInfoElement = (UserInfoElement) profilePageAdapter.getItem(0);
        mUserInfoElement.setIsFacebookUser(mIsFacebookUser);
        mActivityListView.setAdapter(activityAdapter);

        mActionBar.setTitle(mUser.getDisplayName());
    }

    private void handleActivityElementClick(Object element, int position) {
        Intent intent = null;
        if (element instanceof EventActivityElement) {
            EventWrapper event = ((EventActivityElement) element).getEventActivity().getEvent();
            intent = new Intent(mContext, EventFragmentActivity.class);
            EventWrapper.addInfoToIntent(intent, event, position, Keys.PROFILE_FRAGMENT);
        } else if (element instanceof FollowActivityElement) {
            UserWrapper user = ((FollowActivityElement) element).getFollowedUser().getUser();
            intent = new Intent(mContext, ProfileFragmentActivity.class);
            UserWrapper.addInfoToIntent(intent, user, position);
        } else if (element instanceof PlanElement) {
            PlanWrapper plan = ((PlanElement) element).getPlanActivity().getPlan();
            intent = new Intent(mContext, PlanDetailsFragmentActivity.class);
            PlanWrapper.addInfoToIntent(intent, plan, position);
        }

        // The user info row opens nothing.
        if (intent != null) {
            startActivity(intent);
        }
    }

    private StartActivityHandler mStartActivityHandler = new StartActivityHandler() {
        @Override
        public void run() {
            ProfileFragmentActivity.this.startActivity(getIntent());
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            closeActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    /**
     * Returns result 235 with the user as the user info row last knew it (or as opened, before it
     * is shown) and the list_index the screen was opened with (0 if none).
     */
    private void closeActivity() {
        Intent intent = new Intent();
        UserWrapper user = mUserInfoElement != null ? mUserInfoElement.getUser() : mUser;
        intent.putExtra("SerializedUser", UserWrapper.serializeUser(user));
        intent.putExtra("list_index", getIntent().getIntExtra("list_index", 0));
        setResult(Keys.RESULT_CODE_USER_UPDATED, intent);
        finish();
    }
}
