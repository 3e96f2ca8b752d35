/*
 * Builds the list row for an event notification from its NotificationEventActivity, using the
 * view-holder pattern so recycled rows skip the view lookups. createView tints the row by read
 * state and shows either the app logo for ticket status updates or the actor's picture. It also
 * fills in the event's name, dates, attendee count and images, and toggles the event indicator.
 * Tapping the actor area hands a profile intent to the StartActivityHandler from the base class,
 * so setStartActivityHandler must be called before such a row is clicked.
 */
package com.pelvador.craze.notifications;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.craze.R;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.profile.ActionType;
import com.pelvador.craze.profile.ProfileFragmentActivity;
import com.pelvador.craze.profile.ProfilePageElement;
import com.pelvador.craze.utilities.ImageUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Calendar;
import java.util.Date;

public class NotificationEventElement extends NotificationElement {
    
    @SuppressWarnings("unused")
    private static final String TAG = "EventNotificationElement";

    private NotificationEventActivity mEventActivity;
    
    private int mResourceId = R.layout.activity_list_item_event_no_divider;
    
    /**
     * Created lazily from the first bound view's resources, then shared by every row of this type.
     */
    private static ColorDrawable sMainBackgroundDrawable;
    private static ColorDrawable sUnreadNotificationDrawable;

    private NotificationEventElement(){
    }
    
    public NotificationEventElement(NotificationEventActivity eventActivity){
        this();
        mEventActivity = eventActivity;
    }
    
    public NotificationEventActivity getEventActivity(){
        return mEventActivity;
    }
    
