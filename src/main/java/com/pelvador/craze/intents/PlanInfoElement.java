/*
 * Renders one row of the plan details list showing a plan's name, start time, category image,
 * creator picture, guest icons and an "interested" toggle, and sends the toggle to the server.
 * createView inflates the row once and caches its child views in a ViewHolder kept in the row's
 * tag, then fills them from mPlan on every call. A tap on the toggle calls changeInterestedState,
 * which locks the button, starts the adapter's pull-to-refresh spinner and calls either addIntent
 * or deleteIntent. The result goes to handleNotificationUpdate on success or to
 * handleRequestFailure on failure, and both unlock the button again.
 */
package com.pelvador.craze.intents;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvador.craze.R;
import com.pelvador.craze.entities.PlanWrapper;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.profile.ProfileFragmentActivity;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.ImageUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.pelvador.craze.widget.JoinedPeopleContainer;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PlanInfoElement implements IPlanElement {

    /**
     * Gives access to the shared pull-to-refresh view and to reloadInfo, both used once the
     * interested request returns.
     */
    private PlanDetailsFragmentActivity.ActionsAdapter mAdapter;

    /**
     * Layout inflated only when no recycled row is passed in.
     */
    private int mResourceId = R.layout.plan_info_element;

    /**
     * Set only by the four-argument constructor, and createView reads it without a null check, so
     * an element built with the empty constructor cannot render.
     */
    private PlanWrapper mPlan;
    private Tracker mTracker;
    private String mTrackerName;

    public PlanInfoElement() {
    }

    /**
     * The tracker and screen name are used only to label the analytics events sent after a
     * successful toggle.
     */
    public PlanInfoElement(Tracker tracker, String screenName, PlanDetailsFragmentActivity.ActionsAdapter adapter, PlanWrapper plan) {
        this();
        this.mPlan = plan;
        mTracker = tracker;
        mTrackerName = screenName;
        mAdapter = adapter;
    }

    @Override
    public View createView(View convertView, LayoutInflater inflater, ViewGroup parent) {
        View rowView = convertView;
        final ViewHolder holder;
        // A recycled row already holds its ViewHolder in its tag, so findViewById runs only once
        // for each inflated row.
        if (rowView == null) {
            rowView = inflater.inflate(mResourceId, parent, false);

            holder = new ViewHolder();
            holder.name = ((TextView) rowView.findViewById(R.id.plan_info_name));
            holder.startTime = ((TextView) rowView.findViewById(R.id.start_time));
            holder.categoryIcon = (ImageView) rowView.findViewById(R.id.category_icon);
            holder.creatorIcon = (ImageView) rowView.findViewById(R.id.creator_picutre);
            holder.guestsContainer = (JoinedPeopleContainer) rowView.findViewById(R.id.guests_container);
            holder.interestedButton = rowView.findViewById(R.id.interested_button);
            holder.interestedTextView = (TextView) rowView.findViewById(R.id.button_text);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        final Context context = rowView.getContext();
        holder.name.setText(mPlan.getName());
        // The start date is formatted with the shared static formatter from PlanWrapper, so this
        // row shows the same time format as any other code that uses it.
        String startTime = PlanWrapper.sTimeAndDateFormat.format(mPlan.getStartDate());
        holder.startTime.setText(startTime);
        String imageUrl = mPlan.getCategory().getTileImageUrl();
        ImageLoader.getInstance().displayImage(imageUrl, holder.categoryIcon);
        imageUrl = mPlan.getCreator().getPictureUrl();
        ImageUtils.loadRoundedPictureImage(imageUrl, holder.creatorIcon, R.drawable.ic_user);

        // The listener serialises the creator when it is tapped, not at bind time, and passes the
        // result under the "SerializedUser" extra to open the creator's profile.
        holder.creatorIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String serialiazedActor = UserWrapper.serializeUser(mPlan.getCreator());
                final Intent intent = new Intent(context, ProfileFragmentActivity.class);
                intent.putExtra("SerializedUser", serialiazedActor);
                context.startActivity(intent);
            }
        });

        // Guest icons are rebuilt on every bind from the plan's current intent list.
        holder.guestsContainer.setGuestIcons(inflater, mPlan.getIntents());

        UserWrapper loggedUser = UserWrapper.getCurrentUser(context);

        // Users compare by id, and the plan's creator gets no toggle at all because the button is
        // set to GONE in the else branch.
        if (!loggedUser.getUserId().equals(mPlan.getCreator().getUserId())) {
            setInterestedSection(holder, mPlan.isLoggedUserInterested());
            holder.interestedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeInterestedState(context, holder);
                }
            });
        } else {
            holder.interestedButton.setVisibility(View.GONE);
        }


        return rowView;
    }

    /**
     * Chooses the filled background with inverted text colours when interested, and the outlined
     * background with the darkest text colour when not, so the button always shows the flag it is
     * given.
     */
    private void setInterestedSection(ViewHolder holder, boolean isInteresed) {
        final Context context = holder.interestedButton.getContext();
        if (isInteresed) {
            holder.interestedButton.setBackgroundResource(R.drawable.rounded_rectangle_filled_clickable_no_boarder);
            holder.interestedTextView.setTextColor(context.getResources().getColorStateList(R.drawable.rounded_button_states_text_color_inverted));
        } else {
            holder.interestedButton.setBackgroundResource(R.drawable.rounded_rectangle_clickable_no_border);
            holder.interestedTextView.setTextColor(context.getResources().getColor(R.color.text_darkest));
        }
    }

    /**
     * The branch follows the local flag: a user who is not yet interested triggers addIntent and
     * one who is triggers deleteIntent. The flag is flipped only after the server reports success.
     */
    private void changeInterestedState(final Context context, final ViewHolder holder) {
        // Disabling the button while a request is in flight stops a second tap from sending a
        // duplicate add or delete before the first answer arrives.
        holder.interestedButton.setClickable(false);
        mAdapter.getPullToRefreshView().setRefreshing(true);
        UserWrapper loggedUser = UserWrapper.getCurrentUser(context);
        if (!mPlan.isLoggedUserInterested()) {
            // Both literals are final so the anonymous handler can read them, and they tell the
            // two outcomes apart in analytics.
            final String label = "Interested";
            final String leanPlumAction = "Change intent: Interested";
            ODataClient.addIntent(context, mPlan.getPlanId(), loggedUser.getUserId())
                    .execute(new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int status, String result) {
                            super.onSuccess(status, result);
                            handleNotificationUpdate(context, holder);
                            // Records category "Change intent" with label "Interested" and value
                            // -1, and Leanplum gets the same action with value 1.0.
                            AnalyticsUtils.trackEvent(mTracker, mTrackerName, "Change intent", label, -1L);
                            LeanplumUtils.trackEvent(leanPlumAction, 1.0, mTrackerName, 1);
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                            super.onFailure(error, content);
                            handleRequestFailure(context, holder);
                        }
                    });
        } else {
            final String label = "Not interested";
            final String leanPlumAction = "Change intent: Not interested";
            ODataClient.deleteIntent(context, mPlan.getPlanId(), loggedUser.getUserId())
                    .execute(new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int status, String result) {
                            super.onSuccess(status, result);
                            handleNotificationUpdate(context, holder);
                            AnalyticsUtils.trackEvent(mTracker, mTrackerName, "Change intent", label, -1L);
                            LeanplumUtils.trackEvent(leanPlumAction, 1.0, mTrackerName, 1);
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                            super.onFailure(error, content);
                            handleRequestFailure(context, holder);
                        }
                    });
        }
    }

    /**
     * The local interested flag is left unchanged, so the button keeps its old look and can be
     * tapped to retry.
     */
    private void handleRequestFailure(Context context, ViewHolder holder) {
        Toast.makeText(context, R.string.error_something_went_wrong, Toast.LENGTH_SHORT).show();
        holder.interestedButton.setClickable(true);
        // Only the failure path turns the spinner off here; the success path calls
        // mAdapter.reloadInfo instead.
        mAdapter.getPullToRefreshView().setRefreshing(false);
    }

    private void handleNotificationUpdate(Context context, ViewHolder holder) {
        // The flag is toggled rather than set, so this must run once for each successful request,
        // or the local state drifts from the server's.
        mPlan.setIsLoggedUserInterested(!mPlan.isLoggedUserInterested());
        setInterestedSection(holder, mPlan.isLoggedUserInterested());
        holder.interestedButton.setClickable(true);
        mAdapter.reloadInfo();
    }

    /**
     * Caches the row's child views so that rebinding a recycled row skips the view lookups.
     */
    private class ViewHolder {
        public TextView name;
        public TextView startTime;
        public ImageView categoryIcon;
        public ImageView creatorIcon;
        public JoinedPeopleContainer guestsContainer;
        public View interestedButton;
        public TextView interestedTextView;
    }

}
