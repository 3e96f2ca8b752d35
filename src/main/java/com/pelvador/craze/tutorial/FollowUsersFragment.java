/*
 * Tutorial screen that lists the user's friends already in the app who are not yet followed, lets
 * them follow each one or all at once, and offers an invite prompt in the list footer. Shortly
 * after the view is built, reloadFriends resets all list state and, only with a live Facebook
 * access token, requests the friends, parses them off the main thread and fills the adapter
 * through hideLoader. Each row wraps a Guest in a FriendOnCraze that holds its follow state; when
 * a row's follow button succeeds, setAdded updates the shared follow count and recolours the
 * header. Once a followed row is bound, its notification button may start a showcase that is shown
 * at most once per fragment instance and is skipped when the tutorial is already marked done. The
 * next button hands control to another fragment through the start handler.
 */
package com.pelvador.craze.tutorial;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvador.craze.CrazeApplication;
import com.pelvador.craze.MainFragmentActivity;
import com.pelvador.craze.R;
import com.pelvador.craze.entities.Guest;
import com.pelvador.craze.entities.Id;
import com.pelvador.craze.home.StartFragmentHandler;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.people.BasePeopleFragment;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.ImageUtils;
import com.pelvador.craze.utilities.InitUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.pelvador.craze.utilities.TutorialUtils;
import com.pelvador.craze.utilities.Utils;
import com.pelvador.craze.widget.ActionButton;
import com.facebook.AccessToken;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class FollowUsersFragment extends Fragment {

    protected static final String TAG = "PeopleFragment";

    ActionBar mActionBar;
    private View mActionButton;

    private TextView mHeaderMessageView;
    private MenuItem mRefreshButton;
    /**
     * True only after a successful response has been parsed; hideLoader reads it to decide between
     * filling the adapter and clearing it.
     */
    private boolean mFacebookFriendsInAppLoaded;
    private PeopleAdapter mPeopleAdapter;
    private Context mContext;
    private ListView mPeoplesListView;
    private HashSet<String> mUserIdsToInvite;
    private MainFragmentActivity mActivity;
    /**
     * Guards getFriendsInApp so one friends request is in flight at a time; reset after parsing
     * succeeds or after a failure.
     */
    private boolean mRequestSent;
    private View mHeaderView;
    private ArrayList<Guest> mFacebookFriendsInApp;
    /**
     * Net follow toggles since the last reload; rows that arrive already followed are not counted.
     * Its sign picks the header colour and message in setAdded.
     */
    private int mFollowedPeopleCount;
    private View mNextButton;
    /**
     * The next button sets the fragment id on this handler before running it, and run passes that
     * id, -1 and the back-stack flag to the host activity.
     */
    private StartFragmentHandler mStartFragmentHandler = new StartFragmentHandler() {
        @Override
        public void run() {
            mActivity.showFragment(getFragmentId(), -1, getAddToBackStack());
        }
    };
    /**
     * Set as soon as showTutorial is called, so repeated row bindings cannot queue a second
     * showcase in this fragment instance.
     */
    public boolean mShownBeforeInScreen;
    protected boolean mFragmentIsPaused;
    private BasePeopleFragment.PeopleFragmentType mFragmentType;
    private View mFooterView;

    private Tracker mTracker;

    private String mTrackerScreenName;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must be a MainFragmentActivity, or this cast throws; onCreate and all click
        // handlers use mActivity and mContext set here.
        mActivity = (MainFragmentActivity) activity;
        mContext = mActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any row binds, since getView loads pictures through ImageUtils.
        InitUtils.initializeImageLoader(mContext);

        mFacebookFriendsInApp = new ArrayList<Guest>();
        mUserIdsToInvite = new HashSet<String>();

        mTracker = ((CrazeApplication) mActivity.getApplication()).getTracker();
        mTracker.enableAdvertisingIdCollection(true);

        mTrackerScreenName = mContext.getResources().getString(R.string.analytics_tutorial_follow_friends);

        // Without this, onPrepareOptionsMenu and onOptionsItemSelected are never called and the
        // refresh item does nothing.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.tutorial_add_friends, container, false);

        mPeoplesListView = (ListView) view.findViewById(R.id.contacts_listview);

        mHeaderView = view.findViewById(R.id.call_to_action_container);
        mHeaderMessageView = (TextView) view.findViewById(R.id.message);

        mActionButton = view.findViewById(R.id.invite_button);
        ((TextView) mActionButton.findViewById(R.id.button_text)).setText(R.string.button_follow_all);

        mFooterView = inflater.inflate(R.layout.call_to_action_with_picture_for_footer, null, false);
        ((ImageView) mFooterView.findViewById(R.id.call_to_action_background)).setImageResource(R.drawable.ptr_friendship);
        ((ImageView) mFooterView.findViewById(R.id.call_to_action_icon)).setImageResource(R.drawable.ic_add_friends_call_to_action);
        ((TextView) mFooterView.findViewById(R.id.call_to_action_message)).setText(R.string.call_to_action_invite_friends);
        mHeaderMessageView.setText(R.string.call_to_action_follow_friends);

        // Follow-all stays hidden until handleNoPeopleFoundIndicator sees a non-empty result.
        mActionButton.setVisibility(View.GONE);

        mFooterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showInviteFriendsPrompt(mTracker, mTrackerScreenName, mActivity, false);
            }
        });
        // Added before setAdapter, which older Android versions require for footers; the false
        // argument makes the footer itself unselectable while its click listener still works.
        mPeoplesListView.addFooterView(mFooterView, null, false);

        // The adapter starts empty and keeps this same list, so getView reads exactly the items
        // that add and clear change.
        mPeopleAdapter = new PeopleAdapter(mContext, R.layout.guest_item_clickable, new ArrayList<FriendOnCraze>());
        mPeoplesListView.setAdapter(mPeopleAdapter);

        mActionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Toast.makeText(mContext, R.string.information_following_users, Toast.LENGTH_LONG).show();

                // Only rows not yet followed are sent; for example, five rows with two already
                // followed yield three ids.
                final List<Id> targetIds = new ArrayList<Id>();

                for (int i=0; i < mPeopleAdapter.getCount(); i++){
                    FriendOnCraze item = mPeopleAdapter.getItem(i);
                    if(!item.isAdded()){
                        Id targetId = item.getFriend().getId();
                        targetIds.add(targetId);
                    }
                }

                // The batch call blocks inside doInBackground and writes the HTTP status into the
                // AtomicInteger holder.
                new AsyncTask<Void, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Void... params) {
                        AtomicInteger statusCode = new AtomicInteger();
                        ODataClient.BatchClient.followManyFriends(mContext, targetIds).executeSynchronous(statusCode);

                        // Both events record how many ids were sent; Leanplum also records how
                        // many friends were loaded.
                        LeanplumUtils.trackEvent("Follow all", mFacebookFriendsInApp.size(), mTrackerScreenName, targetIds.size());
                        AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Change friendship", "FollowAll", targetIds.size());

                        return statusCode.get();
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        // Any status outside 200 to 299 is a failure, including a status left at
                        // the holder's initial 0.
                        if(result < 200 || result >= 300){
                            Toast.makeText(mContext, R.string.error_something_went_wrong,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // Each row not yet followed goes through setAdded, which raises the
                            // follow count once per row and recolours the header.
                            for (int i=0; i < mPeopleAdapter.getCount(); i++){
                                FriendOnCraze item = mPeopleAdapter.getItem(i);
                                if(!item.isAdded()){
                                    item.setAdded(true);
                                    item.getFriend().getUser().setIsFollowedByYou(true);
                                }
                            }
                            mPeopleAdapter.notifyDataSetChanged();
                        }
                    }
                }.execute();
            }
        });
        mNextButton = view.findViewById(R.id.next_button);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The handler reads this id when run is called, so it must be set first.
                mStartFragmentHandler.setFragmentId(9);

                mStartFragmentHandler.run();
            }
        });
        // The first load runs 650 ms after the view is created, on the main thread, using the view
        // captured here.
        final android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadFriends(view);
            }
        }, 650);

        return view;
    }

    @Override
    public void onResume() {

        // Screen views are reported on every resume, not only on first display.
        AnalyticsUtils.trackScreen(mContext, mTracker, mTrackerScreenName);
        LeanplumUtils.trackScreen(mTrackerScreenName);
        mFragmentIsPaused = false;
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        mFragmentIsPaused = true;
    }

    /**
     * Empty results turn the header red and hide follow-all; a non-empty result restores the
     * follow message and shows follow-all but leaves the header colour unchanged.
     */
    private void handleNoPeopleFoundIndicator(boolean noPeopleFound){
        if(noPeopleFound){
            mHeaderMessageView.setText(R.string.call_to_action_no_friends_found);
            mHeaderView.setBackgroundColor(mContext.getResources().getColor(R.color.call_to_action_red));
            mActionButton.setVisibility(View.GONE);
        } else {
            mHeaderMessageView.setText(R.string.call_to_action_follow_friends);
            mActionButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets every piece of list state, including the follow count, so hideLoader can append rows
     * without duplicates.
     */
    private void reloadFriends(View view) {
        mFacebookFriendsInApp.clear();
        mUserIdsToInvite.clear();
        mPeopleAdapter.clear();
        mPeopleAdapter.notifyDataSetChanged();
        mActionButton.setVisibility(View.GONE);
        mFacebookFriendsInAppLoaded = false;
        mFollowedPeopleCount = 0;

        AccessToken token = AccessToken.getCurrentAccessToken();
        // Without a usable token no request is made, and hideLoader, seeing the loaded flag false,
        // leaves an empty list visible.
        if(token != null && !token.isExpired()) {
            getFriendsInApp(view);
        } else {
            hideLoader(view);
        }
    }

    private void getFriendsInApp(final View view){
        // If a request is already in flight this call does nothing, so a refresh during a load
        // clears the list and relies on the pending response to refill it.
        if(!mRequestSent) {
            mRequestSent = true;

            ODataClient.getUsersUnaddedFriendsInApp(view.getContext(), 0, 100)
                    .execute(new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(final int statusCode, final String content) {
                            super.onSuccess(statusCode, content);
                            // Parsing runs on a background thread, and onPostExecute updates the
                            // views back on the main thread.
                            new AsyncTask<Void, Void, ArrayList<Guest>>(){
                                @Override
                                protected ArrayList<Guest> doInBackground(Void... params) {
                                    ArrayList<Guest> friendsInApp = Guest.parseDtoGuests(content, null);
                                    return friendsInApp;
                                }

                                @Override
                                protected void onPostExecute(ArrayList<Guest> result) {
                                    // The loaded flag must be true before hideLoader runs, or
                                    // hideLoader would clear the adapter instead of filling it.
                                    handleNoPeopleFoundIndicator(result.size() == 0);
                                    // The list reference is replaced, not refilled, so the list
                                    // cleared in reloadFriends is not the one read here.
                                    mFacebookFriendsInApp = result;
                                    mFacebookFriendsInAppLoaded = true;
                                    hideLoader(view);
                                    mRequestSent = false;
                                }
                            }.execute();
                        }

                        @Override
                        public void onFailure(final Throwable error, final String content) {
                            super.onFailure(error, content);

                            // The loaded flag is still false from reloadFriends, so hideLoader
                            // clears the adapter and shows an empty list.
                            hideLoader(view);
                            mRequestSent = false;
                        }
                    });
        }
    }

    /**
     * Called only from the refresh item, just before reloadFriends; the first load shows whatever
     * the layout shows initially.
     */
    private void showLoader(final View view) {
        view.findViewById(R.id.loader_view).setVisibility(View.VISIBLE);
        mPeoplesListView.setVisibility(View.GONE);
    }

    /**
     * Appends each friend to the adapter, so it depends on reloadFriends having cleared the
     * adapter first.
     */
    private void hideLoader(final View view) {
        if(mFacebookFriendsInAppLoaded){
            for (Guest friend : mFacebookFriendsInApp) {
                mPeopleAdapter.add(new FriendOnCraze(friend));
            }
            mPeopleAdapter.notifyDataSetChanged();
        } else {
            mPeopleAdapter.clear();
            mPeopleAdapter.notifyDataSetChanged();
        }

        // Loader and list visibility are swapped whether or not data arrived.
        view.findViewById(R.id.loader_view).setVisibility(View.GONE);
        mPeoplesListView.setVisibility(View.VISIBLE);
    }

    // region Tutorial
    private void showTutorial(final View button) {
        // The flag is set before posting so that later bindings see it right away; the runnable is
        // posted to the button's queue and runs after the current binding finishes.
        mShownBeforeInScreen = true;
        button.post(new Runnable() {
            @Override
            public void run() {

                new ShowcaseView.Builder(mActivity)
                        .setTarget(new ViewTarget(button))
                        .setContentTitle(R.string.tutorial_title_subscribe_for_friends)
                        .setContentText(R.string.tutorial_message_subscribe_for_friends)
                        .setStyle(R.style.CustomShowcaseTheme)
                        .setShowcaseEventListener(new OnShowcaseEventListener() {
                            @Override
                            public void onShowcaseViewShow(ShowcaseView showcaseView) {
                                // The list ignores touches while the showcase is visible and is
                                // re-enabled only once the showcase has fully hidden.
                                mPeoplesListView.setEnabled(false);
                            }

                            @Override
                            public void onShowcaseViewHide(ShowcaseView showcaseView) {

                                // Marking the tutorial done here makes checkIfTutorialIsDone stop
                                // it in later fragment instances as well.
                                TutorialUtils.markTutorialAsDone(mContext, FollowUsersFragment.TUTORIAL_SHOW_CASE_ID);


                            }

                            @Override
                            public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                                mPeoplesListView.setEnabled(true);
                            }
                        })
                        .build();
            }
        });
    }
    // end region

    // region menu
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every prepare, so mRefreshButton is fetched again and always
        // refers to the current item.
        menu.clear();
        mActivity.getMenuInflater().inflate(R.menu.menu_people_to_add_fragment, menu);
        mActionBar = mActivity.getSupportActionBar();
        mActionBar.setHomeButtonEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setTitle(R.string.follow_friends);
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        mRefreshButton = menu.findItem(R.id.menu_refresh);
    }

    /**
     * The same key is used to check and to mark the showcase tutorial.
     */
    public static final int TUTORIAL_SHOW_CASE_ID = 2;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                break;
            default:
                // Relies on onPrepareOptionsMenu having set mRefreshButton; the loader is shown
                // before reloadFriends clears the list.
                if (item.getItemId() == mRefreshButton.getItemId()) {
                    showLoader(getView());
                    reloadFriends(getView());
                }
                break;
        }
        // Returns false for every item, including refresh.
        return false;
    }
    // end region

    private class PeopleAdapter extends ArrayAdapter<FriendOnCraze> {

        private Context mContext;
        private List<FriendOnCraze> mPeople;
        private ColorDrawable mMainBackgroundDrawable;

        public PeopleAdapter(Context context, int resource, List<FriendOnCraze> objects) {
            super(context, resource, objects);
            mPeople = objects;
            mContext = context;
            @ColorInt int mainBackgroundColor = context.getResources().getColor(R.color.main_background);
            mMainBackgroundDrawable = new ColorDrawable(mainBackgroundColor);
        }

        /**
         * No row is clickable; taps are handled only by the buttons inside each row.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * Recycles rows through an ItemHolder stored as the view tag, then rebinds every field,
         * because a reused row still shows the previous friend's data.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            final FriendOnCraze object = mPeople.get(position);

            if (rowView == null) {
                LayoutInflater inflater =
                        (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.guest_item_clickable, parent, false);
                ItemHolder itemHolder = new ItemHolder();
                itemHolder.followButton = (ActionButton) rowView.findViewById(R.id.follow_button);
                itemHolder.notificationButton = (ActionButton) rowView.findViewById(R.id.notification_button);

                itemHolder.userIconView = (ImageView) rowView.findViewById(R.id.guest_icon);
                itemHolder.userNameView = (TextView) rowView.findViewById(R.id.persons_name);

                rowView.setTag(itemHolder);
            }
            ItemHolder itemHolder = (ItemHolder) rowView.getTag();
            itemHolder.followButton.setTrackerInfo(mTracker, mTrackerScreenName);

            Guest user = object.getFriend();
            // prevent image view reusing
            itemHolder.userIconView.setImageDrawable(null);
            // A plain background-colour drawable fills the icon while the rounded picture loads,
            // with ic_user as the fallback.
            itemHolder.userIconView.setImageDrawable(mMainBackgroundDrawable);
            final String imageUrl = user.getPictureUrl();
            ImageUtils.loadRoundedPictureImage(imageUrl, itemHolder.userIconView, R.drawable.ic_user);
            itemHolder.userNameView.setText(user.getDisplayName());

            itemHolder.followButton.setButtonType(ActionButton.ButtonType.FOLLOW);

            itemHolder.notificationButton.setButtonType(ActionButton.ButtonType.NOTIFICATION);
            itemHolder.notificationButton.setTrackerInfo(mTracker, mTrackerScreenName);

            // Listeners are replaced on every bind, so a recycled button always acts on this row's
            // friend.
            object.setButtonView(itemHolder.followButton);
            object.setNotificationButton(itemHolder.notificationButton);

            return rowView;
        }

        private class ItemHolder {
            ImageView userIconView;
            TextView userNameView;
            ActionButton followButton;
            ActionButton notificationButton;
        }
    }

    /**
     * Inner, non-static class, so its setters change the fragment's follow count, header views and
     * adapter directly.
     */
    private class FriendOnCraze {

        private Guest mFriend;
        private boolean mAdded;

        public FriendOnCraze(final Guest friend) {
            mFriend = friend;
            // Initial state comes from the server flag and does not change mFollowedPeopleCount.
            mAdded = friend.isFollowedByYou();
        }

        public Guest getFriend() {
            return mFriend;
        }

        public boolean isAdded() {
            return mAdded;
        }

        /**
         * Worked example: with the count at 0, a follow makes it 1 and the header turns green with
         * the notifications message; an unfollow brings it back to 0 with the darker accent colour
         * and the follow message. Unfollowing a row that loaded already followed takes the count
         * from 0 to -1, which still selects the second branch.
         */
        public void setAdded(boolean added) {
            mFriend.getUser().setIsFollowedByYou(added);
            mAdded = added;
            if(added) {
                mFollowedPeopleCount++;
                if(mFollowedPeopleCount > 0) {
                    mHeaderView.setBackgroundColor(mContext.getResources().getColor(R.color.call_to_action_green));
                    mHeaderMessageView.setText(R.string.call_to_action_subscribe_for_notifications);
                }
            } else {
                mFollowedPeopleCount--;
                if(mFollowedPeopleCount <= 0) {
                    mHeaderView.setBackgroundColor(mContext.getResources().getColor(R.color.accent_color_darker));
                    mHeaderMessageView.setText(R.string.call_to_action_follow_friends);
                }
            }
            // Redraws the list so this row's notification button appears or disappears to match
            // the new state.
            mPeopleAdapter.notifyDataSetChanged();
        }

        public void setButtonView(final ActionButton button){
            Id targetId = getFriend().getId();

            // Runs only after the button reports success for targetId, and flips this row's follow
            // state.
            button.setOnSuccessAfteClickListener(new Runnable() {
                @Override
                public void run() {
                    setAdded(!isAdded());
                }
            }, targetId);
            button.setState(isAdded());
        }

        public void setNotificationButton(ActionButton button) {
            Id targetId = getFriend().getId();

            button.setOnSuccessAfteClickListener(new Runnable() {
                @Override
                public void run() {
                }
            }, targetId);
            button.setState(button.getState());

            // The notification button is shown only on followed rows, and the first such binding
            // can start the showcase unless the tutorial is already done.
            if(isAdded()) {
                button.setVisibility(View.VISIBLE);
                if (!TutorialUtils.checkIfTutorialIsDone(mContext, TUTORIAL_SHOW_CASE_ID)
                        && !mShownBeforeInScreen) {
                    showTutorial(button);
                }
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }

    public void setFragmentType(BasePeopleFragment.PeopleFragmentType type) {
        mFragmentType = type;
    }
}