    @Override
    public View createView(View view, LayoutInflater inflater, ViewGroup parent) {
        
        // Only a newly inflated view gets a holder; a recycled view must come from this same
        // layout so that its tag is a ViewHolder.
        if(view == null){
            view = inflater.inflate(mResourceId, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.activityContainer = view.findViewById(R.id.activity_container);
            viewHolder.activityTypeIcon = (ImageView)view.findViewById(R.id.activity_type_icon);
            viewHolder.activityTypeName = (TextView)view.findViewById(R.id.activity_type_name);
            viewHolder.activityTypeDate = (TextView)view.findViewById(R.id.activity_date);
            viewHolder.eventNameView = (TextView)view.findViewById(R.id.event_name);
            viewHolder.eventDateView = (TextView)view.findViewById(R.id.event_date);
            viewHolder.joinedCountView = (TextView)view.findViewById(R.id.joined_count);
            viewHolder.eventCategoryImageView = (ImageView)view.findViewById(R.id.category_icon);
            viewHolder.eventCoverImageView = (ImageView)view.findViewById(R.id.cover_picture);
            viewHolder.eventIndicator = (ImageView)view.findViewById(R.id.event_indicator);
            
            view.setTag(viewHolder);
        }
        
        if(sMainBackgroundDrawable == null){
            sMainBackgroundDrawable = new ColorDrawable(view.getResources().getColor(R.color.main_background));
        }
        
        if(sUnreadNotificationDrawable == null){
            sUnreadNotificationDrawable = new ColorDrawable(view.getResources().getColor(R.color.unread_notification_background));
        }
        
        ViewHolder holder = (ViewHolder) view.getTag();
        
        final Context context = view.getContext();
        
        if(mEventActivity.getIsRead()){
            view.setBackgroundResource(R.color.main_background);
            // The cover starts as a plain tile in the row's background colour until the image
            // loader replaces it.
            holder.eventCoverImageView.setImageDrawable(sMainBackgroundDrawable);
        }else{
            view.setBackgroundResource(R.color.unread_notification_background);
            holder.eventCoverImageView.setImageDrawable(sUnreadNotificationDrawable);
        }
        
        final UserWrapper actor = mEventActivity.getActor();
        
        // The icon is set to the background colour before the logo or the actor's picture is
        // applied.
        holder.activityTypeIcon.setImageDrawable(sMainBackgroundDrawable);
        
        ActionType actionType = mEventActivity.getActionType();
        
        // These five ticket status actions show the rounded square logo instead of the actor's
        // picture and have no click action. The listener is cleared because a recycled row may
        // still hold one from an earlier binding.
        if(actionType == ActionType.TicketStatusFree
                || actionType == ActionType.TicketStatusResellingTickets
                || actionType == ActionType.TicketStatusInHouseTickets 
                || actionType == ActionType.TicketStatusExternal
                || actionType == ActionType.TicketStatusTicketsAtDoor ){
            Bitmap bitmap = BitmapFactory.decodeResource(view.getResources(), R.drawable.square_logo);
            Bitmap lBitmap = ImageUtils.getRoundedCornerBitmap(bitmap);
            holder.activityTypeIcon.setImageBitmap(lBitmap);
            holder.activityContainer.setOnClickListener(null);
            holder.activityContainer.setClickable(false);
        }else{
            ImageUtils.loadRoundedPictureImage(actor.getPictureUrl(), holder.activityTypeIcon);
        
            // Setting a listener makes the container clickable again, which undoes
            // setClickable(false) left by a ticket row that used this view before.
            holder.activityContainer.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View view) {
                    // The actor goes to the profile screen as a serialized string under the
                    // "SerializedUser" extra.
                    final String actorSerialized = UserWrapper.serializeUser(actor);
                    final Intent intent = new Intent(context, ProfileFragmentActivity.class);
                    intent.putExtra("SerializedUser", actorSerialized);
                    mStartActivityHandler.setIntent(intent);
                    mStartActivityHandler.run();
                }
            });
        }
        
        // The actor's display name is passed in to build the action label.
        String actorTypeName = mEventActivity.getActionType().getName(view.getContext(), false, actor.getDisplayName());
        holder.activityTypeName.setText(actorTypeName);
        
        String activityDateFormatted = ProfilePageElement.formatActivityDate(context, mEventActivity.getActivityDate());
        holder.activityTypeDate.setText(activityDateFormatted);

        holder.eventNameView.setText(mEventActivity.getEvent().getName());
        
        String imageUrl = mEventActivity.getEvent().getCategory().getTileImageUrl();
        ImageLoader.getInstance().displayImage(imageUrl, holder.eventCategoryImageView);

        imageUrl = mEventActivity.getEvent().getPictureUrl();
        // An event with no picture of its own (a null or empty URL) shows its category's cover
        // image instead.
        if(imageUrl == null || imageUrl.equals("")){
            imageUrl = mEventActivity.getEvent().getCategory().getCoverImageUrl();
        }
        ImageLoader.getInstance().displayImage(imageUrl, holder.eventCoverImageView);
        
        Date startDateTime = mEventActivity.getEvent().getStartDate();
        Date endDateTime = mEventActivity.getEvent().getEndDate();
        String startDateText = EventWrapper.formatDateLong(startDateTime, endDateTime, view.getContext());
        holder.eventDateView.setText(startDateText + " ");
        
        holder.joinedCountView.setText(String.valueOf(mEventActivity.getEvent().getAttendeesCount()));
        
        Date currentDate = Calendar.getInstance().getTime();
        // The indicator is hidden once the current time is past the event's end date. It stays
        // visible otherwise, including at exactly the end time.
        if (currentDate.after(mEventActivity.getEvent().getEndDate())){
            holder.eventIndicator.setVisibility(View.INVISIBLE);
        }else{
            holder.eventIndicator.setVisibility(View.VISIBLE);
        }

        return view;
    }
    
    /**
     * Caches the child views that are looked up once per inflated row and stored as the view's
     * tag.
     */
    private class ViewHolder{
        View activityContainer;
        TextView eventDateView;
        ImageView eventCategoryImageView;
        ImageView activityTypeIcon;
        TextView activityTypeName;
        TextView activityTypeDate;
        TextView joinedCountView;
        ImageView eventIndicator;
        TextView eventNameView;
        ImageView eventCoverImageView;
    }
}
