/*
 * Renders one event activity row of the feed: the action name and time, the event's name, category
 * tile, cover picture, date range and attendee count. createView inflates the layout chosen in the
 * constructor and caches its child views in a ViewHolder stored as the row's tag. It rebinds every
 * field on each call, so recycled rows show this element's data. Events whose end date has passed
 * get a struck-through date and a hidden indicator.
 */
package com.pelvador.craze.profile;

import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.craze.R;
import com.pelvador.craze.entities.EventWrapper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Calendar;
import java.util.Date;

public class EventActivityElement extends ProfilePageElement {
    private static final String TAG = "EventActivityElement";
    private EventActivity mEventActivity;
    private int mResourceId = R.layout.activity_list_item_event;
    /**
     * False only for the element at adapter position 1, which also uses the no-divider layout.
     */
    private boolean mHasDividder = true;
    /**
     * Placeholder for the cover image, built once per element from the main background colour on
     * the first bind.
     */
    private ColorDrawable mMainBackgroundDrawable;

    private class ViewHolder {
        TextView activityTypeName;
        TextView activityTypeDate;
        TextView eventNameView;
        TextView eventDateView;
        TextView joinedCountView;
        ImageView eventCategoryImageView;
        ImageView eventCoverImageView;
        ImageView eventIndicator;
    }

    private EventActivityElement() {
    }

    /**
     * adapterPosition picks the layout: position 1 gets the no-divider variant, and any other
     * position gets the default.
     */
    public EventActivityElement(EventActivity event, int adapterPosition) {
        this();

        // initialize activity item
        this.mEventActivity = event;

        // By default activity item has a divider
        if (adapterPosition == 1) {
            mHasDividder = false;
            mResourceId = R.layout.activity_list_item_event_no_divider;
        }
    }

    public EventActivity getEventActivity() {
        return mEventActivity;
    }

    @Override
    public View createView(View view, LayoutInflater inflater, ViewGroup parent) {
        View result = view;

        // A null view means no recycled row is available, so the layout is inflated and its child
        // views are cached in the tag; a recycled row reuses the holder it already carries.
        if (result == null) {
            result = inflater.inflate(mResourceId, parent, false);

            ViewHolder holder = new ViewHolder();

            holder.activityTypeName = (TextView) result.findViewById(R.id.activity_type_name);
            holder.activityTypeDate = (TextView) result.findViewById(R.id.activity_date);
            holder.eventNameView = (TextView) result.findViewById(R.id.event_name);
            holder.eventDateView = (TextView) result.findViewById(R.id.event_date);
            holder.joinedCountView = (TextView) result.findViewById(R.id.joined_count);
            holder.eventCategoryImageView = (ImageView) result.findViewById(R.id.category_icon);
            holder.eventCoverImageView = (ImageView) result.findViewById(R.id.cover_picture);
            holder.eventIndicator = (ImageView) result.findViewById(R.id.event_indicator);

            result.setTag(holder);
        }

        if (mMainBackgroundDrawable == null) {
            mMainBackgroundDrawable = new ColorDrawable(result.getResources().getColor(R.color.main_background));
        }

        // From here on every field is set on each call, since a recycled row still shows the
        // previous element's data.
        ViewHolder viewHolder = (ViewHolder) result.getTag();

        viewHolder.activityTypeName
            .setText(mEventActivity.getActionType().getName(result.getContext(), true));

        String activityDate = formatActivityDate(result.getContext(), mEventActivity
            .getActivityDate());

        viewHolder.activityTypeDate.setText(activityDate);

        // show event name
        viewHolder.eventNameView.setText(mEventActivity.getEvent().getName());

        // show category tile image
        String categoryTileUrl = mEventActivity.getEvent().getCategory().getTileImageUrl();

        ImageLoader.getInstance().displayImage(categoryTileUrl, viewHolder.eventCategoryImageView);

        // unload image and temporary show main background drawable
        viewHolder.eventCoverImageView.setImageDrawable(mMainBackgroundDrawable);

        // fall back to the category cover picture if the event has no picture
        String coverImageUrl = mEventActivity.getEvent().getPictureUrl();

        // A null URL and an empty URL both count as no picture.
        if (coverImageUrl == null || coverImageUrl.equals(""))
            coverImageUrl = mEventActivity.getEvent().getCategory().getCoverImageUrl();

        ImageLoader.getInstance().displayImage(coverImageUrl, viewHolder.eventCoverImageView);

        Date blockScheduledDateFrom = mEventActivity.getEvent().getStartDate();
        Date blockScheduledDateTo = mEventActivity.getEvent().getEndDate();
        // The start and end dates form one long date string, with a trailing space appended.
        String eventDateText = EventWrapper.formatDateLong(blockScheduledDateFrom,
                blockScheduledDateTo, result.getContext()) + " ";

        viewHolder.eventDateView.setText(eventDateText);
        viewHolder.joinedCountView.setText(String.valueOf(mEventActivity.getEvent().getAttendeesCount()));

        Calendar cal = Calendar.getInstance();
        Date now = cal.getTime();

        // Compares the current time with the event's end date: an event that ended a minute ago
        // counts as past, and one that ends later today does not.
        if (now.after(mEventActivity.getEvent().getEndDate())) {
            viewHolder.eventIndicator.setVisibility(View.INVISIBLE);
            // Adds strike-through to the existing paint flags rather than replacing them.
            viewHolder.eventDateView.setPaintFlags(viewHolder.eventDateView.getPaintFlags()
                    | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            viewHolder.eventIndicator.setVisibility(View.VISIBLE);
            // Clears only strike-through, so a recycled row keeps any flags set elsewhere.
            viewHolder.eventDateView.setPaintFlags(viewHolder.eventDateView.getPaintFlags()
                    & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }

        return result;
    }

    @Override
    public boolean hasDivider() {
        // Reports the divider choice made in the constructor.
        return mHasDividder;
    }
}
