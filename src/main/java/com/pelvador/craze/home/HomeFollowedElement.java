package com.pelvador.craze.home;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.craze.R;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.profile.FollowedActivity;
import com.pelvador.craze.profile.ProfileFragmentActivity;
import com.pelvador.craze.profile.ProfilePageElement;
import com.pelvador.craze.utilities.ImageUtils;
import com.pelvador.craze.widget.ActionButton;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * List row for a follow activity: the follower, when it happened, and the followed user with a
 * follow button. Sorted by activity date through IHaveActivityDate.
 */
public class HomeFollowedElement extends ProfilePageElement implements IHaveActivityDate {
	
	  //************************************************************************//
	  // Private const																		//
	  //************************************************************************//
	
	  private static final String TAG="FollowedNotificationElement";
	  
      //************************************************************************//
      // Members
      //************************************************************************//

      // Layout resource used for this element
      private int mResourceId = R.layout.activity_list_item_user_no_divider;

      // The follow activity shown by this element
      @Expose
      @SerializedName("FollowedUser")
      private FollowedActivity mFollowedUser;
      
   	  /**
   	   * Static: each constructor call or setTrackerInfo call replaces the tracker for every
   	   * instance, while the screen name stays per instance.
   	   */
   	  private static Tracker mTracker;
   	  
   	  private  String mTrackerScreenName;
      
      //************************************************************************//
      // Methods																  //
      //************************************************************************//
      private HomeFollowedElement() {
      }

      /**
       * The follow activity is not checked here. getActivityDate and createView dereference it.
       */
      public HomeFollowedElement(Tracker tracker, String screenName, FollowedActivity followedActivity) {

          this();
          mFollowedUser = followedActivity;
          
          // Keep the tracker
          mTracker = tracker;
          
          mTrackerScreenName = screenName;
      }
      
      public void setTrackerInfo(Tracker tracker, String screenName) {
          
          // Keep the tracker
          mTracker = tracker;
          
          mTrackerScreenName = screenName;
      }

      // The date to order this element by
      @Override
      public Date getActivityDate() {
          return mFollowedUser.getActivityDate();
      }
      
      public FollowedActivity getFollowActivity() {
    	  return mFollowedUser;
      }

      /**
       * A reused view must carry this class's own ViewHolder tag, or the cast fails.
       */
      @Override
      public View createView(View view, LayoutInflater inflater, ViewGroup parent) {

          // Check that we have a view to use
          if (view == null) {

              // Set the resource ID
              view = inflater.inflate(mResourceId, parent, false);

              // Create the view holder
              ViewHolder holder = new ViewHolder();

              // Remember the top level view
              holder.activityContainer = view.findViewById(R.id.activity_date_info);

              // Remember the activity type views
              holder.activityTypeIcon = (ImageView)view.findViewById(R.id.activity_type_icon);
              holder.activityTypeView = (TextView)view.findViewById(R.id.activity_type_name);
              holder.activityDateView = (TextView)view.findViewById(R.id.activity_date);

              // Remember the image used to display the followed user
              holder.pictureView = (ImageView)view.findViewById(R.id.guest_icon);

              // Remember the text views
              holder.nameView = (TextView)view.findViewById(R.id.persons_name);
              holder.followButtonView = (ActionButton)view.findViewById(R.id.follow_button);

              // Save the holder reference
              view.setTag(holder);
          }

          // Get the data holder for quick access
          ViewHolder holder = (ViewHolder)view.getTag();
          
          // The user who followed
          final UserWrapper actor = mFollowedUser.getActor();

          // Get the user name and activity from the action type
          String activityTypeName = mFollowedUser.getActionType().
        		  getName(view.getContext(), false, actor.getDisplayName());
          
          final Context context = view.getContext();
          // Here the clickable area is the activity date/info view, not a whole-row container.
          // Tapping it opens the follower's profile.
          holder.activityContainer.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              						
         		String serialiazedActor = UserWrapper.serializeUser(actor);
                
                Intent intent =  new Intent(context, ProfileFragmentActivity.class);
                intent.putExtra("SerializedUser", serialiazedActor);
                
                context.startActivity(intent);
              }
          });       

          // Assign the string resources to the view
          holder.activityTypeIcon.setColorFilter(0);
          // A transparent color filter is set first, so the follower's picture keeps its own
          // colors.
          ImageUtils.loadRoundedPictureImage(actor.getPictureUrl(), holder.activityTypeIcon, R.drawable.ic_user);
          holder.activityTypeView.setText(activityTypeName);
          
          // Activity date
          String activityDate = formatActivityDate(context, mFollowedUser.getActivityDate());
          holder.activityDateView.setText(activityDate);

          // Create the picture
          ImageUtils.loadRoundedPictureImage(mFollowedUser.getPictureUrl(), holder.pictureView, R.drawable.ic_user);
          
          // The button starts from the cached "followed by you" flag of the followed user.
          holder.followButtonView.setState(mFollowedUser.getUser().getIsFollowedByYou());
          // The button reports its clicks with the shared tracker and this row's screen name.
          holder.followButtonView.setTrackerInfo(mTracker, mTrackerScreenName);
          // After a successful follow or unfollow, the cached flag is flipped, so a later rebind
          // shows the new state without reloading. The user id tells the button whom to act on.
          holder.followButtonView.setOnSuccessAfteClickListener(new Runnable() { 
  	         @Override
  	         public void run() { 

  	    		 mFollowedUser.getUser().setIsFollowedByYou(!mFollowedUser.getUser().getIsFollowedByYou());
  	         } 
  	     }, mFollowedUser.getUser().getUserId());
          
          // Set the user name
          holder.nameView.setText(mFollowedUser.getDisplayName());

          // Return the view
          return view;
      }

      @Override
      // Divider and shadow is handled by this element
      public boolean hasDivider() {

          // The layout variant used has no divider, so the list must not add one.
          return false;
      }

      //************************************************************************//
      // Child views of an element, kept for quick access						//
      //************************************************************************//
      private class ViewHolder {
    	  
    	  // The container for the activity
    	  View activityContainer;
    	  
    	  // The views that contain the activity type
          ImageView activityTypeIcon;
          TextView activityTypeView;
          TextView activityDateView;

          // The image used to display the followed user
          ImageView pictureView;

          // The followed user's name and follow button
          TextView nameView;
          ActionButton followButtonView;
      }
}
