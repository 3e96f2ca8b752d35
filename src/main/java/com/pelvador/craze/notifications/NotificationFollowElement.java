/*
 * Builds the list row for a follow notification. The row and two of its sections are tinted by
 * read state, and the action label and date are set. The actor's picture is loaded, and a follow
 * button is bound to the actor. The view-holder pattern lets recycled rows skip the child lookups,
 * and the tracker and screen name are only forwarded to the follow button.
 */
package com.pelvador.craze.notifications;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.craze.R;
import com.pelvador.craze.profile.ProfilePageElement;
import com.pelvador.craze.utilities.ImageUtils;
import com.pelvador.craze.widget.ActionButton;
import com.google.android.gms.analytics.Tracker;

public class NotificationFollowElement extends NotificationElement {

    @SuppressWarnings("unused")
    private static final String TAG = "FollowedNotificationElement";
    
    private NotificationFollowActivity mFollowActivity;

    private int mResourceId = R.layout.activity_list_item_user_no_divider;
    
    private Tracker mTracker;
    
    private String mTrackerScreenName;
    
    private NotificationFollowElement(){
    }
    
    public NotificationFollowElement(Tracker tracker, String trackerScreenName, NotificationFollowActivity followActivity){
        this();
        mFollowActivity = followActivity;
        mTracker = tracker;
        mTrackerScreenName = trackerScreenName;
    }
    
    public NotificationFollowActivity getFollowActivity(){
        return mFollowActivity;
    }
    
    @Override
    public View createView(View view, LayoutInflater inflater, ViewGroup parent) {
        // A recycled view must come from the same layout, since its tag is cast to this class's
        // ViewHolder.
        if(view == null){
            view = inflater.inflate(mResourceId, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.activityDateInfo = view.findViewById(R.id.activity_date_info);
            viewHolder.guestItemLayout = view.findViewById(R.id.guest_item_layout);
            viewHolder.activityTypeView = (TextView)view.findViewById(R.id.activity_type_name);
            viewHolder.activityDateView = (TextView)view.findViewById(R.id.activity_date);
            viewHolder.pictureView = (ImageView) view.findViewById(R.id.guest_icon);
            viewHolder.nameView = (TextView)view.findViewById(R.id.persons_name);
            viewHolder.followButtonView = (ActionButton)view.findViewById(R.id.follow_button);
            view.setTag(viewHolder);
        }
        
        ViewHolder holder = (ViewHolder) view.getTag();

        // All three layers are set on every bind, so a recycled row never keeps the colour of an
        // earlier notification.
        if(mFollowActivity.getIsRead()){
            view.setBackgroundResource(R.color.main_background);
            holder.guestItemLayout.setBackgroundResource(R.color.main_background);
            holder.activityDateInfo.setBackgroundResource(R.color.main_background);
        }else{
            view.setBackgroundResource(R.color.unread_notification_background);
            holder.guestItemLayout.setBackgroundResource(R.color.unread_notification_background);
            holder.activityDateInfo.setBackgroundResource(R.color.unread_notification_background);
        }
            
        // No display name is passed here, unlike in the event row.
        String actorTypeName = mFollowActivity.getActionType().getName(view.getContext(), false);
        holder.activityTypeView.setText(actorTypeName);
        
        String activityDateFormatted = ProfilePageElement.formatActivityDate(view.getContext(), mFollowActivity.getActivityDate());
        holder.activityDateView.setText(activityDateFormatted);

        // R.drawable.ic_user is passed along with the actor's picture URL.
        ImageUtils.loadRoundedPictureImage(mFollowActivity.getActor().getPictureUrl(), holder.pictureView, R.drawable.ic_user);
        
        // The button starts out showing whether you already follow the actor.
        holder.followButtonView.setState(mFollowActivity.getActor().getIsFollowedByYou());
        holder.followButtonView.setTrackerInfo(mTracker, mTrackerScreenName);
        // After a successful click, the cached actor's followed flag is flipped, so rebinding this
        // row later shows the new state without a refetch. The actor's user id is passed as the
        // button's target.
        holder.followButtonView.setOnSuccessAfteClickListener(new Runnable() {
            
            @Override
            public void run() {
                mFollowActivity.getActor().setIsFollowedByYou(!mFollowActivity.getActor().getIsFollowedByYou());
            }
        }, mFollowActivity.getActor().getUserId());

        holder.nameView.setText(mFollowActivity.getActor().getDisplayName()); 
        
        return view;       
    }
    
    /**
     * Holds the child views that are looked up once per inflated row.
     */
    private class ViewHolder{
        TextView activityTypeView;
        TextView activityDateView;
        TextView nameView;
        ActionButton followButtonView;
        ImageView pictureView;
        View activityDateInfo;
        View guestItemLayout;
    }
}
