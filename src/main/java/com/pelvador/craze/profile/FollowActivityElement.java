/*
 * Renders one follow activity row: the action name and time, the followed user's rounded picture
 * and name, and a follow button. Child views are cached in a ViewHolder kept as the row's tag, and
 * every field is rebound on each createView call. The button is hidden when the followed user is
 * the signed-in user. Otherwise it is shown and toggles the follow state held on the followed user
 * object.
 */
package com.pelvador.craze.profile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.craze.R;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.utilities.ImageUtils;
import com.pelvador.craze.widget.ActionButton;
import com.google.android.gms.analytics.Tracker;

public class FollowActivityElement extends ProfilePageElement {
    private static final String TAG = "FollowedNotificationElement";
    private FollowedActivity mFollowedUser;
    private int mResourceId = R.layout.activity_list_item_user;
    private boolean mHasDivider = true;
    private Tracker mTracker;
    private String mTrackerScreenName;

    private class ViewHolder {
        TextView activityTypeView;
        TextView activityDateView;
        ImageView pictureView;
        TextView nameView;
        ActionButton followButtonView;
    }

    private FollowActivityElement() {
    }

    /**
     * Tracker and screen name are handed to the follow button for analytics; position 1 switches
     * to the no-divider layout.
     */
    public FollowActivityElement(Tracker tracker, String trackerScreenName, FollowedActivity user, int adapterPosition) {
        this();

        // initialize activity item
        this.mFollowedUser = user;

        mTracker = tracker;
        mTrackerScreenName = trackerScreenName;

        // By default activity item has a divider
        if (adapterPosition == 1) {
            mHasDivider = false;
            mResourceId = R.layout.activity_list_item_user_no_divider;
        }
    }

    public FollowedActivity getFollowedUser() {
        return mFollowedUser;
    }

    @Override
    public View createView(View view, LayoutInflater inflater, ViewGroup parent) {
        View result = view;

        // Inflates and caches child views only when no recycled row was passed in.
        if (view == null) {
            result = inflater.inflate(mResourceId, parent, false);

            ViewHolder holder = new ViewHolder();

            holder.activityTypeView = (TextView) result.findViewById(R.id.activity_type_name);
            holder.activityDateView = (TextView) result.findViewById(R.id.activity_date);
            holder.pictureView = (ImageView) result.findViewById(R.id.guest_icon);
            holder.nameView = (TextView) result.findViewById(R.id.persons_name);
            holder.followButtonView = (ActionButton) result.findViewById(R.id.follow_button);

            result.setTag(holder);
        }

        ViewHolder viewHolder = (ViewHolder) result.getTag();

        String activityTypeName = mFollowedUser.getActionType().getName(result.getContext(), true);

        viewHolder.activityTypeView.setText(activityTypeName);

        String activityDate = formatActivityDate(result.getContext(), mFollowedUser.getActivityDate());

        viewHolder.activityDateView.setText(activityDate);

        // check if we are user that is followed
        UserWrapper loggedUser = UserWrapper.getCurrentUser(result.getContext());

        // Compares user ids, so the button appears for any user other than the one returned by
        // getCurrentUser.
        if (mFollowedUser.getUser().getUserId().equals(loggedUser.getUserId()) == false) {
            viewHolder.followButtonView.setVisibility(View.VISIBLE);
            viewHolder.followButtonView.setState(mFollowedUser.getUser().getIsFollowedByYou());
            viewHolder.followButtonView.setTrackerInfo(mTracker, mTrackerScreenName);
            // After a successful follow or unfollow, the runnable flips the cached flag, so the
            // next bind of this row shows the new state.
            viewHolder.followButtonView.setOnSuccessAfteClickListener(
                    new Runnable() {
                        @Override
                        public void run() {
                            mFollowedUser.getUser().setIsFollowedByYou(!mFollowedUser.getUser().getIsFollowedByYou());
                        }
                    }, mFollowedUser.getUser().getUserId());
        } else {
            viewHolder.followButtonView.setVisibility(View.GONE);
        }

        // R.drawable.ic_user is passed as the default image for the rounded picture.
        ImageUtils
            .loadRoundedPictureImage(mFollowedUser.getPictureUrl(), viewHolder.pictureView, R.drawable.ic_user);

        // Name and picture come from the followed user, not from the actor.
        viewHolder.nameView.setText(mFollowedUser.getDisplayName());

        return result;
    }

    @Override
    public boolean hasDivider() {
        // False only when the element was built for adapter position 1.
        return mHasDivider;
    }
}
