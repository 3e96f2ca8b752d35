/*
 * Shows the user's Facebook friends who use the app, with a follow or add button on each row and a
 * footer that opens the invite-friends prompt. A reload is posted 650 ms after the view is built.
 * reloadFriends clears all state and, if a valid Facebook access token exists, getFriendsInApp
 * fetches the friends and parses them on a background task. It then calls hideLoader, which
 * appends the adapter rows: a label, then one row per friend, and the same again for friends to
 * invite. Each row holds its own marked state through IHaveGuest. The "follow all" button marks
 * every unmarked row at once, sends one batch request, and unmarks those rows if the status is not
 * 2xx.
 */
package com.pelvador.craze.people;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvador.craze.CrazeApplication;
import com.pelvador.craze.R;
import com.pelvador.craze.entities.Guest;
import com.pelvador.craze.entities.Id;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.profile.ProfileFragmentActivity;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.ImageUtils;
import com.pelvador.craze.utilities.InitUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.pelvador.craze.utilities.Utils;
import com.pelvador.craze.widget.ActionButton;
import com.facebook.AccessToken;
import com.fourmob.poppyview.PoppyViewHelper;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PeopleToAddFragment extends BasePeopleFragment {
    protected static final String TAG = "PeopleFragment";

    private PeopleAdapter mPeopleAdapter;

    private ListView mPeoplesListView;
    private PoppyViewHelper mPoppyHelper;
    ActionBar mActionBar;
    /**
     * Cleared before super.onResume and set after super.onPause; the item click listener ignores
     * taps while it is true, so no profile activity is started from a paused fragment.
     */
    protected boolean mFragmentIsPaused;
    private Activity mActivity;
    private Context mContext;
    private View mFooterView;
    private MenuItem mRefreshButton;
    private Tracker mTracker;
    private String mTrackerScreenName;
    private View mNoPeopleFoundView;
    private View mInviteButton;
    private View mInviteButtonContainer;

    /**
     * Replaced with the parsed response list in getFriendsInApp rather than filled in place, and
     * cleared by reloadFriends; hideLoader reads it to build rows and decide whether the invite
     * container shows.
     */
    private ArrayList<Guest> mFacebookFriendsInApp;
    private ArrayList<Guest> mFriendsToInvite;

    /**
     * Provider ids of the friend-to-invite rows currently marked. Being a set, marking the same
     * friend twice adds one entry, and its size alone decides whether the invite container is
     * visible.
     */
    private HashSet<String> mUserIdsToInvite;

    /**
     * hideLoader builds rows only when at least one of these is true; with both false it empties
     * the adapter instead.
     */
    private boolean mFacebookFriendsInAppLoaded;
    private boolean mFriendsToInviteLoaded;
    /**
     * Stops getFriendsInApp from sending a second request while one is pending.
     */
    private boolean mRequestSent;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreate, so mContext is set by the time onCreate passes it to
        // InitUtils and reads the application's tracker.
        mActivity = activity;
        mContext = mActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Image loader init
        InitUtils.initializeImageLoader(mContext);

        mFacebookFriendsInApp = new ArrayList<>();
        mFriendsToInvite = new ArrayList<>();

        mUserIdsToInvite = new HashSet<>();

        mTracker = ((CrazeApplication) mActivity.getApplication()).getTracker();
        mTracker.enableAdvertisingIdCollection(true);
        // The type's system name followed by " Screen", the same rule
        // PeopleToAddFragmentAdapter.trackVisit uses, so analytics events from this screen match
        // its screen visits.
        mTrackerScreenName = getType().getSystemStringName() + " Screen";
        // Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called and the
        // refresh item does not work.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.people_to_add_fragment, container, false);
        mPeoplesListView = (ListView) rootView.findViewById(R.id.contacts_listview);


        // Inflated with no parent because the ListView attaches it. The footer also contains the
        // no-people-found view, so that message shows below any rows.
        mFooterView = inflater.inflate(R.layout.call_to_action_with_picture_for_footer, null, false);
        ((ImageView) mFooterView.findViewById(R.id.call_to_action_background)).setImageResource(R.drawable.ptr_friendship);
        ((ImageView) mFooterView.findViewById(R.id.call_to_action_icon)).setImageResource(R.drawable.ic_add_friends_call_to_action);
        ((TextView) mFooterView.findViewById(R.id.call_to_action_message)).setText(R.string.call_to_action_invite_friends);
        mFooterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showInviteFriendsPrompt(mTracker, mTrackerScreenName, mActivity, false);
            }
        });

        // Passing false for isSelectable keeps the footer out of item clicks; its own click
        // listener opens the invite prompt instead.
        mPeoplesListView.addFooterView(mFooterView, null, false);

        mNoPeopleFoundView = mFooterView.findViewById(R.id.no_people_found);
        ((TextView) mNoPeopleFoundView.findViewById(R.id.no_countent_found_text_view)).setText(R.string.information_no_facebook_friends);


        // PeopleAdapter keeps this same list as mPeople, and ArrayAdapter.add appends to it, so
        // rows added in hideLoader are what getView and getCount see.
        mPeopleAdapter = new PeopleAdapter(mContext, R.layout.guest_item_clickable, new ArrayList<IListItem>());
        mPeoplesListView.setAdapter(mPeopleAdapter);
        mPeoplesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!mFragmentIsPaused) {
                    IListItem item = (IListItem) parent.getItemAtPosition(position);
                    // Label rows open nothing. Every other row added in hideLoader is a
                    // FriendOnCraze or FriendToInvite, so the IHaveGuest cast holds, and the user
                    // goes to the profile screen as a serialized string under "SerializedUser".
                    if (!(item instanceof LabelItem)) {
                        IHaveGuest friend = (IHaveGuest) item;
                        Intent intent = new Intent(view.getContext(), ProfileFragmentActivity.class);
                        UserWrapper user = friend.getFriend().getUser();
                        String serializedUser = UserWrapper.serializeUser(user);
                        intent.putExtra("SerializedUser", serializedUser);
                        startActivity(intent);
                    }
                }
            }
        });

        // The activity's tab strip is handed to PoppyViewHelper together with the list.
        View tabs = mActivity.findViewById(R.id.tabs);


        // Poppy Help
        mPoppyHelper = new PoppyViewHelper(mActivity, PoppyViewHelper.PoppyViewPosition.TOP);
        mPoppyHelper.createPoppyViewOnListView(mPeoplesListView, tabs);

        // The tabs are shown only when row 0 or 1 is the first visible one, the same test showTabs
        // applies later.
        if (mPeoplesListView.getFirstVisiblePosition() < 2) {
            mPoppyHelper.showPoppyView();
        }

        mInviteButtonContainer = rootView.findViewById(R.id.invite_button_container);

        mInviteButton = rootView.findViewById(R.id.invite_button);

        TextView inviteButtonTextView = (TextView) mInviteButton.findViewById(R.id.button_text);
        inviteButtonTextView.setText(R.string.button_follow_all);
        mInviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mContext, R.string.information_following_users, Toast.LENGTH_LONG).show();
                // onPreExecute runs on the main thread, so rows are marked and the list
                // redrawn-ready before the request. The batch request runs on the worker thread.
                // onPostExecute rolls back only the rows this tap marked.
                new AsyncTask<Void, Void, Integer>(){
                    private final List<Id> targetIds = new ArrayList<>();
                    private final List<IHaveGuest> markedItems = new ArrayList<>();

                    @Override
                    protected void onPreExecute() {
                        for (int i = 0; i < mPeopleAdapter.getCount(); i++) {
                            if (mPeopleAdapter.getItem(i) instanceof IHaveGuest) {
                                IHaveGuest item = ((IHaveGuest)mPeopleAdapter.getItem(i));
                                // Only rows not yet added are collected, so a second tap sends
                                // just the rows still unmarked. FriendToInvite rows are IHaveGuest
                                // too, so they are marked here as well and their ids go into
                                // mUserIdsToInvite.
                                if (!item.isAdded()) {
                                    item.setAdded(true);
                                    item.getFriend().getUser().setIsFollowedByYou(true);
                                    Id targetId = item.getFriend().getId();
                                    targetIds.add(targetId);
                                    markedItems.add(item);
                                }
                            }
                        }
                    }

                    @Override
                    protected Integer doInBackground(Void... params) {
                        AtomicInteger statusCode = new AtomicInteger();
                        // statusCode is passed in to receive the response status, which is read
                        // back after this blocking call returns.
                        ODataClient.BatchClient.followManyFriends(mContext, targetIds).executeSynchronous(statusCode);

                        // The events carry the number of friends in the app and the number sent;
                        // with 10 friends of whom 3 are already added, these are 10 and 7.
                        LeanplumUtils.trackEvent("Follow all", mFacebookFriendsInApp.size(), mTrackerScreenName, targetIds.size());
                        AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Change friendship", "FollowAll", targetIds.size());
                        return statusCode.get();
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        // Any status outside 200–299, including 0, shows an error toast and
                        // unmarks the rows marked for this request. The rows are redrawn in both
                        // cases.
                        if (result < 200 || result >= 300) {
                            Toast.makeText(mContext, R.string.error_something_went_wrong, Toast.LENGTH_SHORT).show();
                            for (IHaveGuest item : markedItems) {
                                item.setAdded(false);
                                item.getFriend().getUser().setIsFollowedByYou(false);
                            }
                        }
                        mPeopleAdapter.notifyDataSetChanged();
                    }
                }.execute();
            }
        });

        // The reload runs on the main thread's handler 650 ms after the view is built and reuses
        // rootView to find the loader view.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadFriends(rootView);
            }
        }, 650);


        return rootView;
    }

    @Override
    public void onResume() {
        mFragmentIsPaused = false;
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mFragmentIsPaused = true;
    }

    private void handleNoPeopleFoundIndicator(boolean noPeopleFound) {
        if (noPeopleFound) {
            mNoPeopleFoundView.setVisibility(View.VISIBLE);
        } else {
            mNoPeopleFoundView.setVisibility(View.GONE);
        }
    }

    /**
     * Must clear the adapter before the fetch because hideLoader only appends rows; calling it
     * again without clearing would list each friend twice. Without a valid token, hideLoader runs
     * with both loaded flags false, so the adapter stays empty and the list shows only the footer.
     */
    private void reloadFriends(View view) {
        mFacebookFriendsInApp.clear();
        mFriendsToInvite.clear();
        mUserIdsToInvite.clear();
        mPeopleAdapter.clear();
        mPeopleAdapter.notifyDataSetChanged();

        mFacebookFriendsInAppLoaded = false;
        mFriendsToInviteLoaded = false;
        mInviteButtonContainer.setVisibility(View.GONE);
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null && !token.isExpired()) {
            // If a request is already pending, this does nothing, and the rows appear when that
            // pending response is parsed.
            getFriendsInApp(view);
        } else {
            hideLoader(view);
            mPeoplesListView.setVisibility(View.VISIBLE);
        }
    }

    private void getFriendsInApp(final View view) {
        // mRequestSent is cleared once the response is parsed or the request fails, so the next
        // reload can go through.
        if (!mRequestSent) {
            mRequestSent = true;
            ODataClient.getUsersUnaddedFriendsInApp(view.getContext(), 0, 100).execute(new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(final int statusCode, final String content) {
                    super.onSuccess(statusCode, content);
                    // Parsing runs off the main thread; onPostExecute runs back on it, so fields
                    // and views are changed only there.
                    new AsyncTask<Void, Void, ArrayList<Guest>>() {

                        @Override
                        protected ArrayList<Guest> doInBackground(Void... params) {
                            ArrayList<Guest> friendsInApp = Guest.parseDtoGuests(content, null);
                            return friendsInApp;
                        }

                        @Override
                        protected void onPostExecute(ArrayList<Guest> result) {
                            // An empty result shows the no-people message inside the footer.
                            handleNoPeopleFoundIndicator(result.size() == 0);
                            mFacebookFriendsInApp = result;
                            mFacebookFriendsInAppLoaded = true;
                            mRequestSent = false;
                            hideLoader(view);
                        }
                    }.execute();
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    super.onFailure(error, content);
                    // After reloadFriends both loaded flags are false, so hideLoader empties the
                    // adapter and only hides the loader; the list is not made visible here.
                    hideLoader(view);
                    mRequestSent = false;
                }
            });
        }
    }

    /**
     * Used only by the refresh menu item, just before reloadFriends, so the spinner shows while
     * the list is rebuilt.
     */
    private void showLoader(View view) {
        mNoPeopleFoundView.setVisibility(View.GONE);
        view.findViewById(R.id.loader_view).setVisibility(View.VISIBLE);
        mPeoplesListView.setVisibility(View.GONE);
    }

    private void hideLoader(View view) {
        if (mFacebookFriendsInAppLoaded || mFriendsToInviteLoaded) {
            // The second check below decides the final footer background: with 5 friends in the
            // app and none to invite, it ends transparent.
            if (mFacebookFriendsInApp.size() > 0) {
                mPeopleAdapter.add(new LabelItem(LabelItem.FRIENDS_ON_APP_LABEL));
                mFooterView.setBackgroundResource(R.color.white);
            } else {
                mFooterView.setBackgroundResource(R.color.transparent);
            }
            for (Guest friend : mFacebookFriendsInApp) {
                mPeopleAdapter.add(new FriendOnCraze(friend));
            }
            if (mFriendsToInvite.size() > 0) {
                mPeopleAdapter.add(new LabelItem(LabelItem.FRIENDS_TO_INVITE_LABEL));
                mFooterView.setBackgroundResource(R.color.white);
            } else {
                mFooterView.setBackgroundResource(R.color.transparent);
            }
            for (Guest friend : mFriendsToInvite) {
                mPeopleAdapter.add(new FriendToInvite(friend));
            }
            mPeopleAdapter.notifyDataSetChanged();
            mPeoplesListView.setVisibility(View.VISIBLE);
            // The follow-all container is shown whenever there is at least one friend in the app,
            // whether or not all are already followed.
            if (mFacebookFriendsInApp.size() > 0) {
                mInviteButtonContainer.setVisibility(View.VISIBLE);
            }
        } else {
            mPeopleAdapter.clear();
            mPeopleAdapter.notifyDataSetChanged();
        }
        view.findViewById(R.id.loader_view).setVisibility(View.GONE);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and inflated again on each prepare, and mRefreshButton is taken from
        // the new menu so the id comparison in onOptionsItemSelected matches.
        menu.clear();
        mActivity.getMenuInflater().inflate(R.menu.menu_people_to_add_fragment, menu);
        mActionBar = ((ActionBarActivity) mContext).getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setTitle(R.string.people);
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        mRefreshButton = menu.findItem(R.id.menu_refresh);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                break;
            default:
                // mRefreshButton is set in onPrepareOptionsMenu, which runs before any item can be
                // selected. The method returns false for every item, home included, so the event
                // is not marked as handled here.
                if (item.getItemId() == mRefreshButton.getItemId()) {
                    showLoader(getView());
                    reloadFriends(getView());
                }
                break;
        }
        return false;
    }

    @Override
    public void updateIfNecessary() {
        try {
            // Reloads only when the list has no rows. Before onCreateView has run, mPeopleAdapter
            // is null and the resulting NullPointerException is caught and printed.
            if (mPeopleAdapter.getCount() == 0) {
                reloadFriends(getView());
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showTabs() {
        // mPeoplesListView is null until onCreateView, so calls made before the view exists do
        // nothing.
        if (mPeoplesListView != null && mPeoplesListView.getFirstVisiblePosition() < 2)
            mPoppyHelper.showPoppyView();
    }



    private interface IListItem {
    }

    private class LabelItem implements IListItem {
        public static final int FRIENDS_ON_APP_LABEL = 0;
        public static final int FRIENDS_TO_INVITE_LABEL = 1;

        private int mType;

        public LabelItem(int type) {
            mType = type;
        }

        public int getTextResourceId() {
            int resourceId;
            // Any type other than FRIENDS_ON_APP_LABEL gets the invite label text.
            if (mType == FRIENDS_ON_APP_LABEL) {
                resourceId = R.string.label_facebook_friends_on_craze;
            } else {
                resourceId = R.string.label_friends_to_invite;
            }
            return resourceId;
        }
    }

    /**
     * Row for a friend who already uses the app; its initial state comes from the guest's follow
     * flag, and setAdded writes the new state through to the user object.
     */
    private class FriendOnCraze implements IListItem, IHaveGuest {
        private Guest mFriend;
        private boolean mAdded;

        public FriendOnCraze(Guest friend) {
            mFriend = friend;
            mAdded = friend.isFollowedByYou();
        }

        public Guest getFriend() {
            return mFriend;
        }

        public boolean isAdded() {
            return mAdded;
        }

        public void setAdded(boolean added) {
            mFriend.getUser().setIsFollowedByYou(added);
            mAdded = added;
        }

        @Override
        public void setButtonView(final ActionButton button) {

            Id targetId = getFriend().getId();

            // The row toggles only when the ActionButton reports success for its own action on
            // targetId, so a failed follow leaves the row state unchanged.
            button.setOnSuccessAfteClickListener(new Runnable() {
                @Override
                public void run() {
                    FriendOnCraze.this.setAdded(!FriendOnCraze.this.isAdded());
                }
            }, targetId);

            // The state is applied on every bind because ListView reuses row views and the button
            // may still show the previous row's state.
            button.setState(isAdded());
        }
    }

    /**
     * Row for a friend to invite. It starts unmarked, and marking goes through mUserIdsToInvite
     * rather than the server.
     */
    private class FriendToInvite implements IListItem, IHaveGuest {
        private Guest mFriend;
        private boolean mIsAdded;

        public FriendToInvite(Guest friend) {
            mFriend = friend;
            mIsAdded = false;
        }

        public Guest getFriend() {
            return mFriend;
        }

        public boolean isAdded() {
            return mIsAdded;
        }

        public void setAdded(boolean isAdded) {
            mIsAdded = isAdded;
            if (isAdded) {
                mUserIdsToInvite.add(getFriend().getId().getIdFromProvider());
            } else {
                mUserIdsToInvite.remove(getFriend().getId().getIdFromProvider());
            }
            // With two rows marked and one then unmarked, the size is 1 and the container stays
            // visible; it hides only when the set is empty.
            if (mUserIdsToInvite.size() > 0) {
                mInviteButtonContainer.setVisibility(View.VISIBLE);
            } else {
                mInviteButtonContainer.setVisibility(View.GONE);
            }
        }

        @Override
        public void setButtonView(final ActionButton button) {

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A plain click listener with no server call, so the button state is updated
                    // right after the toggle.
                    FriendToInvite.this.setAdded(!FriendToInvite.this.isAdded());
                    button.setState(FriendToInvite.this.isAdded());
                }
            });

            button.setState(isAdded());
        }
    }

    private interface IHaveGuest {
        Guest getFriend();

        boolean isAdded();

        void setAdded(boolean isAdded);

        void setButtonView(ActionButton button);
    }


    /**
     * Three row types. getViewTypeCount reports 3, so ListView hands getView a convertView only
     * from a row of the same type, which keeps the holder casts valid.
     */
    private class PeopleAdapter extends ArrayAdapter<IListItem> {
        private Context mContext;
        private List<IListItem> mPeople;

        private static final int LABEL = 0;
        private static final int FRIEND_ON_CRAZE = 1;
        private static final int FRIEND_TO_INVITE = 2;

        private static final int TYPE_MAX_COUNT = FRIEND_TO_INVITE + 1;


        public PeopleAdapter(Context context, int resource, List<IListItem> objects) {
            super(context, resource, objects);
            mPeople = objects;
            mContext = context;
            int backgroundColor = context.getResources().getColor(R.color.main_background);
        }

        private class ItemHolder {
            ActionButton followButton;
            ImageView userIconView;
            TextView userNameView;
        }

        private class LabelHolder {
            TextView titleView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView = convertView;

            // mPeople is the same list ArrayAdapter.add appends to, so position indexes the rows
            // in the order hideLoader added them.
            IListItem object = mPeople.get(position);

            int type = getItemViewType(position);

            if (type == LABEL) {
                if (rowView == null) {
                    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    LabelHolder labelHolder = new LabelHolder();
                    rowView = inflater.inflate(R.layout.label, parent, false);
                    labelHolder.titleView = (TextView) rowView.findViewById(R.id.title);
                    rowView.setTag(labelHolder);

                }
                LabelHolder labelHolder = (LabelHolder) rowView.getTag();
                LabelItem label = (LabelItem) object;
                labelHolder.titleView.setText(label.getTextResourceId());
            } else {
                if (rowView == null) {
                    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = inflater.inflate(R.layout.guest_item_clickable, parent, false);

                    ItemHolder itemHolder = new ItemHolder();
                    itemHolder.followButton = (ActionButton) rowView.findViewById(R.id.follow_button);
                    itemHolder.userIconView = (ImageView) rowView.findViewById(R.id.guest_icon);
                    itemHolder.userNameView = (TextView) rowView.findViewById(R.id.persons_name);
                    rowView.setTag(itemHolder);

                }
                ItemHolder itemHolder = (ItemHolder) rowView.getTag();

                // Set on every bind because the recycled button may have been bound with a
                // different row.
                itemHolder.followButton.setTrackerInfo(mTracker, mTrackerScreenName);

                Guest user = ((IHaveGuest)object).getFriend();

                String imageUrl = user.getPictureUrl();
                ImageUtils.loadRoundedPictureImage(imageUrl,
                        itemHolder.userIconView,
                        R.drawable.ic_user);

                itemHolder.userNameView.setText(user.getDisplayName());
                // Friends in the app get a follow button and friends to invite a plus button.
                if (object instanceof FriendOnCraze) {
                    itemHolder.followButton.setButtonType(ActionButton.ButtonType.FOLLOW);
                } else {
                    itemHolder.followButton.setButtonType(ActionButton.ButtonType.PLUS);
                }

                ((IHaveGuest) object).setButtonView(itemHolder.followButton);

            }
            return rowView;
        }

        @Override
        public int getCount() {
            return mPeople != null ? mPeople.size() : 0;
        }


        @Override
        public int getItemViewType(int position) {
            // -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, used for a position past the end or an
            // item of an unknown class. The three classes are unrelated, so the order of the
            // checks does not change the result.
            int type = -1;
            if (getCount() > position) {
                final IListItem object = getItem(position);
                if (object instanceof FriendToInvite) {
                    type = FRIEND_TO_INVITE;
                } else if (object instanceof FriendOnCraze) {
                    type = FRIEND_ON_CRAZE;
                } else if (object instanceof LabelItem) {
                    type = LABEL;
                }
            }
            return type;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }
    }
}
