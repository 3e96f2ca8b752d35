/*
 * Builds a list row for a plan notification from a wrapped NotificationPlanActivity, which Gson
 * fills from the "PlanActivity" key. createView fills in the actor's picture and action label, the
 * activity date, the plan's name, category tile, date range and attendee count, and an indicator,
 * on either a recycled view or a newly inflated one. A ViewHolder kept in the view's tag saves the
 * view lookups when a row is reused. Tapping the activity block puts the serialized actor into a
 * profile Intent and hands it to the inherited mStartActivityHandler, which the adapter sets
 * before each createView call.
 */
package com.pelvador.craze.notifications;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.craze.R;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.profile.ProfileFragmentActivity;
import com.pelvador.craze.profile.ProfilePageElement;
import com.pelvador.craze.utilities.ImageUtils;
import com.pelvador.craze.widget.JoinedPeopleContainer;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Calendar;
import java.util.Date;

public class NotificationPlanElement extends NotificationElement {

    /**
     * Layout inflated only when the list offers no view to reuse; it is the same for every
     * instance.
     */
    private int mResourceId = R.layout.activity_list_item_plan_no_divider;
    @SerializedName("PlanActivity")
    @Expose
    private NotificationPlanActivity mPlanActivity;
    /**
     * Static, so one drawable is shared by every plan row; it is created lazily from the first
     * bound view's resources.
     */
    private static ColorDrawable sUnreadBackgroundDrawable;

    /**
     * Gives Gson a no-argument constructor to use when it deserializes, so the mResourceId
     * initializer still runs.
     */
    private NotificationPlanElement() {

    }

    /**
     * Every part of createView reads mPlanActivity, so a null argument makes binding throw.
     */
    public NotificationPlanElement(NotificationPlanActivity planActivity) {
        this();
        mPlanActivity = planActivity;
    }

    public NotificationPlanActivity getPlanActivity() {
        return mPlanActivity;
    }

    @Override
    public View createView(View convertView, LayoutInflater inflater, ViewGroup parent) {
        // A reused view must carry the ViewHolder tag set below; the adapter's PLAN_NOTIFICATION
        // view type means only plan rows are handed back here.
        View view = convertView;

        if (view == null) {
            view = inflater.inflate(mResourceId, parent, false);
            ViewHolder viewHolder = new ViewHolder();

            // activityInfoContainer and activityContainer both resolve to R.id.activity_container,
            // so the view whose background is set is also the one that gets the click listener.
            viewHolder.activityInfoContainer = view.findViewById(R.id.activity_container);
            viewHolder.planItemContainer = view.findViewById(R.id.plan_item_container);
            viewHolder.activityContainer = view.findViewById(R.id.activity_container);
            viewHolder.activityTypeIcon = (ImageView)view.findViewById(R.id.activity_type_icon);
            viewHolder.activityTypeName = (TextView)view.findViewById(R.id.activity_type_name);
            viewHolder.activityTypeDate = (TextView)view.findViewById(R.id.activity_date);
            viewHolder.nameView = (TextView)view.findViewById(R.id.plan_name);
            viewHolder.dateView = (TextView)view.findViewById(R.id.plan_date);
            viewHolder.joinedCountView = (TextView)view.findViewById(R.id.joined_count);
            viewHolder.categoryImageView = (ImageView) view.findViewById(R.id.category_icon);
            viewHolder.timeIndicator = (ImageView)view.findViewById(R.id.plan_indicator);
            viewHolder.guestsContainer = (JoinedPeopleContainer)view.findViewById(R.id.guests_container);

            // Stored so the cast below finds the holder when this view is reused.
            view.setTag(viewHolder);
        }

        if (sUnreadBackgroundDrawable == null) {
            int unreadBackgroundColor = view.getContext().getResources().getColor(R.color.unread_notification_background);
            sUnreadBackgroundDrawable = new ColorDrawable(unreadBackgroundColor);
        }

        ViewHolder holder = (ViewHolder)view.getTag();

        // Both branches set all three backgrounds, because a reused row may still carry the other
        // read state.
        if (mPlanActivity.getIsRead()) {
            //list item
            view.setBackgroundResource(R.color.main_background);
            //plan item
            holder.planItemContainer.setBackgroundResource(R.color.main_background);
            //activity block
            holder.activityInfoContainer.setBackgroundResource(R.color.main_background);
        } else {
            //list item
            view.setBackgroundResource(R.color.unread_notification_background);
            //plan item
            holder.planItemContainer.setBackgroundResource(R.color.unread_notification_background);
            //activity block
            holder.activityInfoContainer.setBackgroundResource(R.color.unread_notification_background);
        }

        final UserWrapper actor = mPlanActivity.getActor();
        final Context context = view.getContext();

        // The listener is replaced on every bind, so it captures this element's actor and context
        // and not those of the row's earlier owner.
        holder.activityContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The actor travels as a serialized string under "SerializedUser"; the intent is
                // handed to the handler, which is then run.
                String serialiazedActor = UserWrapper.serializeUser(actor);
                Intent intent = new Intent(context, ProfileFragmentActivity.class);
                intent.putExtra("SerializedUser", serialiazedActor);
                mStartActivityHandler.setIntent(intent);
                mStartActivityHandler.run();
            }
        });

        ImageUtils.loadRoundedPictureImage(actor.getPictureUrl(), holder.activityTypeIcon,
                R.drawable.ic_user);

        // The label depends on the action type and the actor's display name; a null actor would
        // already have thrown in the picture call above.
        String label = mPlanActivity.getActionType().getName(view.getContext(), false, actor.getDisplayName());
        holder.activityTypeName.setText(label);

        // The else branch clears the text, so a reused row never shows another notification's
        // date.
        if ((mPlanActivity.getActivityDate()) != null) {
            String activityDateText = ProfilePageElement.formatActivityDate(context, mPlanActivity.getActivityDate());
            holder.activityTypeDate.setText(activityDateText);
        } else {
            holder.activityTypeDate.setText("");
        }

        holder.nameView.setText(mPlanActivity.getPlan().getName());

        String imageUrl = mPlanActivity.getPlan().getCategory().getTileImageUrl();
        ImageLoader.getInstance().displayImage(imageUrl, holder.categoryImageView);

        Date startDateTime = mPlanActivity.getPlan().getStartDate();
        Date endDateTime = mPlanActivity.getPlan().getEndDate();
        // The plan's start and end dates are formatted together as a single range string, and a
        // space is appended after it.
        String value = EventWrapper.formatDateLong(startDateTime, endDateTime, view.getContext());
        holder.dateView.setText(value + " ");

        holder.joinedCountView.setText(String.valueOf(mPlanActivity.getPlan().getAttendeesCount()));

        // The plan's end date is compared with the current time: a plan that has ended hides the
        // indicator with INVISIBLE, which keeps its space in the layout, while an open plan shows
        // it.
        Date now = Calendar.getInstance().getTime();

        //check date and update indicator if neccessary
        if (now.after(mPlanActivity.getPlan().getEndDate())) {
            holder.timeIndicator.setVisibility(View.INVISIBLE);
        } else {
            holder.timeIndicator.setVisibility(View.VISIBLE);
        }

        //hide people container
        holder.guestsContainer.setVisibility(View.GONE);

        return view;
    }

    /**
     * One holder for each inflated row; it lives as the view's tag for as long as the view is
     * reused.
     */
    private class ViewHolder {
        View activityInfoContainer;
        View planItemContainer;
        View activityContainer;
        ImageView activityTypeIcon;
        TextView activityTypeName;
        TextView activityTypeDate;
        TextView nameView;
        TextView joinedCountView;
        TextView dateView;
        ImageView categoryImageView;
        ImageView timeIndicator;
        JoinedPeopleContainer guestsContainer;

	}

}
